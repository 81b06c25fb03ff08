/*
 * Shows a full-screen splash, asks for agreement once on first launch, then counts down and lets
 * the user pick a camera type before opening the main screen. The chosen type is stored in
 * preferences under camera_type and set as the app's page mode, which RemotePlayerActivity reads
 * to choose its transport. The countdown starts from onResume only when no first-open dialog is
 * pending; otherwise the agree button starts it.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.qitianyong.tobus.Message2EventBus;

import androidx.appcompat.app.AlertDialog;

import logging.Logger;

import dialog.FirstOpenDialog;

import prefs.PreferenceUtils;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 启动页
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Decremented once per countdownRunnable run and never reset, so a pause and resume continue
     * from the remaining value.
     */
    public int countdown = 3;
    public Handler handler = new Handler();
    public FirstOpenDialog firstOpenDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        showFirstOpenDialog();
        loadCameraType();
    }

    /**
     * 读取设备类型
     */
    public void loadCameraType() {
        // The stored type is applied at once, before any dialog choice, and defaults to 0 when
        // nothing is stored.
        int cameraType = PreferenceUtils.getPreferences(this).getInt("camera_type", 0);
        DidiPaiKeApp.getInstance().setPageMode(cameraType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the first-open dialog is showing, the countdown waits for onAgree to start it.
        if (firstOpenDialog == null) {
            handler.post(countdownRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the screen is hidden; onResume posts it again.
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * 秒倒计时
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself before decrementing, so the pending post must be removed
            // at zero. Posted at once from 3, the runs at 0, 1 and 2 seconds leave 2, 1 and 0, so
            // the type dialog opens about two seconds after the start.
            handler.postDelayed(this, 1000);
            --countdown;
            if (countdown == 0) {
                handler.removeCallbacks(this);
                //倒计时结束,选择设备类型
                showCameraTypeDialog();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message2EventBus event) {
        // Only logs the event's what code.
        Logger.info("onEventMainThread》》》%1d = ", event.__what);
    }

    /**
     * 第一次打开
     */
    public void showFirstOpenDialog() {
        // Clears the app's busy flag on each creation, whether or not the dialog shows.
        DidiPaiKeApp.getInstance().setBusy(false);
        // A missing key counts as a first open.
        boolean isFirstOpen = PreferenceUtils.getPreferences(this).getBoolean("is_first_open", true);
        if(isFirstOpen){
            firstOpenDialog = new FirstOpenDialog(this, new FirstOpenDialog.FirstOpenDialogListener() {
                @Override
                public void onOpenProtocol() {
                    startActivity(new Intent(SplashActivity.this, WebActivity.class));
                }

                @Override
                public void onAgree() {
                    // Agreement is saved before the countdown starts, and clearing the field lets
                    // onResume start the countdown on later resumes.
                    PreferenceUtils.putBoolean(SplashActivity.this, "is_first_open", false);//保存设置
                    handler.post(countdownRunnable);
                    firstOpenDialog = null;
                }

                @Override
                public void onRefuse() {
                    // Refusing closes the splash without saving, so the dialog shows again on the
                    // next launch.
                    finish();
                }
            });
            firstOpenDialog.showDialog();
        }
    }

    /**
     * 选择设备类型
     */
    public final void showCameraTypeDialog() {
        String[] cameraTypes = new String[]{"RCC-23", "RCC-24", "专车专用", "RCC-24(1080P)"};
        // The current page mode preselects a label, so the stored type is an index from 0 to 3
        // into these four labels.
        int checkedItem = DidiPaiKeApp.getInstance().getPageMode();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_camera_type).setPositiveButton(getString(R.string.try_on), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //立即尝试
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //退出
                        finish();
                    }
                })
                .setSingleChoiceItems(cameraTypes, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a label saves and applies it at once without closing the dialog;
                        // only the two buttons close it.
                        PreferenceUtils.putInt(SplashActivity.this, "camera_type", which);//保存/更新配置文件内容
                        DidiPaiKeApp.getInstance().setPageMode(which);
                    }
                });

        Dialog dialog = builder.create();
        // Not cancelable, so back and outside taps cannot dismiss it and the user must either try
        // or exit.
        dialog.setCancelable(false);
        dialog.show();
    }
}
