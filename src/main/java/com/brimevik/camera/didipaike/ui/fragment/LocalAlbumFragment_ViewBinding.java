/*
 * Binds the local album fragment's tab strip and view pager by id. unbind clears both fields and
 * releases the fragment, and it works once only: a second call throws IllegalStateException
 * because target is already null.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class LocalAlbumFragment_ViewBinding implements Unbinder {
    public LocalAlbumFragment_ViewBinding(LocalAlbumFragment target, View source) {
        this.target = target;
        target.mTopTitleView = Utils.findRequiredViewAsType(source, R.id.llTopTitle, "field 'mTopTitleView'",
                LinearLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'",
                ViewPager.class);
    }

    @Override
    public void unbind() {
        // The fragment is copied to a local before target is nulled, so its fields can still be
        // cleared through the local.
        LocalAlbumFragment fragment = target;
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            target = null;
            fragment.mTopTitleView = null;
            fragment.mViewPager = null;
            return;
        }
    }

    public LocalAlbumFragment target;
}
