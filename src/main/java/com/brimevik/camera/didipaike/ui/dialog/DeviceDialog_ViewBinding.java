/*
 * Connects a DeviceDialog to its inflated layout with Butter Knife. The constructor looks up the
 * device list and the two buttons in the source view and routes button clicks to the dialog's
 * handlers, and unbind reverses all of it. The button views are kept in fields so that unbind can
 * detach their listeners.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class DeviceDialog_ViewBinding implements Unbinder {
  public DeviceDialog target;

  public View viewRefresh;

  public View viewCancel;

  public DeviceDialog_ViewBinding(DeviceDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, so a layout without these
    // views fails when it is bound rather than on first use.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.device_list_view, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.refresh_btn, "method 'clickRefreshBtn'");
    viewRefresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRefreshBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'clickCancelBtn'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancelBtn();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind call throws instead of running again.
    this.target = null;

    target.mListView = null;

    viewRefresh.setOnClickListener(null);
    viewRefresh = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
