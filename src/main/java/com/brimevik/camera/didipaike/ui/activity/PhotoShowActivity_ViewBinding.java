/*
 * Binds PhotoShowActivity's view pager and title text view from an inflated view tree, then nulls
 * both on unbind. Both ids are required, and a missing or mistyped view fails the binding.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class PhotoShowActivity_ViewBinding implements Unbinder {
  public PhotoShowActivity target;

  public PhotoShowActivity_ViewBinding(PhotoShowActivity target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    target.mBarTitle = Utils.findRequiredViewAsType(source, R.id.bar_title, "field 'mBarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    PhotoShowActivity target = this.target;
    // Clearing target marks the binding as released, so a second unbind throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mBarTitle = null;
  }
}
