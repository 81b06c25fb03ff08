/*
 * Binds the eight views of a NotifyDialog into its fields with Butter Knife and clears them on
 * unbind. No click listeners are set here, because NotifyDialog attaches its own in initListener.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class NotifyDialog_ViewBinding implements Unbinder {
  public NotifyDialog target;

  public NotifyDialog_ViewBinding(NotifyDialog target, View source) {
    this.target = target;

    // Any missing id makes the constructor throw, so the layout must contain all eight views.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", TextView.class);
    target.mLeftButton = Utils.findRequiredViewAsType(source, R.id.leftButton, "field 'mLeftButton'", TextView.class);
    target.mRightButton = Utils.findRequiredViewAsType(source, R.id.rightButton, "field 'mRightButton'", TextView.class);
    target.mMidButton = Utils.findRequiredViewAsType(source, R.id.midButton, "field 'mMidButton'", TextView.class);
    // The divider and the line are plain Views, so they are looked up without a type cast.
    target.mDividerLine = Utils.findRequiredView(source, R.id.dividerLine, "field 'mDividerLine'");
    target.mLineH = Utils.findRequiredView(source, R.id.line_h, "field 'mLineH'");
  }

  @Override
  public void unbind() {
    NotifyDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // unbind can run only once; a second call throws because target is nulled first.
    this.target = null;

    target.mTitle = null;
    target.mProgressBar = null;
    target.mContent = null;
    target.mLeftButton = null;
    target.mRightButton = null;
    target.mMidButton = null;
    target.mDividerLine = null;
    target.mLineH = null;
  }
}
