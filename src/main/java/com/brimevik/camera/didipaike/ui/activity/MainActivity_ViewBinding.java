/*
 * Binds MainActivity's bottom navigation radio group and title bar from an inflated view tree,
 * then clears both fields on unbind so the activity stops holding those views.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The lookup fails at once if either id is missing from the layout or names a view of another
    // type.
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.main_rg_bottom_nav, "field 'mRadioGroup'", RadioGroup.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.cl_bar, "field 'mTitleBar'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target doubles as the bound flag: once one unbind has cleared it, any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRadioGroup = null;
    target.mTitleBar = null;
  }
}
