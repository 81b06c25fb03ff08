/*
 * Binds the settings fragment's list view by id and clears it in unbind. unbind can run only once;
 * a second call throws IllegalStateException because target is already null.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class CameraSettingFragment_ViewBinding implements Unbinder {
    public CameraSettingFragment_ViewBinding(CameraSettingFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    }

    @Override
    public void unbind() {

        CameraSettingFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mListView = null;
            return;
        }
    }

    public CameraSettingFragment target;
}
