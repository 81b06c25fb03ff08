/*
 * General message dialog with an optional loading spinner and up to three buttons. The chosen
 * constructor records the content text, the button label resource ids and the click listeners.
 * updateView then shows or hides views from those values, with 0 meaning an unset resource, and
 * initListener wires each button to its listener. Clicking a button only calls its listener;
 * nothing here dismisses the dialog.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.brimevik.camera.didipaike.R;

import annotation.ActivityLayout;

import y0.BaseDialog;

@ActivityLayout(contentViewId = R.layout.dialog_notify)
public class NotifyDialog extends BaseDialog {
    public RightClickListener rightListener;
    public MidClickListener midListener;
    public LeftClickListener leftListener;
    /**
     * String resource ids; 0 means not given, and Android never assigns 0 as a valid resource id.
     */
    public int contentRes;
    public int leftRes;
    public int rightRes;
    public int midRes;
    /**
     * When true, the progress bar takes the place of the title.
     */
    public boolean loading;


    public NotifyDialog() {
    }

    @SuppressLint("ValidFragment")
    public NotifyDialog(boolean loading, int contentRes) {
        this.loading = loading;
        this.contentRes = contentRes;
    }

    @SuppressLint("ValidFragment")
    public NotifyDialog(int contentRes, int midRes, MidClickListener listener) {
        this.contentRes = contentRes;
        this.midRes = midRes;
        this.midListener = listener;
    }

    @SuppressLint("ValidFragment")
    public NotifyDialog(boolean loading, int contentRes, int midRes, MidClickListener listener) {
        this.loading = loading;
        this.contentRes = contentRes;
        this.midRes = midRes;
        this.midListener = listener;
    }

    @SuppressLint("ValidFragment")
    public NotifyDialog(int contentRes, int leftRes, int rightRes, LeftClickListener leftListener, RightClickListener listener) {
        this.contentRes = contentRes;
        this.leftRes = leftRes;
        this.rightRes = rightRes;
        this.rightListener = listener;
        this.leftListener = leftListener;
    }

    @Override
    public void initListener() {
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with no listener, such as the left one in the mid-button constructors,
                // does nothing when clicked.
                if (leftListener!=null){
                    leftListener.onClick();
                }
            }
        });
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightListener!=null){
                    rightListener.onClick();
                }
            }
        });
        mMidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (midListener!=null){
                    midListener.onClick();
                }
            }
        });
    }

    @Override
    public void updateView() {
        if (!loading) {
            mProgressBar.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
        }
        // With contentRes 0, the content keeps its layout text.
        if (contentRes!=0) {
            mContent.setText(contentRes);
        }
        // A missing left or right label hides that button and also the divider between the two.
        if (leftRes!=0) {
            mLeftButton.setText(leftRes);
        } else {
            mLeftButton.setVisibility(View.GONE);
            mDividerLine.setVisibility(View.GONE);
        }
        if (rightRes!=0) {
            mRightButton.setText(rightRes);
        } else {
            mRightButton.setVisibility(View.GONE);
            mDividerLine.setVisibility(View.GONE);
        }
        // The middle button is only ever made visible here; with midRes 0 it keeps its layout
        // visibility. For example, the (content, mid, listener) constructor leaves left and right
        // at 0, so both side buttons and the divider are hidden and only the middle button shows.
        if (midRes!=0) {
            mMidButton.setText(midRes);
            mMidButton.setVisibility(View.VISIBLE);
            mDividerLine.setVisibility(View.GONE);
        }
        // With no buttons at all, as from the (loading, content) constructor, the line_h view is
        // hidden too.
        if (leftRes==0 && rightRes==0 && midRes==0){
            mLineH.setVisibility(View.GONE);
        }
    }

    public interface RightClickListener {
        void onClick();
    }
    public interface MidClickListener {
        void onClick();
    }
    public interface LeftClickListener {
        void onClick();
    }

    @BindView(R.id.title)
    public TextView mTitle;
    @BindView(R.id.progressBar)
    public ProgressBar mProgressBar;
    @BindView(R.id.content)
    public TextView mContent;
    @BindView(R.id.leftButton)
    public TextView mLeftButton;
    @BindView(R.id.rightButton)
    public TextView mRightButton;
    @BindView(R.id.midButton)
    public TextView mMidButton;
    @BindView(R.id.dividerLine)
    public View mDividerLine;
    @BindView(R.id.line_h)
    public View mLineH;
}
