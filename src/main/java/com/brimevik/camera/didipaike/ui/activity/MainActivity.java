/*
 * Builds the three tabs once in initView, adds them all hidden to one container and shows the
 * first; initData then ties the bottom radio group to hiding the current tab and showing the
 * chosen one. The static appContext is set in initView, so getAppContext returns null until a main
 * screen has been built. toggleFullScreen reads the title bar's visibility as the current mode,
 * flips both bars and hands the preview fragment new layout parameters, so previewFragment must
 * already exist.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.ui.dialog.NotifyDialog;
import com.brimevik.camera.didipaike.ui.fragment.CameraPreviewFragment;
import com.brimevik.camera.didipaike.ui.fragment.CameraSettingFragment;
import com.brimevik.camera.didipaike.ui.fragment.LocalAlbumFragment;

import annotation.ActivityLayout;

/**
 * 主页: the camera, album and settings tabs. Tabs are shown and hidden, never replaced, so each keeps its state and
 * hears onHiddenChanged.
 */
@ActivityLayout(contentViewId = R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Holds the application context, not the activity, and is written again each time initView
     * runs.
     */
    public static Context appContext;

    @BindView(R.id.main_rg_bottom_nav)
    public RadioGroup mRadioGroup;
    @BindView(R.id.cl_bar)
    public ConstraintLayout mTitleBar;

    public CameraPreviewFragment previewFragment;
    public Fragment[] tabs;
    public Fragment currentTab;
    public NotifyDialog tipDialog;

    /**
     * The application context once the main screen exists, else null.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * An IPv4 address as DhcpInfo gives it (lowest byte first) in dotted form.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    @Override
    public void initView() {
        appContext = getApplicationContext();
        previewFragment = new CameraPreviewFragment();
        // The order matters: initData maps the album button to index 1, the setting button to
        // index 2 and anything else to index 0.
        tabs = new Fragment[]{previewFragment, new LocalAlbumFragment(), new CameraSettingFragment()};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment tab : tabs) {
            // All tabs are added hidden in one transaction, so none of them appears until the show
            // below.
            transaction.add(R.id.main_container, tab).hide(tab);
        }
        // commitNow attaches the fragments before initView returns, rather than on a later pass of
        // the main thread.
        transaction.show(tabs[0]).commitNow();
        currentTab = tabs[0];
    }

    @Override
    public void initData() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than album or setting falls back to the camera tab.
                Fragment tab = checkedId == R.id.main_tab_album ? tabs[1] : checkedId == R.id.main_tab_setting ? tabs[2] : tabs[0];
                // Checking the tab that is already shown does nothing.
                if (tab != currentTab) {
                    getSupportFragmentManager().beginTransaction().hide(currentTab).show(tab).commit();
                    currentTab = tab;
                }
            }
        });
    }

    /**
     * A message with one confirm button that only closes it.
     */
    public void showTipDialog(int resId) {
        // Every call builds a new dialog and stores it in tipDialog, which the button's listener
        // reads when it is tapped.
        tipDialog = new NotifyDialog(resId, R.string.confirm, new NotifyDialog.MidClickListener() {
            @Override
            public void onClick() {
                tipDialog.dismissDialog();
            }
        });
        tipDialog.show(getSupportFragmentManager(), "tip");
    }

    /**
     * Switches the live view between its normal place and the whole screen: the title bar and the tabs are hidden, and
     * the preview fills the screen.
     */
    public void toggleFullScreen() {
        // A visible title bar means the view is in its normal place, so this call switches it to
        // full screen.
        boolean fullScreen = mTitleBar.getVisibility() == View.VISIBLE;
        mTitleBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        mRadioGroup.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        // In full screen the height fills the parent; otherwise it is 0, so the 16:9 ratio derives
        // it from the width, for example a width of 1080 gives about 608.
        Constraints.LayoutParams params = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT,
                fullScreen ? Constraints.LayoutParams.MATCH_PARENT : 0);
        // Back in place the view takes the whole width at 16:9 again, from the top, as its layout gives it.
        params.topToTop = Constraints.LayoutParams.PARENT_ID;
        // Clearing the ratio in full screen lets the MATCH_PARENT height stand.
        params.dimensionRatio = fullScreen ? null : "16:9";
        previewFragment.applyLayout(params);
    }
}
