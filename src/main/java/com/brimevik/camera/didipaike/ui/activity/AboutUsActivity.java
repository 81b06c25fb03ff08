/*
 * Shows the About page, whose layout and toolbar title come from the class annotation; initData
 * writes the app's version name into the bound TextView, so the view binding must have run before
 * it.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.widget.TextView;

import butterknife.BindView;

import app.camera2.CameraUtil;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;

import annotation.ActivityLayout;

/**
 * 关于我们
 * about us page
 */
@ActivityLayout(contentViewId = R.layout.activity_about_us, toolbarTitle = R.string.about)
public class AboutUsActivity extends BaseActivity {

    @BindView(R.id.id_about_us_tv_versionName)
    public TextView mVersionName;

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        //get app version name and set it to textVIew
        mVersionName.setText(CameraUtil.getVersionName(this));
    }
}
