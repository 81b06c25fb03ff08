/*
 * Binds AboutUsActivity's version TextView: the constructor finds it in the source view by id and
 * stores it in the activity, and unbind clears that field and the stored target.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class AboutUsActivity_ViewBinding implements Unbinder {
    public AboutUsActivity target;

    public AboutUsActivity_ViewBinding(AboutUsActivity target, View source) {
        this.target = target;

        target.mVersionName = Utils.findRequiredViewAsType(source, R.id.id_about_us_tv_versionName, "field 'mVersionName'", TextView.class);
    }

    @Override
    public void unbind() {
        AboutUsActivity target = this.target;
        // A second unbind call fails here, because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVersionName = null;
    }
}
