/*
 * Binds the player activity's seven view fields by id and wires three clickable views to
 * onClickBackBtn, onClickPlayer and onClickPlay through debouncing listeners; unbind sets the
 * fields to null and detaches those listeners.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;
import com.ijkplayer.media.IjkVideoView;

public class LocalPlayerActivity_ViewBinding implements Unbinder {
  public LocalPlayerActivity target;

  /**
   * The clickable views are kept so that unbind can remove their listeners.
   */
  public View backButtonView;

  public View playerView;

  public View playButtonView;

  /**
   * Each lookup is required, so a layout lacking any of these ids fails at bind time rather than
   * later in the activity.
   */
  public LocalPlayerActivity_ViewBinding(final LocalPlayerActivity target, View source) {
    this.target = target;

    View view;
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", IjkVideoView.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", RelativeLayout.class);
    target.mPlayStatus = Utils.findRequiredViewAsType(source, R.id.layout_play_status, "field 'mPlayStatus'", LinearLayout.class);
    target.mPlayTime = Utils.findRequiredViewAsType(source, R.id.tv_play_time, "field 'mPlayTime'", TextView.class);
    target.mTotalTime = Utils.findRequiredViewAsType(source, R.id.tv_total_time, "field 'mTotalTime'", TextView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_progress, "field 'mSeekBar'", SeekBar.class);
    target.mFileName = Utils.findRequiredViewAsType(source, R.id.file_name, "field 'mFileName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ic_back, "method 'onClickBackBtn'");
    backButtonView = view;
    // DebouncingOnClickListener ignores a second click that arrives before it re-enables, so a
    // quick double tap finishes the activity or toggles only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackBtn();
      }
    });
    // Looked up by the same id that onClickPlayer is annotated with.
    view = Utils.findRequiredView(source, R.id.player_cover, "method 'onClickPlayer'");
    playerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlayer();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_play_status, "method 'onClickPlay'");
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlay();
      }
    });
  }

  @Override
  public void unbind() {
    LocalPlayerActivity target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mTitleBar = null;
    target.mPlayStatus = null;
    target.mPlayTime = null;
    target.mTotalTime = null;
    target.mSeekBar = null;
    target.mFileName = null;

    // Listeners are removed before the view references are dropped, so these views no longer call
    // into the activity.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    playerView.setOnClickListener(null);
    playerView = null;
    playButtonView.setOnClickListener(null);
    playButtonView = null;
  }
}
