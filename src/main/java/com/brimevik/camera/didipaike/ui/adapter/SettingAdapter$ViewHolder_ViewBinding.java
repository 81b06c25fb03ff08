/*
 * Binds the five child views of a SettingAdapter row to its holder and releases them again. The
 * constructor finds the icon, title, content, arrow and switch by id under the row's root and
 * throws if any one is missing or has the wrong type. unbind nulls the holder reference first, so
 * a second call throws, and then nulls each view field.
 */
package com.brimevik.camera.didipaike.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class SettingAdapter$ViewHolder_ViewBinding implements Unbinder {
  public SettingAdapter.ViewHolder target;

  public SettingAdapter$ViewHolder_ViewBinding(SettingAdapter.ViewHolder target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
    target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", ImageView.class);
    // The switch view's id is the_switch, but it is stored in the field theSwitch.
    target.theSwitch = Utils.findRequiredViewAsType(source, R.id.the_switch, "field 'theSwitch'", Switch.class);
  }

  @Override
  public void unbind() {
    SettingAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.content = null;
    target.arrow = null;
    target.theSwitch = null;
  }
}
