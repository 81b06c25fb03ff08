/*
 * Device settings screen with three rows: SD format, factory reset and firmware version. Each
 * action branches on the app's page mode, which picks the transport: mode 1 sends ControlManager
 * commands and gets results as broadcasts in actionReceiver, mode 2 uses HTTP text requests plus
 * UDP status packets from SocketHelper, mode 0 uses DeviceCommandApi observables, and mode 3 uses
 * the device client with its notifications in notifyListener. The formatting and resetting flags
 * carry state from a request to the callback that finishes it. A successful reset goes through
 * startRebootWait, which after a delay reloads the firmware version.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;
import app.camera.HttpTextSource;
import app.camera.CameraCommand;
import camera.SocketHelper;
import app.camera2.ToastUtil;
import app.filelist.DPFileListManager;

import butterknife.BindView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.SettingBean;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.adapter.SettingAdapter;
import com.brimevik.camera.didipaike.ui.dialog.NotifyDialog;
import com.gknetsdk.GKFireware;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.Dbug;

import logging.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import annotation.ActivityLayout;

/**
 * 设备设置页
 */
@ActivityLayout(contentViewId = R.layout.activity_device_set, toolbarTitle = R.string.device)
public class DeviceSetActivity extends BaseActivity {
    public final static String TAG = DeviceSetActivity.class.getSimpleName();

    @BindView(R.id.lv_list)
    public ListView mListView;

    /**
     * Shared helper whose packet listener is set in initView; initData starts it and onDestroy
     * stops it.
     */
    public SocketHelper socketHelper = SocketHelper.getInstance();

    public SettingAdapter settingAdapter;

    /**
     * Rows in the same order as titleIds; index 2 is the firmware-version row whose content every
     * version loader writes.
     */
    public List<SettingBean> settingBeans = new ArrayList<>();

    /**
     * Created by each start method and dismissed by the result paths; some paths also set it to
     * null, so later code checks it before use.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the confirm dialog being shown; each button dismisses it and clears the field before
     * acting, so the next click builds a fresh one.
     */
    public NotifyDialog notifyDialog;
    /**
     * In mode 2 the packet listener reports a result only while this is true, and clears it after
     * the first one. In mode 3 it decides whether a VIDEO_CTRL notification starts formatting
     * (true); a factory reset starts only while resetting is set.
     */
    public boolean formatting;
    /**
     * Set in mode 3 only by the confirmed reset request, and cleared when its VIDEO_CTRL notification arrives or the
     * request fails.
     */
    public boolean resetting;
    /**
     * Set in mode 1 when loadFirmwareVersion sends command 0015 because parameter 0027 was "1";
     * onDestroy then sends 0014 if 0027 reads "0" and the app is not enabled.
     */
    public boolean recordStopPending = false;


    /**
     * Parallel arrays: list position i gets titleIds[i] and iconIds[i], so the click positions 0
     * and 1 and the version index 2 all depend on this order.
     */
    public int[] titleIds = {R.string.format, R.string.reset, R.string.firmware_version};
    public int[] iconIds = {R.mipmap.ic_sd_format, R.mipmap.ic_factory_reset, R.mipmap.ic_firmware_version};

    /**
     * loadFirmwareVersion writes row 2 from asynchronous callbacks, so those callbacks rely on
     * initData having built the rows and the adapter by the time they run.
     */
    @Override
    public void initView() {
        loadFirmwareVersion();
        //添加点击监听
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 formats the SD card and position 1 resets the device; position 2
                // (firmware version) has no click action.
                switch (position) {
                    case 1://隔空恢复机身出厂
                        //显示恢复机身出厂对话框
                        notifyDialog = new NotifyDialog(R.string.confirm_reset_device, R.string.cancel, R.string.confirm,
                                new NotifyDialog.LeftClickListener() {
                                    @Override
                                    public void onClick() {
                                        notifyDialog.dismissDialog();
                                        notifyDialog = null;
                                    }
                                }, new NotifyDialog.RightClickListener() {
                                    @Override
                                    public void onClick() {
                                        notifyDialog.dismissDialog();
                                        notifyDialog = null;
                                        startResetDevice();//开始恢复机身！
                                    }
                                });
                        notifyDialog.showDialog(getSupportFragmentManager(), "resetDevice");
                        break;
                    case 0:
                        //显示格式化对话框
                        int msgId = app.getPageMode() == 3 ? R.string.tips_format_sd : R.string.confirm_format_sd;
                        notifyDialog = new NotifyDialog(msgId, R.string.cancel, R.string.confirm,
                                new NotifyDialog.LeftClickListener() {
                                    @Override
                                    public void onClick() {
                                        notifyDialog.dismissDialog();
                                        notifyDialog = null;
                                    }
                                }, new NotifyDialog.RightClickListener() {
                                    @Override
                                    public void onClick() {
                                        notifyDialog.dismissDialog();
                                        notifyDialog = null;
                                        startFormatSdCard();//开始格式化sd卡
                                    }
                                });
                        notifyDialog.showDialog(getSupportFragmentManager(), "formatSDCard");
                        break;
                }
            }
        });

        // Reads each datagram as text lines; a line containing "status" is split on "=" and its
        // second piece compared with "0", so "status=0" means success and "status=3" failure. A
        // result is shown only while formatting is true and clears it, so one request reports once
        // and packets arriving with no format running show nothing.
        socketHelper.setPacketListener(new SocketHelper.PacketListener() {
            @Override
            public void onPacket(DatagramPacket datagramPacket) {
                // Only getLength bytes are decoded, because the packet's backing buffer can be
                // longer than the received data.
                String data = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                Log.d(TAG, "格式化结果：" + data);
                String[] strings = data.split("\n");
                for (String string : strings) {
                    System.out.println(string);
                    if (string.contains("status")) {
                        String status = string.split("=")[1];
                        if ("0".equals(status)) {
                            // The dialog and toast are handled on the UI thread, and the
                            // formatting flag is tested inside the posted runnable rather than
                            // when the packet arrives.
                            DeviceSetActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (formatting) {
                                        dismissProgressDialog();
                                        showToast(R.string.format_success);
                                        formatting = false;
                                    }
                                }
                            });
                        } else {
                            DeviceSetActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (formatting) {
                                        dismissProgressDialog();
                                        showToast(R.string.format_failed);
                                        formatting = false;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds one SettingBean per title in array order, attaches the adapter, then starts the UDP
     * helper that feeds the packet listener.
     */
    @Override
    public void initData() {
        //初始化数据 适配器和数据源
        settingBeans = new ArrayList<>();

        for (int i = 0; i < titleIds.length; i++) {
            SettingBean settingBean = new SettingBean();
            settingBean.setIconId(iconIds[i]);
            settingBean.setTitleId(titleIds[i]);
            settingBeans.add(settingBean);
        }
        settingAdapter = new SettingAdapter(DeviceSetActivity.this, settingBeans);
        mListView.setAdapter(settingAdapter);

        socketHelper = SocketHelper.getInstance();
        socketHelper.start();
    }

    /**
     * Requests the firmware version through the page mode's transport and writes it into row 2;
     * nothing happens while app.isBusy(). Mode 1 only sends commands here, and its answer comes
     * back as the get_version_info broadcast.
     */
    public final void loadFirmwareVersion() {
        if (app.isBusy()) {
            return;
        }

        switch (app.getPageMode()) {
            case 1: {
                // If parameter 0027 is "1", command 0015 is sent first and recordStopPending
                // records that for onDestroy.
                if ("1".equals(CommunicationService.getInstance().getCmdParam("0027"))) {
                    recordStopPending = true;
                    ControlManager.getInstance().sendCmd("1", "0015", "1");
                }

                // Two commands, 0550 and 0551, with first argument "2" and parameter "0"; their
                // replies are not read in this method.
                ControlManager.getInstance().sendCmd("2", "0550", "0");
                ControlManager.getInstance().sendCmd("2", "0551", "0");
                break;
            }

            case 2: {

                // The menu text is cut after "FWversion=" and then at the line separator, keeping
                // the rest of that line: for "A=1\nFWversion=V1.2\nB=0" with separator "\n", row 2
                // shows "V1.2". Text without the key throws inside the try, which leaves the row
                // unchanged.
                HttpTextSource.request(CameraCommand.getMenuUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                if (s != null) {
                                    try {
                                        String[] datas = s.split("FWversion=")[1].split(System.getProperty("line.separator"));
                                        Logger.info(TAG + ">>>获取设置状态。。。固件版本 = 1%s", datas[0]);
                                        settingBeans.get(2).setContent(datas[0]);
                                        settingAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // A failed or unanswered request only shows a toast; row 2 keeps its
                            // previous content.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToast(R.string.message_fail_get_info);

                                Logger.info(TAG + ">>>获取设置状态。。。。摄像机无响应");
                            }
                        });
                break;
            }

            case 0: {
                DeviceCommandApi.getFirmwareInfo()
                        .subscribe(new Consumer<GKFireware>() {
                            @Override
                            public void accept(GKFireware gkFireware) {
                                // __version is a byte array and its last byte is dropped when the
                                // array is not empty: the bytes of "V1.0.2" plus one more byte
                                // give length 7, and substring(0, 6) keeps "V1.0.2".
                                String version = new String(gkFireware.__version);
                                int length = gkFireware.__version.length;
                                if (length != 0) {
                                    version = version.substring(0, length - 1);
                                }
                                settingBeans.get(2).setContent(version);
                                settingAdapter.notifyDataSetChanged();
                            }
                        });

                break;
            }

            case 3: {

                // After 200 ms on a Handler of the calling thread, reads the version from the
                // app's device description; when there is no description, row 2 is set to null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String version = null;
                        if (app.getDeviceDesc() != null) {
                            version = app.getDeviceDesc().getFirmware_version();
                        }
                        settingBeans.get(2).setContent(version);
                        settingAdapter.notifyDataSetChanged();
                    }
                }, 200);

                break;
            }
        }
    }

    //开始格式化SD卡
    public final void startFormatSdCard() {
        //显示进度框
        progressDialog = showProgressDialog();

        switch (app.getPageMode()) {
            // Mode 1 only sends 0010; the format_sdcard broadcast later closes the dialog and
            // reports the result.
            case 1:
                progressDialog.setMessage(getString(R.string.formatting_str));
                ControlManager.getInstance().sendCmd("1", "0010", "1");
                break;
            case 2:
                // The device may also report the result as a status packet, which the listener in
                // initView handles while this is true. Whichever of the two answers first reports.
                formatting = true;
                HttpTextSource.request(CameraCommand.formatSdUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // An empty reply reports nothing and leaves the answer to the
                                // packet listener; formatting is cleared before anything else so
                                // the listener cannot toast a second time.
                                if (!s.isEmpty() && formatting) {
                                    formatting = false;
                                    dismissProgressDialog();
                                    Logger.info(TAG + "format result: " + s);
                                    // Success needs "0" followed by "OK" on the next line, matched
                                    // either with a real newline or with a literal backslash-n in
                                    // the text.
                                    if (s.contains("0\nOK") || s.contains("0\\nOK")) {
                                        showToast(R.string.format_success);
                                    } else {
                                        showToast(R.string.format_failed);
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                dismissProgressDialog();
                                showToast(R.string.format_failed);
                            }
                        });
                break;
            case 0:
                // startFormat emits whether the format began. On true, getFormatProgress is
                // subscribed again 100 ms after each completion, and takeUntil passes on the first
                // value of 100 or more and then completes, which triggers the completion action.
                DeviceCommandApi.startFormat()  //开始格式化
                        .concatMap(new Function<Boolean, ObservableSource<Integer>>() { //轮询格式化进度
                            @Override
                            public ObservableSource<Integer> apply(Boolean aBoolean) {
                                if (aBoolean) {
                                    return DeviceCommandApi.getFormatProgress()
                                            .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                                                @Override
                                                public ObservableSource<?> apply(Observable<Object> objectObservable) {
                                                    return objectObservable.delay(100, TimeUnit.MILLISECONDS);
                                                }
                                            })
                                            .takeUntil(new Predicate<Integer>() {
                                                @Override
                                                public boolean test(Integer progress) {
                                                    return progress >= 100;
                                                }
                                            });
                                }

                                // A false start becomes an error, so the error consumer dismisses
                                // the dialog and reports failure.
                                throw new NullPointerException();
                            }
                        })
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) {
                                //格式化进度跟新
                                progressDialog.setMessage(String.format(getString(R.string.formatting), integer) + "%");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                dismissProgressDialog();
                                showToast(R.string.format_failed);
                            }
                        }, new Action() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                showToast(R.string.format_success);
                            }
                        });
                break;
            case 3:
                // Mode 3 first asks the device to stop recording; the VIDEO_CTRL notification that
                // follows starts the real format, so this flag must stay set until then.
                formatting = true;
                //先停止录像，收到录像状态通知后再格式化
                DeviceClientHolder.getClient().tryToRecordVideo(false, new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        // Any response other than 1 counts as a send failure; clearing formatting
                        // keeps a later VIDEO_CTRL notification from starting a format.
                        if (integer != 1) {
                            formatting = false;
                            dismissProgressDialog();
                            ToastUtil.show(DeviceSetActivity.this.getString(R.string.operate_failed));
                            Dbug.e(TAG, "Send failed");
                        }
                    }
                });
                break;
        }
    }

    //开始恢复机身
    public final void startResetDevice() {
        //显示进度框
        progressDialog = showProgressDialog();
        progressDialog.setMessage(getString(R.string.resetting));

        switch (app.getPageMode()) {
            case 2:
                HttpTextSource.request(CameraCommand.factoryResetUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // An empty reply, like a request error, closes the dialog and only
                                // shows the fixed command-sent text; a reply matching the same "0"
                                // then "OK" test as formatting counts as success.
                                if (s.isEmpty()) {
                                    dismissProgressDialog();
                                    Toast.makeText(DeviceSetActivity.this, "指令已发送", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (s.contains("0\nOK") || s.contains("0\\nOK")) {
                                        startRebootWait();
                                    } else {
                                        showToast(R.string.reset_failed);

                                        dismissProgressDialog();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                dismissProgressDialog();
                                Toast.makeText(DeviceSetActivity.this, "指令已发送", Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case 1:
                // Mode 1 only sends 0004; the reset_device broadcast later starts the reboot wait.
                ControlManager.getInstance().sendCmd("1", "0004", "1");
                break;
            case 3:
                //开始恢复机身
                formatting = false;
                resetting = true;
                // resetting is set, so the VIDEO_CTRL notification after this stop request
                // triggers the factory reset.
                DeviceClientHolder.getClient().tryToRecordVideo(false, new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        // On a failed send, resetting is cleared so no later VIDEO_CTRL
                        // notification starts a reset.
                        if (integer != 1) {
                            resetting = false;
                            dismissProgressDialog();
                            ToastUtil.show(DeviceSetActivity.this.getString(R.string.operate_failed));
                            Dbug.e(TAG, "Send failed");
                        }
                    }
                });
                break;
            case 0:
                DeviceCommandApi.factoryReset()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                // true moves on to the reboot wait; false closes the dialog and
                                // reports failure.
                                if (aBoolean) {
                                    startRebootWait();
                                } else {
                                    dismissProgressDialog();
                                    showToast(R.string.reset_failed);
                                }
                            }
                        });
                break;
        }
    }

    //恢复出厂成功，等待设备重启
    public final void startRebootWait() {
        showToast(R.string.reset_success);
        progressDialog.setMessage(getString(R.string.restarting));
        if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
            HttpTextSource.request(CameraCommand.resetNetworkUrl())
                    .subscribe();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Another path may already have dismissed or cleared the dialog, so it is
                    // checked before dismissing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    checkRebootComplete();
                }
            }, 3 * 1000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    checkRebootComplete();
                }
            }, 10 * 1000);
        }
    }

    //重启等待结束：再向设备读取固件版本，设备回来后页面显示它的回答
    public final void checkRebootComplete() {
        loadFirmwareVersion();
    }

    //设备通知回调
    public final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            // Every nonzero error type is logged, and only a FORMAT error changes state: it closes
            // the dialog, clears formatting and reports failure. Errors on other topics stop after
            // logging and never reach the success switch below.
            if (notifyInfo.getErrorType() != 0) {
                Dbug.e(TAG, Code.getCodeDescription(notifyInfo.getErrorType()));
                switch (notifyInfo.getTopic()) {
                    case "FORMAT": {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        formatting = false;
                        ToastUtil.show(DeviceSetActivity.this.getString(R.string.format_failed));
                        break;
                    }
                }

                return;
            }

            switch (notifyInfo.getTopic()) {
                case "VIDEO_CTRL": {
                    // Cleared before the format request, so a later VIDEO_CTRL notification is
                    // not taken for a second one. A notification no request waits for starts nothing.
                    if (!formatting && !resetting) break;
                    if (formatting) {
                        formatting = false;

                        //格式化
                        DeviceClientHolder.getClient().tryToFormatTFCard(new SendResponse() {
                            @Override
                            public void onResponse(Integer integer) {
                                if (integer != 1) {
                                    dismissProgressDialog();
                                    ToastUtil.show(DeviceSetActivity.this.getString(R.string.format_failed));
                                }
                            }
                        });
                    } else {
                        resetting = false;
                        //恢复机身
                        DeviceClientHolder.getClient().tryToFactoryReset(new SendResponse() {
                            @Override
                            public void onResponse(Integer integer) {
                                // Only a response of 1 moves on to the reboot wait; anything else
                                // closes the dialog and reports failure.
                                if (integer != 1) {
                                    dismissProgressDialog();
                                    showToast(R.string.reset_failed);
                                    Dbug.e(TAG, "Send failed");
                                } else {
                                    startRebootWait();
                                }
                            }
                        });
                    }
                    break;
                }

                // A FORMAT notification without an error closes the dialog, reports success and
                // clears DPFileListManager, so no file entries from before the format stay listed.
                case "FORMAT": {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    ToastUtil.show(DeviceSetActivity.this.getString(R.string.format_success));
                    DPFileListManager.getInstance().clear();
                    break;
                }

                case "SD_STATUS": {
                    // The page is left whenever the "online" param is not "1", including when the
                    // key is missing.
                    if (!"1".equals(notifyInfo.getParams().get("online"))) {
                        //SD is off line
                        onBackPressed();
                    }

                    break;
                }
            }
        }
    };

    /**
     * In mode 1, if loadFirmwareVersion sent 0015 and the app is not enabled, 0014 is sent when
     * parameter 0027 now reads "0". The UDP helper is stopped in every mode.
     */
    @Override
    public void onDestroy() {
        if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            if (!DidiPaiKeApp.getInstance().isEnabled() && recordStopPending) {
                //videoStart，恢复录像
                if ("0".equals(CommunicationService.getInstance().getCmdParam("0027"))) {
                    //恢复正常录像
                    ControlManager.getInstance().sendCmd("1", "0014", "1");
                }
            }
        }

        socketHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        IntentFilter filter = new IntentFilter("com.brimevik.camera.didipaike_get_recording_status");
        filter.addAction("com.brimevik.camera.didipaike_format_sdcard");
        filter.addAction("com.brimevik.camera.didipaike_reset_device");
        filter.addAction("com.brimevik.camera.didipaike_get_version_info");
        // From Android 13 (TIRAMISU) a dynamically registered receiver must state its export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }

        super.onStart();

        // The notify listener is added after super.onStart and removed in onStop, pairing the two
        // lifecycle calls.
        DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
    }

    /**
     * Undoes onStart's registrations. In mode 3, if the device setting info holds record state 2,
     * recording is asked to start again, and a failed send is only logged.
     */
    @Override
    public void onStop() {
        unregisterReceiver(actionReceiver);

        super.onStop();

        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        if (app.getPageMode() == 3 &&
                app.getDeviceSettingInfo().getRecordState() == 2) {
            DeviceClientHolder.getClient().tryToRecordVideo(true, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.e(TAG, "Send failed");
                    }
                }
            });
        }
    }

    //接收格式化、恢复出厂和固件版本的广播
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.brimevik.camera.didipaike_format_sdcard": {
                    // Mode 3 reports through its FORMAT notification; mode 1 by the 0010 reply, "0" = formatted.
                    if (app.getPageMode() != 1) break;
                    Logger.info(TAG + ">>>>格式化成功》》》");
                    dismissProgressDialog();
                    showToast("0".equals(CommunicationService.getInstance().getCmdParam("0010")) ? R.string.format_success : R.string.format_failed);
                    break;
                }

                // startRebootWait uses the progress dialog that startResetDevice created; command
                // 0035 is sent after the wait is scheduled.
                case "com.brimevik.camera.didipaike_reset_device": {
                    Logger.info(TAG + ">>>>恢复出厂设置成功》》》");
                    startRebootWait();

                    ControlManager.getInstance().sendCmd("1", "0035", "1");
                    break;
                }

                case "com.brimevik.camera.didipaike_get_version_info": {
                    // The version arrives as a StateInfo extra, and the first entry of its param
                    // array is shown in row 2.
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("get_version_info");
                    Logger.info(TAG + "》》》》固件版本信息》》》》" + stateInfo.getParam()[0]);
                    settingBeans.get(2).setContent(stateInfo.getParam()[0]);
                    settingAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
}
