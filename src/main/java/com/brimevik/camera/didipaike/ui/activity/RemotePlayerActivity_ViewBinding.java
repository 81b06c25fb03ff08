/*
 * Connects RemotePlayerActivity's annotated fields to the views under a given root and routes
 * play/pause clicks to onClickPlay. unbind undoes both.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.view.MJpegView;

public class RemotePlayerActivity_ViewBinding implements Unbinder {
  public RemotePlayerActivity target;

  /**
   * Kept so that unbind can still remove the click listener after the activity's field has been
   * nulled.
   */
  public View playPauseView;

  public RemotePlayerActivity_ViewBinding(final RemotePlayerActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field when the id is missing or has
    // another view type, so a layout mismatch shows up at bind time.
    target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.back_surface, "field 'mSurfaceView'", MJpegView.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.back_title_bar, "field 'mTitleBar'", RelativeLayout.class);
    target.mPlayStatus = Utils.findRequiredViewAsType(source, R.id.back_play_status, "field 'mPlayStatus'", LinearLayout.class);
    target.mPlayTime = Utils.findRequiredViewAsType(source, R.id.back_play_time, "field 'mPlayTime'", TextView.class);
    target.mTotalTime = Utils.findRequiredViewAsType(source, R.id.back_total_time, "field 'mTotalTime'", TextView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.back_seek_bar, "field 'mSeekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.back_play_pause, "field 'mPlayPause' and method 'onClickPlay'");
    target.mPlayPause = Utils.castView(view, R.id.back_play_pause, "field 'mPlayPause'", CheckBox.class);
    playPauseView = view;
    // The debouncing listener drops repeated clicks that come in quick succession, so fast taps
    // call onClickPlay once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlay();
      }
    });
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.back_cancel_btn, "field 'mBackBtn'", ImageView.class);
    target.mFileName = Utils.findRequiredViewAsType(source, R.id.back_name, "field 'mFileName'", TextView.class);
  }

  @Override
  public void unbind() {
    RemotePlayerActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null; its surface tap handler and onBuffering
    // check for that.
    target.mSurfaceView = null;
    target.mTitleBar = null;
    target.mPlayStatus = null;
    target.mPlayTime = null;
    target.mTotalTime = null;
    target.mSeekBar = null;
    target.mPlayPause = null;
    target.mBackBtn = null;
    target.mFileName = null;

    playPauseView.setOnClickListener(null);
    playPauseView = null;
  }
}
