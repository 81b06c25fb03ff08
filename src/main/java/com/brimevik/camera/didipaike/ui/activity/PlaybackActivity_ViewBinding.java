/*
 * Binds PlaybackActivity's video view, record dot and spinner from a root view and wires its three
 * buttons: both back buttons call onClickBack and the photo button calls onClickTakePhoto, each
 * through a debouncing listener. unbind clears the fields and listeners; after the first call
 * target is null, so a second call throws IllegalStateException.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;
import com.github.ybq.android.spinkit.SpinKitView;
import com.ijkplayer.media.IjkVideoView;

public class PlaybackActivity_ViewBinding implements Unbinder {
    public PlaybackActivity target;

    /**
     * The clicked views are kept only so that unbind can detach their listeners.
     */
    public View backView;
    public View backAltView;
    public View takePhotoView;

    public PlaybackActivity_ViewBinding(final PlaybackActivity target, View source) {
        this.target = target;

        View view;
        // A missing view or one of the wrong type makes the lookup fail, and the quoted text names
        // the field in the error.
        target.mRTSPPlayer = Utils.findRequiredViewAsType(source, R.id.ikjVideoView, "field 'mRTSPPlayer'", IjkVideoView.class);
        target.mRecordDot = Utils.findRequiredViewAsType(source, R.id.record_dot, "field 'mRecordDot'", ImageView.class);
        target.mSpinKit = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'mSpinKit'", SpinKitView.class);
        view = Utils.findRequiredView(source, R.id.back_bt, "method 'onClickBack'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.back_bt_alt, "method 'onClickBack'");
        backAltView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.take_photo_bt, "method 'onClickTakePhoto'");
        takePhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTakePhoto();
            }
        });
    }

    @Override
    public void unbind() {
        PlaybackActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are nulled before the listeners are removed, so the activity no longer holds the
        // views.
        target.mRTSPPlayer = null;
        target.mRecordDot = null;
        target.mSpinKit = null;

        backView.setOnClickListener(null);
        backView = null;
        backAltView.setOnClickListener(null);
        backAltView = null;
        takePhotoView.setOnClickListener(null);
        takePhotoView = null;
    }
}
