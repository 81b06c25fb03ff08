/*
 * Binds RemoteFilesActivity's title bar and view pager from the layout and clears both in unbind.
 * The first unbind nulls target, so a second call throws IllegalStateException.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class RemoteFilesActivity_ViewBinding implements Unbinder {
    public RemoteFilesActivity target;

    public RemoteFilesActivity_ViewBinding(RemoteFilesActivity target, View source) {
        this.target = target;

        // Each lookup fails, naming its field, if the view is missing or of the wrong type.
        target.mTopTitleView = Utils.findRequiredViewAsType(source, R.id.top_title_view, "field 'mTopTitleView'", LinearLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        RemoteFilesActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTopTitleView = null;
        target.mViewPager = null;
    }
}
