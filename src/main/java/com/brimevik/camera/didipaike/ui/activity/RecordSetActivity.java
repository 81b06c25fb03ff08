/*
 * Shows the recording settings as a list and keeps it in step with a connected camera through one
 * of four device protocols, chosen by the app's page mode (0 to 3). initView builds the rows for
 * the current mode. onStart registers statusReceiver and calls syncDeviceState, which fills the
 * rows from one of four sources: RxJava device calls, an HTTP menu text, broadcast replies to
 * status requests, or cached settings. Tapping a row opens showOptionDialog, which stores the pick
 * in selectedIndex; confirming runs dispatchSettingClick, which writes the pick to the device.
 * Switch rows go through onSwitchChanged instead. Row updates change settingItems in place and
 * then redraw through adapter.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.camera.CameraCommand;
import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;
import app.camera.HttpTextSource;
import app.camera2.ToastUtil;
import androidx.appcompat.app.AlertDialog;
import annotation.ActivityLayout;
import logging.Logger;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import butterknife.BindView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.SettingBean;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.adapter.SettingAdapter;
import com.gknetsdk.GKAudioInfo;
import com.gknetsdk.GKISPInfo;
import com.gknetsdk.GKRecordTime;
import com.gknetsdk.GKSensor;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.stream.beans.StateInfo;
import com.qitianyong.selfclass.GKDevice;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen whose rows, reads and writes depend on the page mode returned by the app; it
 * also listens for its own switch toggles through SettingAdapter.
 */
@ActivityLayout(contentViewId = R.layout.activity_record_set, toolbarTitle = R.string.record)
public class RecordSetActivity extends BaseActivity implements SettingAdapter.OnSwitchChangeListener {

    public static final String logTag = RecordSetActivity.class.getSimpleName();
    @BindView(R.id.list_view)
    public ListView mListView;
    /**
     * Created in initView and used afterwards by initData and by every device callback, so it must
     * not be replaced after initView.
     */
    public SettingAdapter adapter;
    /**
     * Backing list shared with adapter; callbacks change row content in place and then call
     * notifyDataSetChanged.
     */
    public List<SettingBean> settingItems = new ArrayList<>();
    /**
     * Set in mode 1 when syncDeviceState sends the "0015" command, so that onDestroy knows it may
     * send "0014".
     */
    public boolean voiceRestorePending = false;

    /**
     * Read in parallel with iconIds by index; mode 1 drops the last two entries (sensitivity,
     * mirror), and mode 2 keeps only three of these titles.
     */
    public int[] titleIds = {R.string.tv_record_volume, R.string.audio_switch, R.string.resolution, R.string.record_duration,
            R.string.sensitivity, R.string.mirror};

    public int[] iconIds = {R.mipmap.ic_resolution, R.mipmap.ic_audio_switch, R.mipmap.ic_record_duration,
            R.mipmap.ic_record_mode, R.mipmap.ic_sensitivity, R.mipmap.ic_mirror};

    /**
     * Used only in mode 3, where every row is a switch; read in parallel with switchIconIds.
     */
    public int[] switchTitleIds = {R.string.parking_monitoring, R.string.time_the_watermark, R.string.tv_motion_detection, R.string.audio_switch,};

    public int[] switchIconIds = {R.mipmap.ic_record_duration, R.mipmap.ic_record_mode, R.mipmap.ic_resolution, R.mipmap.ic_audio_switch,};

    /**
     * Shared by the option dialog and every write callback; asynchronous callbacks read it when
     * they run, not when the dialog was confirmed.
     */
    public int selectedIndex;


    @Override
    public void initView() {
        // Mode 3 builds switch rows only, with states taken from the cached device settings held
        // by app rather than fetched again.
        if (app.getPageMode() == 3) {
            for (int i = 0; i < switchTitleIds.length; i++) {
                SettingBean item = new SettingBean();
                item.setIconId(switchIconIds[i]);
                item.setTitleId(switchTitleIds[i]);
                switch (item.getTitleId()) {
                    case R.string.time_the_watermark:
                        item.setSwitchStatus(app.getDeviceSettingInfo().isVideoDate());
                        break;
                    case R.string.parking_monitoring:
                        item.setSwitchStatus(app.getDeviceSettingInfo().isVideoParCar());
                        break;
                    case R.string.audio_switch:
                        item.setSwitchStatus(app.getDeviceSettingInfo().isVideoMic());
                        break;
                    case R.string.tv_motion_detection:
                        item.setSwitchStatus(app.getDeviceSettingInfo().isOpenBootSound());
                        break;
                }
                settingItems.add(item);
            }
        } else {
            int length = titleIds.length;
            // In mode 1 the loop stops two entries early, so sensitivity and mirror rows never
            // exist in that mode.
            if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                length = length - 2;
            }
            for (int i = 0; i < length; i++) {
                SettingBean item = new SettingBean();
                item.setIconId(iconIds[i]);
                item.setTitleId(titleIds[i]);
                // Mode 2 keeps titles in titleIds order, so the list becomes audio switch, record
                // duration and sensitivity.
                if (DidiPaiKeApp.getInstance().getPageMode() == 2 && (titleIds[i] == R.string.record_duration || titleIds[i] == R.string.sensitivity || titleIds[i] == R.string.audio_switch)) {
                    settingItems.add(item);
                } else if (DidiPaiKeApp.getInstance().getPageMode() != 2) {
                    settingItems.add(item);
                }
            }
            // The mode 1 volume row gets fixed text instead of a value, and tapping it shows the
            // unsupported toast in initData.
            if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                for (SettingBean item : settingItems) {
                    if (item.getTitleId() == R.string.tv_record_volume) {
                        item.setContent(getString(R.string.tv_cam_resolution_Ts_content));
                    }
                }
            }
        }
        // The adapter is built after every row has been added, so it starts with the full list.
        adapter = new SettingAdapter(this, settingItems);
        mListView.setAdapter(adapter);
    }

    /**
     * Fills row contents for the current mode after showing a progress dialog; each branch is
     * responsible for hiding that dialog, except mode 1, where statusReceiver hides it.
     */
    public final void syncDeviceState() {
        // When the app reports enabled, nothing is fetched and no dialog is shown.
        if (DidiPaiKeApp.getInstance().isEnabled()) return;
        showProgressDialog();
        switch (app.getPageMode()) {
            case 3:
                // Type 3 values already came from cached settings in initView, so nothing
                // is fetched.
                dismissProgressDialog();
                break;
            case 2:
                // The no-argument Handler posts to the calling thread's looper, which is the main
                // thread when called from onStart; the HTTP menu request starts one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSettingsFromDevice();
                    }
                }, 1000);
                break;
            case 1:
                // The "0015" command is sent only when the cached "0027" parameter is "1", and the
                // flag records that onDestroy may need to send "0014".
                if ("1".equals(CommunicationService.getInstance().getCmdParam("0027"))) {
                    voiceRestorePending = true;
                    ControlManager.getInstance().sendCmd("1", "0015", "1");
                }
                // Replies arrive later as broadcasts handled by statusReceiver; codes "2000",
                // "2002" and "3101" are also the ones used to write resolution, loop duration and
                // the audio switch.
                ControlManager.getInstance().sendRequestStatus("1", "2000");
                // 循环视频最长录制时长
                ControlManager.getInstance().sendRequestStatus("1", "2002");
                ControlManager.getInstance().sendRequestStatus("1", "3101");
                ControlManager.getInstance().sendRequestStatus("1", "2009");
                break;
            case 0:
                // concatMap runs each fetch only after the previous result has been written to its
                // row. Order: volume, sensor, record time, ISP, audio. Loading is hidden by
                // the final step, or by a failure of any step.
                DeviceCommandApi.fetchVolume()
                        .concatMap(new Function<Integer, ObservableSource<GKSensor>>() {
                            @Override
                            public ObservableSource<GKSensor> apply(Integer index) throws Exception {
                                // The returned index selects a label from voice_value; an index
                                // outside the array throws, which ends the chain in the failure
                                // toast.
                                setItemContentFromArray(R.string.tv_record_volume, R.array.voice_value, index);
                                return DeviceCommandApi.fetchSensor();
                            }
                        })
                        .concatMap(new Function<GKSensor, ObservableSource<GKRecordTime>>() {
                            @Override
                            public ObservableSource<GKRecordTime> apply(GKSensor gkSensor) throws Exception {
                                setItemContentFromArray(R.string.sensitivity, R.array.gsensor_level, gkSensor.__lever);
                                return DeviceCommandApi.fetchRecordTime();
                            }
                        })
                        .concatMap(new Function<GKRecordTime, ObservableSource<GKISPInfo>>() {
                            @Override
                            public ObservableSource<GKISPInfo> apply(GKRecordTime gkRecordTime) throws Exception {
                                for (SettingBean item : settingItems) {
                                    if (item.getTitleId() == R.string.resolution) {
                                        // Both fields are indexes into label arrays; for example
                                        // __time 1 shows loop_time_choice[1] on the record
                                        // duration row.
                                        item.setContent(getResources().getStringArray(R.array.audio_resolution_choice)[gkRecordTime.__resolution]);
                                    }
                                    if (item.getTitleId() == R.string.record_duration) {
                                        item.setContent(getResources().getStringArray(R.array.loop_time_choice)[gkRecordTime.__time]);
                                    }
                                }
                                return DeviceCommandApi.fetchIspInfo();
                            }
                        })
                        .concatMap(new Function<GKISPInfo, ObservableSource<GKAudioInfo>>() {
                            @Override
                            public ObservableSource<GKAudioInfo> apply(GKISPInfo gkispInfo) throws Exception {
                                setItemContentFromArray(R.string.mirror, R.array.camera_orientation, gkispInfo.__image_mir);
                                return DeviceCommandApi.fetchAudioInfo();
                            }
                        })
                        .subscribe(new Consumer<GKAudioInfo>() {
                            @Override
                            public void accept(GKAudioInfo gkAudioInfo) throws Exception {
                                dismissProgressDialog();
                                for (SettingBean item : settingItems) {
                                    if (item.getTitleId() == R.string.audio_switch) {
                                        // A __record_status of 0 means recording audio is on, the
                                        // same mapping onSwitchChanged writes in mode 0.
                                        if (gkAudioInfo.__record_status == 0) {
                                            adapter.updateSwitchStatus(R.string.audio_switch, true);
                                        } else {
                                            adapter.updateSwitchStatus(R.string.audio_switch, false);
                                        }
                                    }
                                }
                                // The switch state was changed in the adapter, so the list is
                                // redrawn once after the loop.
                                adapter.notifyDataSetChanged();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Any failure in the chain ends here, so the dialog is never left
                                // showing.
                                dismissProgressDialog();
                                showToast(R.string.message_fail_get_info);
                            }
                        });
                break;

        }
    }

    @Override
    public void initData() {
        // adapter must already exist, which initView ensures.
        adapter.setListener(this);
        // Builds the option list for the tapped row from its title and the page mode, then opens
        // the dialog with the row's current text preselected.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int titleId = settingItems.get(position).getTitleId();
                // Stays null for switch rows and for volume outside mode 0, so those taps open no
                // dialog.
                String[] options = null;
                switch (titleId) {
                    case R.string.resolution:
                        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                            options = getResources().getStringArray(R.array.audio_resolution_choice);
                        } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                            options = getResources().getStringArray(R.array.ts_resolution_value);
                        } else {
                            options = getResources().getStringArray(R.array.audio_resolution_choice);
                        }
                        break;
                    case R.string.record_duration:

                        // Modes 1 and 2 both use ts_loop_array, which matches the labels that
                        // statusReceiver and loadSettingsFromDevice write to this row.
                        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                            options = getResources().getStringArray(R.array.loop_time_choice);
                        } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                            options = getResources().getStringArray(R.array.ts_loop_array);
                        } else {
                            options = getResources().getStringArray(R.array.ts_loop_array);
                        }

                        break;
                    case R.string.sensitivity:
                        // Mode 0 uses the same gsensor_level labels that the mode 0 fetch and
                        // write show, while other modes use gsensor_choice to match the HTTP
                        // mapping.
                        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                            options = getResources().getStringArray(R.array.gsensor_level);
                        } else {
                            options = getResources().getStringArray(R.array.gsensor_choice);
                        }
                        break;
                    case R.string.mirror:
                        if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                            options = getResources().getStringArray(R.array.camera_orientation_ts);
                        } else {
                            options = getResources().getStringArray(R.array.camera_orientation);
                        }
                        break;
                    case R.string.tv_record_volume:
                        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                            options = getResources().getStringArray(R.array.voice_value);
                        } else {
                            showToast(R.string.device_unsupported);
                        }
                        break;
                    default:
                        break;
                }
                if (options != null) {
                    // The loop keeps the last option equal to the row's text; with no match, for
                    // example before any sync filled the row, the first option is preselected.
                    int defaultSelect = 0;
                    for (int j = 0; j < options.length; j++) {
                        if (options[j].equals(settingItems.get(position).getContent())) {
                            defaultSelect = j;
                        }
                    }
                    showOptionDialog(titleId, options, defaultSelect);
                }
            }
        });
    }

    @Override
    public void onSwitchChanged(final boolean isOpen, final int titleId) {
        switch (app.getPageMode()) {
            case 3:
                switch (titleId) {
                    case R.string.time_the_watermark:
                        DeviceClientHolder.getClient().tryToSetTimeWatermark(isOpen, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                // Any code other than 1 counts as failure, and the switch is
                                // flipped back to its previous state so the row matches the device
                                // again.
                                if (code != 1) {
                                    ToastUtil.show(getString(R.string.operate_failed));
                                    adapter.updateSwitchStatus(titleId, !isOpen);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.show(getString(R.string.operate_success));
                                }
                            }
                        });

                        break;
                    case R.string.parking_monitoring:
                        DeviceClientHolder.getClient().tryToSetVideoParkCar(isOpen ? 1 : 0, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                Logger.info(logTag + ">>>>停车监控》》》code: " + code);
                                if (code != 1) {
                                    ToastUtil.show(getString(R.string.operate_failed));
                                    adapter.updateSwitchStatus(titleId, !isOpen);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.show(getString(R.string.operate_success));
                                }
                            }
                        });
                        break;
                    case R.string.audio_switch:
                        DeviceClientHolder.getClient().tryToSetVideoMic(isOpen, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) {
                                    ToastUtil.show(getString(R.string.operate_failed));
                                    adapter.updateSwitchStatus(titleId, !isOpen);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.show(getString(R.string.operate_success));
                                }
                            }
                        });

                        break;
                    case R.string.tv_motion_detection:
                        DeviceClientHolder.getClient().tryToToggleBootSound(isOpen, new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) {
                                    ToastUtil.show(getString(R.string.operate_failed));
                                    adapter.updateSwitchStatus(titleId, !isOpen);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.show(getString(R.string.operate_success));
                                }
                            }
                        });
                        break;
                }
                break;
            case 2:
                // Empty content is passed because switch rows have no text; confirmSettingResponse
                // skips the text update for the audio switch.
                confirmSettingResponse(titleId, "", CameraCommand.setSoundRecordUrl(isOpen ? "ON" : "OFF"));

                break;
            case 1:
                // No reply is handled here, so the switch stays as toggled whatever the device
                // does.
                ControlManager.getInstance().sendCmd("1", "3101", isOpen ? "1" : "0");
                break;
            case 0:
                // Read-modify-write: the current audio info is fetched, only __record_status is
                // changed (0 for on, 1 for off), and the whole object is written back.
                DeviceCommandApi.fetchAudioInfo().subscribe(new Consumer<GKAudioInfo>() {
                    @Override
                    public void accept(GKAudioInfo gkAudioInfo) throws Exception {
                        if (isOpen) {
                            gkAudioInfo.__record_status = 0;
                        } else {
                            gkAudioInfo.__record_status = 1;
                        }
                        GKDevice.getInstance().setAudioInfo(gkAudioInfo);
                    }
                });
                break;
        }

    }

    /**
     * Handles the mode 1 status replies; each carries a StateInfo whose first parameter holds the
     * value, and each case updates one row.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored, so the switch on a null string cannot throw.
            if (action == null) return;
            switch (action) {
                case "com.brimevik.camera.didipaike_get_recording_voice_status":
                    StateInfo voiceInfo = (StateInfo) intent.getSerializableExtra("get_recording_voice_status");
                    String voice = voiceInfo.getParam()[0];
                    Logger.info(logTag + ">>>>录音开关》》》%1s", voice);
                    // Only "0" and "1" change the switch; any other value just redraws the list
                    // with the state it already had.
                    if ("0".equals(voice)) {
                        adapter.updateSwitchStatus(R.string.audio_switch, false);
                    } else if ("1".equals(voice)) {
                        adapter.updateSwitchStatus(R.string.audio_switch, true);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case "com.brimevik.camera.didipaike_get_video_size_status":
                    StateInfo sizeInfo = (StateInfo) intent.getSerializableExtra("get_video_size_status");
                    String size = sizeInfo.getParam()[0];
                    Logger.info(logTag + ">>>分辨率》》》%1s", size);
                    // The value is used directly as an index, so "1" shows ts_resolution_value[1];
                    // a non-numeric value throws NumberFormatException inside onReceive.
                    setItemContentFromArray(R.string.resolution, R.array.ts_resolution_value, Integer.valueOf(size));

                    break;
                case "com.brimevik.camera.didipaike_get_looprecord_status":
                    StateInfo loopInfo = (StateInfo) intent.getSerializableExtra("get_looprecord_status");
                    String loopTime = loopInfo.getParam()[0];
                    Logger.info(logTag + ">>>>循环录制时长》》》%1s", loopTime);

                    // The device counts loop durations from 1, so "1" maps to ts_loop_array[0];
                    // dispatchSettingClick adds the 1 back when writing code "2002".
                    setItemContentFromArray(R.string.record_duration, R.array.ts_loop_array, Integer.valueOf(loopTime) - 1);
                    break;
                case "com.brimevik.camera.didipaike_get_heary_status":
                    StateInfo sensitivityInfo = (StateInfo) intent.getSerializableExtra("get_heary_status");
                    String sensitivity = sensitivityInfo.getParam()[0];
                    Logger.info(logTag + ">>>>灵敏度》》》%1s", sensitivity);
                    // The only case that hides the progress dialog shown by syncDeviceState in
                    // mode 1; the value is only logged.
                    dismissProgressDialog();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            if (voiceRestorePending && "0".equals(CommunicationService.getInstance().getCmdParam("0027"))) {
                ControlManager.getInstance().sendCmd("1", "0014", "1");
            }
        }
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.brimevik.camera.didipaike_get_recording_voice_status");
        filter.addAction("com.brimevik.camera.didipaike_get_video_size_status");
        filter.addAction("com.brimevik.camera.didipaike_get_looprecord_status");
        filter.addAction("com.brimevik.camera.didipaike_get_heary_status");
        registerReceiver(statusReceiver, filter);
        syncDeviceState();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(statusReceiver);
    }

    /**
     * Mode 2 read: fetches the camera's menu text and parses three "Key=value" lines; the progress
     * dialog is hidden before parsing.
     */
    public final void loadSettingsFromDevice() {
        HttpTextSource.request(CameraCommand.getMenuUrl()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                dismissProgressDialog();
                try {
                    // The value is the text after the key, up to the platform line separator; a
                    // missing key makes the index 1 access throw, which the empty catch turns into
                    // a skipped row.
                    String[] str = s.split("LoopingVideo=")[1].split(System.getProperty("line.separator"));
                    Logger.info(logTag + ">>>循环录像时间  = %1s", str[0]);
                    String item = getResources().getStringArray(R.array.ts_loop_array)[0];
                    // Matched by digit, so "2MIN" gives ts_loop_array[1], "3MIN" gives [2], and
                    // anything else, such as "1MIN", keeps [0].
                    if (str[0].contains("2")) {
                        item = getResources().getStringArray(R.array.ts_loop_array)[1];
                    } else if (str[0].contains("3")) {
                        item = getResources().getStringArray(R.array.ts_loop_array)[2];
                    }
                    setItemContent(R.string.record_duration, item);
                } catch (Exception ex) {

                }
                // Each key is parsed in its own try block, so a missing loop value does not stop
                // the sensitivity or audio rows from updating.
                try {
                    String[] str = s.split("GSensor=")[1].split(System.getProperty("line.separator"));
                    Logger.info(logTag + ">>>灵敏度  = %1s", str[0]);
                    String item = getResources().getStringArray(R.array.gsensor_choice)[0];
                    // "LEVEL0" to "LEVEL3" map to gsensor_choice[1] to [4]; a value with none of
                    // these digits, such as "OFF", keeps [0]. This is the inverse of the mapping
                    // in dispatchSettingClick.
                    if (str[0].contains("0")) {
                        item = getResources().getStringArray(R.array.gsensor_choice)[1];
                    } else if (str[0].contains("1")) {
                        item = getResources().getStringArray(R.array.gsensor_choice)[2];
                    } else if (str[0].contains("2")) {
                        item = getResources().getStringArray(R.array.gsensor_choice)[3];
                    } else if (str[0].contains("3")) {
                        item = getResources().getStringArray(R.array.gsensor_choice)[4];
                    }
                    setItemContent(R.string.sensitivity, item);
                } catch (Exception ex) {

                }
                try {
                    String[] str = s.split("SoundRecord=")[1].split(System.getProperty("line.separator"));
                    Logger.info(logTag + ">>>录音开关  = %1s", str[0]);
                    // Only the exact text "ON" turns the switch on; any other value turns it off.
                    if (str[0].equals("ON")) {
                        adapter.updateSwitchStatus(R.string.audio_switch, true);
                    } else {
                        adapter.updateSwitchStatus(R.string.audio_switch, false);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failed request hides the dialog, shows the failure toast and leaves every row
                // as it was.
                dismissProgressDialog();
                showToast(R.string.message_fail_get_info);
                Logger.info(logTag + "获取当前设置。。。。。设备未响应");
            }
        });

    }

    /**
     * Sets the text of every row with this title to arrayId[index] and redraws even if no row
     * matched; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public final void setItemContentFromArray(int resId, int arrayId, int index) {
        for (SettingBean item : settingItems) {
            if (item.getTitleId() == resId) {
                item.setContent(getResources().getStringArray(arrayId)[index]);

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same as setItemContentFromArray, but with ready-made text; the list is redrawn even if no
     * row matched.
     */
    public final void setItemContent(int resId, String text) {
        for (SettingBean item : settingItems) {
            if (item.getTitleId() == resId) {
                item.setContent(text);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Single-choice dialog whose pick is kept only in selectedIndex, and the confirm button is
     * what applies it.
     */
    public final void showOptionDialog(final int resId, String[] options, int defaultChoice) {
        // Reset first so that confirming without touching the list reapplies the current value
        // instead of a pick left over from an earlier dialog.
        selectedIndex = defaultChoice;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resId);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchSettingClick(resId);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setSingleChoiceItems(options, defaultChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });
        Dialog dialog = builder.create();
        // Not cancelable by back press or outside touch, so the only exits are the two buttons;
        // cancel does nothing.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Writes selectedIndex for the given row through the protocol of the current mode; rows or
     * modes without a case here do nothing.
     */
    public final void dispatchSettingClick(final int resId) {
        switch (resId) {
            case R.string.resolution:
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    // Read-modify-write: the current record time settings are fetched, only
                    // __resolution is replaced, and the row is updated only when the write reports
                    // true.
                    DeviceCommandApi.fetchRecordTime().subscribe(new Consumer<GKRecordTime>() {
                        @Override
                        public void accept(GKRecordTime gkRecordTime) throws Exception {
                            gkRecordTime.__resolution = selectedIndex;
                            DeviceCommandApi.setRecordTime(gkRecordTime).subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    if (aBoolean) {
                                        setItemContentFromArray(resId, R.array.audio_resolution_choice, selectedIndex);
                                    }
                                }
                            }).isDisposed();

                        }
                    });
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                    // Mode 1 sends the index as is and does not update the row here.
                    ControlManager.getInstance().sendCmd("1", "2000", String.valueOf(selectedIndex));
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                    // Mode 2 sends "720P30" only when the chosen label contains "720", otherwise
                    // "1080P30"; the chosen label becomes the row text on success.
                    String cmd = "1080P30";
                    if (getResources().getStringArray(R.array.audio_resolution_choice)[selectedIndex].contains("720"))
                        cmd = "720P30";
                    confirmSettingResponse(resId, getResources().getStringArray(R.array.audio_resolution_choice)[selectedIndex], CameraCommand.setResolutionUrl(selectedIndex, cmd));
                }
                break;
            case R.string.tv_record_volume:
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    DeviceCommandApi.setVolume(selectedIndex).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                setItemContentFromArray(resId, R.array.voice_value, selectedIndex);
                            }
                        }
                    });
                }

                break;
            case R.string.record_duration:
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    // TimeCallback and TimeResultCallback perform the same read-modify-write on
                    // the loop time that the resolution case does on __resolution.
                    DeviceCommandApi.fetchRecordTime().subscribe(new TimeCallback(this, resId));
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                    // Adds 1 because the device counts loop durations from 1, so index 0 sends
                    // "1"; statusReceiver subtracts it again.
                    ControlManager.getInstance().sendCmd("1", "2002", String.valueOf(selectedIndex + 1));
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                    // Indexes 1 and 2 send "2MIN" and "3MIN"; index 0 and any other value send
                    // "1MIN".
                    String cmd = "1MIN";
                    if (selectedIndex == 1) {
                        cmd = "2MIN";
                    } else if (selectedIndex == 2) {
                        cmd = "3MIN";
                    }
                    confirmSettingResponse(resId, getResources().getStringArray(R.array.ts_loop_array)[selectedIndex], CameraCommand.setLoopingVideoUrl(cmd));
                }
                break;
            case R.string.sensitivity:
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    DeviceCommandApi.setGSensorLevel(selectedIndex).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                setItemContentFromArray(resId, R.array.gsensor_level, selectedIndex);
                            }
                        }
                    });
                } else {
                    // Index 0 sends "OFF" and indexes 1 to 4 send "LEVEL0" to "LEVEL3";
                    // loadSettingsFromDevice parses these back to the same indexes.
                    String cmd = "OFF";
                    switch (selectedIndex) {
                        case 1:
                            cmd = "LEVEL0";
                            break;
                        case 2:
                            cmd = "LEVEL1";
                            break;
                        case 3:
                            cmd = "LEVEL2";
                            break;
                        case 4:
                            cmd = "LEVEL3";
                            break;
                    }
                    confirmSettingResponse(resId, getResources().getStringArray(R.array.gsensor_choice)[selectedIndex], CameraCommand.setGSensorUrl(cmd));
                }
                break;

            case R.string.mirror:
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    // Mirror is written only in mode 0; the row text is updated right after
                    // setISPInfo, without a result check.
                    DeviceCommandApi.fetchIspInfo().subscribe(new Consumer<GKISPInfo>() {
                        @Override
                        public void accept(GKISPInfo gkispInfo) throws Exception {
                            gkispInfo.__image_mir = selectedIndex;
                            GKDevice.getInstance().setISPInfo(gkispInfo);
                            setItemContentFromArray(resId, R.array.camera_orientation, selectedIndex);
                        }
                    });
                }
                break;
        }

    }

    /**
     * Sends an HTTP setting URL and treats a reply containing a 0 line followed by OK as success;
     * on success the row shows content, and both outcomes show a toast.
     */
    public final void confirmSettingResponse(final int titleId, final String content, URL url) {
        HttpTextSource.request(url).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                boolean result = false;
                if (s != null) {
                    // Accepts either a real newline or the two-character text backslash-n between
                    // 0 and OK; a null body counts as failure.
                    result = s.contains("0\nOK") || s.contains("0\\nOK");
                }
                if (result) {
                    showToast(R.string.operate_success);
                    // The audio switch already shows its new state from the toggle, so only text
                    // rows get new content.
                    if (titleId != R.string.audio_switch) {
                        setItemContent(titleId, content);
                    }
                } else {
                    if (titleId == R.string.audio_switch) {
                        // For the audio switch, the list is redrawn so the switch is drawn again
                        // from the adapter's stored state.
                        adapter.notifyDataSetChanged();
                    }
                    showToast(R.string.operate_failed);
                }
            }
        }, new Consumer<Throwable>() {
            // Request errors are ignored here: no toast is shown and no row changes.
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

}
