/*
 * Wraps its first child between a header and a footer TextView whose heights follow offset.
 * dispatchTouchEvent sees every touch before the children, grows the header or footer by half of
 * each move while the content reports it stands at that end, and on release either springs back or
 * holds the bar open at trigger height with working set. While working, moves do nothing until
 * refreshFinish or loadMoreFinish shows a result and, half a second later, closes the bar.
 */
package com.brimevik.camera.didipaike.widget.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevik.camera.didipaike.R;

/**
 * Holds one scrolling view. Dragged down past the view's top, a header shows; released far enough, the listener is
 * asked to refresh. Dragged up past the view's end (when the view allows it), a footer shows and the listener is asked
 * for more. The listener ends each with refreshFinish / loadMoreFinish.
 */
public class PullToRefreshLayout extends LinearLayout {

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    /**
     * Told by the scrolling view whether it stands at its top and at its end.
     */
    public interface Pullable {
        boolean canPullDown();

        boolean canPullUp();
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public OnRefreshListener listener;
    public TextView header;
    public TextView footer;
    public View content;
    /** Pulled distance: above 0 the header is out, below 0 the footer. */
    public float offset;
    /**
     * The finger's Y from the previous event, used to turn each move into a step.
     */
    public float lastY;
    /**
     * True from a release past trigger until finish clears it, immediately or after the delay;
     * moves and releases are ignored while it is set.
     */
    public boolean working;
    /**
     * 60 dp in pixels, for example 180 at a density of 3.
     */
    public final int trigger;
    /**
     * Built on the constructing thread, the UI thread, so the delayed close in finish runs there
     * as well.
     */
    public final Handler handler = new Handler();

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        trigger = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The layout's first child becomes the content; height 0 with weight 1 lets it fill
        // whatever space the two bars leave.
        content = getChildAt(0);
        content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        header = newBar();
        footer = newBar();
        // The header goes in at index 0, above the content, and the footer is appended below it.
        addView(header, 0);
        addView(footer);
    }

    public final TextView newBar() {
        TextView bar = new TextView(getContext());
        bar.setGravity(Gravity.CENTER);
        // Height 0 keeps each bar hidden until setOffset gives it height.
        bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return bar;
    }

    public boolean canPullDown() {
        // Content that does not implement Pullable never lets the header out.
        return content instanceof Pullable && ((Pullable) content).canPullDown();
    }

    public boolean canPullUp() {
        return content instanceof Pullable && ((Pullable) content).canPullUp();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Halved, so the bar follows at half the finger's speed: 100 px of finger movement
                // gives 50 px of bar.
                float dy = (ev.getY() - lastY) / 2;
                // lastY advances even while working, so the first move after that starts with no
                // jump.
                lastY = ev.getY();
                if (working) {
                    break;
                }
                // && binds tighter than ||: either the header is already out, or the bar is at
                // rest and a downward move starts at the top. Clamping at 0 means one move cannot
                // flip from header to footer.
                if (offset > 0 || offset == 0 && dy > 0 && canPullDown()) {
                    setOffset(Math.max(0, offset + dy));
                } else if (offset < 0 || offset == 0 && dy < 0 && canPullUp()) {
                    setOffset(Math.min(0, offset + dy));
                }
                // Sent on every move while a bar is out, and the move itself goes to no child.
                if (offset != 0) {
                    // The view under the finger gets no more of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With nothing pulled, the release goes to the children as usual.
                if (working || offset == 0) {
                    break;
                }
                // A pull shorter than trigger springs back without telling the listener.
                if (Math.abs(offset) < trigger) {
                    setOffset(0);
                } else if (offset > 0) {
                    // The bar is held at exactly trigger height while the refresh runs.
                    startWork(trigger, R.string.refreshing);
                    if (listener != null) listener.onRefresh(this);
                } else {
                    startWork(-trigger, R.string.loading);
                    if (listener != null) listener.onLoadMore(this);
                }
                // The release is consumed; the children have already received a cancel.
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void startWork(int distance, int textId) {
        working = true;
        // setOffset writes the release text, so the working text set after it is the one that
        // stays.
        setOffset(distance);
        (distance > 0 ? header : footer).setText(textId);
    }

    public final void setOffset(float distance) {
        offset = distance;
        // Both bars' texts are refreshed on every call, although only one bar has height.
        boolean ready = Math.abs(offset) >= trigger;
        header.setText(ready ? R.string.release_to_refresh : R.string.pull_to_refresh);
        footer.setText(ready ? R.string.release_to_load : R.string.pullup_to_load);
        // A positive offset sizes the header and a negative one the footer; the other bar is
        // always 0.
        header.getLayoutParams().height = (int) Math.max(0, offset);
        footer.getLayoutParams().height = (int) Math.max(0, -offset);
        requestLayout();
    }

    /**
     * Ends a refresh: the header tells the result (SUCCEED or FAIL) and goes.
     */
    public void refreshFinish(int result) {
        finish(header, result == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
    }

    /**
     * Ends a load of more items: the footer tells the result (SUCCEED or FAIL) and goes.
     */
    public void loadMoreFinish(int result) {
        finish(footer, result == SUCCEED ? R.string.load_succeed : R.string.load_fail);
    }

    public final void finish(TextView bar, int textId) {
        // With no bar out, working clears at once, with no result text and no delay.
        if (offset == 0) {
            working = false;
            return;
        }
        bar.setText(textId);
        // The result text shows for 500 ms; working stays set until then, so pulls are still
        // ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                working = false;
                setOffset(0);
            }
        }, 500);
    }
}
