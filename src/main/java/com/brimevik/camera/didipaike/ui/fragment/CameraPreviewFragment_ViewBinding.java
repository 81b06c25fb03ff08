/*
 * Connects the camera preview fragment to its layout using ButterKnife's generated-binding
 * pattern. The constructor looks up every view by id and assigns it to the fragment's fields. It
 * also wires five clickable views to the fragment's click methods, keeping those five views in
 * fields of its own. unbind then clears the fragment's fields and detaches those listeners. unbind
 * works only once, after the constructor has run; a second call throws IllegalStateException.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.view.MJpegView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.ijkplayer.media.IjkVideoView;

public class CameraPreviewFragment_ViewBinding implements Unbinder {
    /**
     * Each findRequiredView call fails with an exception if the id is absent from the inflated
     * layout, so this layout must contain every id listed here. The quoted description only feeds
     * that error message.
     */
    public CameraPreviewFragment_ViewBinding(final CameraPreviewFragment target, View source) {
        this.target = target;

        target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'mSurfaceView'",
                MJpegView.class);
        target.mDotRecording = Utils.findRequiredViewAsType(source, R.id.iv_dot_recording, "field 'mDotRecording'", ImageView.class);
        target.mRecordTime = Utils.findRequiredViewAsType(source, R.id.tv_record_time, "field 'mRecordTime'", TextView.class);
        // A view that is both a field and a click target is found once as a plain View. It is kept
        // in view..view5 so that unbind can remove its listener, then cast for the field.
        view = Utils.findRequiredView(source, R.id.start_preview, "field 'mNoPreview' and method 'clickStartPreview'");
        target.mNoPreview = Utils.castView(view, R.id.start_preview, "field 'mNoPreview'", ImageView.class);
        // DebouncingOnClickListener ignores rapid repeat taps, so one quick double tap calls
        // clickStartPreview only once. The same holds for the other four buttons.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickStartPreview();
            }
        });
        view2 = Utils.findRequiredView(source, R.id.full_screen, "field 'mFullScreen' and method 'clickFullScreen'");
        target.mFullScreen = Utils.castView(view2, R.id.full_screen, "field 'mFullScreen'", ImageView.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickFullScreen();
            }
        });
        view3 = Utils.findRequiredView(source, R.id.btn_take_photo, "field 'mTakePhoto' and method 'clickTakePhoto'");
        target.mTakePhoto = Utils.castView(view3, R.id.btn_take_photo, "field 'mTakePhoto'", ImageView.class);
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickTakePhoto();
            }
        });
        view4 = Utils.findRequiredView(source, R.id.iv_record, "field 'mStartRecord' and method 'clickRecord'");
        target.mStartRecord = Utils.castView(view4, R.id.iv_record, "field 'mStartRecord'", ImageView.class);
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickRecord();
            }
        });
        view5 = Utils.findRequiredView(source, R.id.ivRemoteFile, "field 'mRemoteFile' and method 'clickRemoteFile'");
        target.mRemoteFile = Utils.castView(view5, R.id.ivRemoteFile, "field 'mRemoteFile'", ImageView.class);
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickRemoteFile();
            }
        });
        // These remaining views are bound as fields only and get no click handling, so nothing
        // needs to be kept for them at unbind time.
        target.mRecordTimeView = Utils.findRequiredViewAsType(source, R.id.rl_record_time, "field 'mRecordTimeView'",
                RelativeLayout.class);
        target.mSpinKit = Utils.findRequiredViewAsType(source, R.id.spinkit, "field 'mSpinKit'", SpinKitView.class);
        target.mCameraControl = Utils.findRequiredViewAsType(source, R.id.ll_camera_control, "field 'mCameraControl'",
                LinearLayout.class);
        target.mRTSPPlayer = Utils.findRequiredViewAsType(source, R.id.rtsp_player, "field 'mRTSPPlayer'", IjkVideoView.class);
        target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.preview, "field 'mPlayerView'", RelativeLayout.class);
    }

    @Override
    public void unbind() {

        // The target is copied to a local before this.target is nulled, so the fields can still be
        // cleared through the local. The null check is what makes a second unbind fail.
        CameraPreviewFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mSurfaceView = null;
            target.mDotRecording = null;
            target.mRecordTime = null;
            target.mNoPreview = null;
            target.mFullScreen = null;
            target.mTakePhoto = null;
            target.mStartRecord = null;
            target.mRemoteFile = null;
            target.mRecordTimeView = null;
            target.mSpinKit = null;
            target.mCameraControl = null;
            target.mRTSPPlayer = null;
            target.mPlayerView = null;
            // Removing each listener stops the anonymous listener, which captures target, from
            // keeping the fragment reachable through its view after unbind.
            view.setOnClickListener(null);
            view = null;
            view2.setOnClickListener(null);
            view2 = null;
            view3.setOnClickListener(null);
            view3 = null;
            view4.setOnClickListener(null);
            view4 = null;
            view5.setOnClickListener(null);
            view5 = null;
            return;
        }
    }

    /**
     * Set by the constructor and nulled by unbind. A null value means the bindings are already
     * cleared.
     */
    public CameraPreviewFragment target;

    /**
     * view through view5 hold the start-preview, full-screen, take-photo, record and remote-file
     * views, in that order, only so unbind can detach their listeners.
     */
    public View view;

    public View view2;

    public View view3;

    public View view4;

    public View view5;

}
