/*
 * Binds the ListView with id lv_list from the source view into the activity's mListView field, and
 * unbind clears that field again.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class DeviceSetActivity_ViewBinding implements Unbinder {
  public DeviceSetActivity target;

  public DeviceSetActivity_ViewBinding(DeviceSetActivity target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv_list, "field 'mListView'", ListView.class);
  }

  @Override
  public void unbind() {
    DeviceSetActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be unbound only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}
