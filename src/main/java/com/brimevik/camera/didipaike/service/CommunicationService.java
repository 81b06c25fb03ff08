/*
 * Keeps the app's link to a dash camera alive as an Android service and turns what the camera
 * sends into app state and broadcasts. The app's page mode picks one of two stacks. In mode 3 a
 * DeviceClientHolder client delivers topic-based NotifyInfo messages to notifyListener, which
 * updates the app's device settings and drives the heartbeat, thumbnail and live-stream tasks. In
 * other modes ControlManager delivers numbered StateInfo replies to onReceive, which caches them
 * in cmdParams, runs a short handshake and rebroadcasts them. onStartCommand connects or
 * disconnects according to an int extra, and cleanup tears down whichever stack matches the mode.
 * Several flags and cmdParams are static, so they outlive any one instance and are reset in
 * onCreate, cleanup and resetConnection.
 */
package com.brimevik.camera.didipaike.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import app.camera.CommandReceiver;
import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.SocketConnectListener;

import app.camera2.CameraUtil;
import app.camera2.DateFormatter;
import app.camera2.ToastUtil;

import app.filelist.DPFileListManager;

import task.DeviceDescFetcher;
import task.HeartbeatTask;
import task.LiveStreamer;
import task.ThumbnailTask;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.DeviceDesc;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import prefs.PreferenceUtils;

import logging.Logger;

import config.StatusListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registered with ControlManager as both connect listener and receive callback in onStartCommand,
 * so onConnectStateChanged and onReceive run for the ControlManager stack; onNotifyInfo is left
 * empty and does nothing.
 */
public class CommunicationService extends Service implements ICommon, StatusListener, SocketConnectListener, CommandReceiver {
    public final String tag = CommunicationService.class.getSimpleName();
    /**
     * Created with the looper of the thread that builds the service and used only for the 7-second
     * encryption timer in onReceive; cleanup removes all of its pending callbacks.
     */
    public final Handler handler = new Handler();
    /**
     * Maps each received command number to the first parameter of its latest reply; static, so it
     * outlives any one service instance, and it is emptied by resetConnection, cleanup and the
     * "0004" reply.
     */
    public final static HashMap<String, String> cmdParams = new HashMap<>();
    /**
     * Set when a "0001" reply carries "10" and cleared by the next "0001" reply with any other
     * value; the exit callback fires only on that transition.
     */
    public static boolean usbModeActive;
    /**
     * Held statically, so a listener set through setOnUsbModeListener on any instance receives the
     * callbacks fired from onReceive.
     */
    public static UsbModeListener usbModeListener;
    /**
     * Filled from CameraUtil.deviceAddress only when null or empty, then reused by every later
     * connect command of the ControlManager stack.
     */
    public static String deviceIp;
    /**
     * True from onCreate until onDestroy; other code reads it through isRunning.
     */
    public static boolean running;
    /**
     * Guards the "0037" reply so the UI-description broadcast and the "0040" time command go out
     * once per connection; while true, onStartCommand also skips reconnecting. Each path that ends
     * a connection sets it back to false.
     */
    public static boolean uiDescriptionPending;
    public static CommunicationService instance;
    /**
     * True while versionCheckTask's first request is in flight, or after the 7-second encryption
     * timer fires without encryption; while true a "0599" reply starts no new version check.
     */
    public boolean connecting = false;
    /**
     * Cleared when a "0029" reply of "0" begins the handshake and set when the "0599" reply
     * arrives; the delayed runnable in onReceive reads it to decide whether to broadcast the
     * encryption error.
     */
    public boolean encrypted = false;
    public DidiPaiKeApp app;
    /**
     * At most one runs at a time: created on APP_ACCESS only when null, and set back to null by
     * its own finish listener or by cleanup.
     */
    public ThumbnailTask thumbnailTask;
    /**
     * Created on the first valid KEEP_ALIVE_INTERVAL notification, refreshed by CTP_KEEP_ALIVE,
     * and dropped when connectStateListener sees one of its listed states or cleanup runs in mode
     * 3.
     */
    public HeartbeatTask heartbeatTask = null;
    /**
     * Created by startLiveStream only when null and discarded by stopLiveStream, so at most one
     * streamer exists per service.
     */
    public LiveStreamer liveStreamer;

    /**
     * Callbacks fired from onReceive for "0001" replies: onUsbModeEnter on each reply carrying
     * "10", even when already active, and onUsbModeExit only when leaving that state.
     */
    public interface UsbModeListener {
        void onUsbModeExit();

        void onUsbModeEnter();
    }

    /**
     * Replaces the static listener shared by all instances; passing null stops the callbacks,
     * since each call site checks for null first.
     */
    public void setOnUsbModeListener(UsbModeListener listener) {
        usbModeListener = listener;
    }

    static {
        // Repeats the defaults these static flags already have.
        uiDescriptionPending = false;
        instance = null;
        usbModeActive = false;
        running = false;
    }

    /**
     * Produces space-separated, zero-padded fields: a four-digit year, then two digits each for
     * month, day, hour, minute and second; the result is the argument of the "0040" command.
     */
    public final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.getDefault());

    /**
     * Run on a new thread when the "0599" reply arrives. It requests the "vermatch.txt" version
     * text up to three times, each failure starting the next attempt from inside the previous
     * callback. On any success a non-empty message is stored under "device_version_msg"; whichever
     * attempt ends the chain, success or not, the "0037" status request is sent, so the connection
     * proceeds even without version text.
     */
    public Runnable versionCheckTask = new Runnable() {
        @Override
        public void run() {
            // Blocks a second "0599" reply from starting another check while this one runs; only
            // the first attempt's callback clears it.
            connecting = true;
            ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                @Override
                public void onResponse(boolean success) {
                    connecting = false;
                    if (success) {
                        String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                        if (!TextUtils.isEmpty(deviceVersionMsg)) {
                            PreferenceUtils.putString(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                        }
                        // Asks for status "0037"; its reply drives the UI-description step in
                        // onReceive.
                        ControlManager.getInstance().sendRequestStatus("1", "0037");
                    } else {
                        ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                            @Override
                            public void onResponse(boolean success) {
                                if (success) {
                                    String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                                    if (!TextUtils.isEmpty(deviceVersionMsg)) {
                                        PreferenceUtils.putString(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                                    }
                                    ControlManager.getInstance().sendRequestStatus("1", "0037");
                                } else {
                                    ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                                        @Override
                                        public void onResponse(boolean success) {
                                            if (success) {
                                                String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                                                if (!TextUtils.isEmpty(deviceVersionMsg)) {
                                                    PreferenceUtils.putString(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                                                }
                                                ControlManager.getInstance().sendRequestStatus("1", "0037");
                                            } else {
                                                // Third failure: the status request is still sent so
                                                // the connection sequence continues.
                                                ControlManager.getInstance().sendRequestStatus("1", "0037");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Receives topic-based notifications from the DeviceClientHolder client. Null info or an empty
     * topic is dropped, and a non-zero error type is logged with only APP_ACCESS and
     * CLOSE_PULL_RT_STREAM acting on it. Otherwise the switch maps each topic's params onto the
     * app's device settings, tasks or broadcasts; unknown topics reach default and are ignored.
     */
    public final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            if (null == notifyInfo) return;
            // Keep-alive notices are left out of this log line; every other topic is logged before
            // the checks below.
            if (!"CTP_KEEP_ALIVE".equals(notifyInfo.getTopic()))
                Dbug.w(tag, "Device Notify=" + notifyInfo);
            String topic = notifyInfo.getTopic();
            if (TextUtils.isEmpty(topic)) {
                return;
            }
            // Any error ends handling after the two special cases, so the main switch only sees
            // notifications without an error.
            if (0 != notifyInfo.getErrorType()) {
                Dbug.e(tag, "Topic " + notifyInfo.getTopic() + ", error msg: "
                        + Code.getCodeDescription(notifyInfo.getErrorType()));
                if ("APP_ACCESS".equals(topic)) {
                    // A refused access is reported with allow_access false, on the same action
                    // that a granted access uses with true.
                    Intent intent = new Intent("com.brimevik.camera.didipaike_dev_access");
                    intent.putExtra("allow_access", false);
                    sendBroadcast(intent);
                } else if ("CLOSE_PULL_RT_STREAM".equals(topic)) {
                    // The rear view is marked absent for any error here. Only for error type 15, a
                    // per-session boolean is stored under CameraUtil.getPullStreamKey when camera
                    // type 2 was selected, and the camera type then falls back to 1.
                    app.getDeviceSettingInfo().setExistRearView(false);
                    int errorCode = 15;
                    if (errorCode == notifyInfo.getErrorType()) {
                        if (app.getDeviceSettingInfo().getCameraType() == 2) {
                            PreferenceUtils.putBoolean(getApplicationContext(), CameraUtil.getPullStreamKey(app.getSessionToken()), true);
                        }
                        app.getDeviceSettingInfo().setCameraType(1);
                    }
                }
                return;
            }
            switch (topic) {
                case "CTP_KEEP_ALIVE":
                    if (null != heartbeatTask)
                        heartbeatTask.refresh();//刷新心跳
                    break;
                case "UUID":
                    // An empty or missing uuid leaves the app's session token unchanged.
                    String sessionToken = notifyInfo.getParams().get("uuid");
                    if (!TextUtils.isEmpty(sessionToken)) {
                        Dbug.i(tag, "device uuid :" + sessionToken);
                        app.setSessionToken(sessionToken);
                    }
                    break;
                case "APP_ACCESS":
                    // On access the phone's current time is sent to the device; a response code
                    // other than 1 is only logged.
                    String dateStr = DateFormatter.format(Calendar.getInstance().getTime());
                    DeviceClientHolder.getClient().tryToSyncDevDate(dateStr, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.e(tag, "Send failed");
                            }
                        }
                    });
                    Intent intent = new Intent("com.brimevik.camera.didipaike_dev_access");
                    intent.putExtra("allow_access", true);
                    sendBroadcast(intent);
                    // Only one thumbnail task at a time; its finish listener nulls the field so a
                    // later APP_ACCESS can start a fresh one.
                    if (null == thumbnailTask) {
                        thumbnailTask = new ThumbnailTask();
                        thumbnailTask.setOnClearThumbTaskListener(new ThumbnailTask.ThumbnailTaskListener() {
                            @Override
                            public void onFinish() {
                                thumbnailTask = null;
                            }
                        });
                        thumbnailTask.start();
                    }
                    // The description is fetched only while the app is not paused; a paused app
                    // gets none from this notification.
                    if (!app.isPaused()) {
                        fetchDeviceDescription();
                    }
                    // A stream left from before is stopped, so the next OPEN_RT_STREAM or
                    // OPEN_PULL_RT_STREAM builds a new streamer with its own parameters.
                    stopLiveStream();
                    break;
                case "OPEN_RT_STREAM":
                    // Front stream uses camera type 1 and stores its settings under
                    // "front_view_info"; the pull variant below uses type 2 and "rear_view_info".
                    app.getDeviceSettingInfo().setCameraType(1);
                    startLiveStream(notifyInfo, "front_view_info");
                    break;
                case "OPEN_PULL_RT_STREAM":
                    app.getDeviceSettingInfo().setCameraType(2);
                    startLiveStream(notifyInfo, "rear_view_info");
                    break;
                case "SD_STATUS":
                    int messageId = -1;
                    Dbug.i(tag, "TF Card state:" + notifyInfo.getParams().get("online"));
                    // messageId is the toast's string resource id.
                    // A state of "1" also turns syncing on, and any other value turns it off.
                    if ("1".equals(notifyInfo.getParams().get("online"))) {
                        messageId = R.string.sdcard_online;
                        app.setSyncing(true);
                    } else {
                        messageId = R.string.sdcard_offline;
                        app.setSyncing(false);
                    }
                    ToastUtil.show(getString(messageId));
                    break;
                case "GRA_SEN":
                    String str = notifyInfo.getParams().get("gra");
                    // isDigitsOnly rejects signs and empty text, so a value like "-1" is ignored
                    // and the stored setting keeps its previous value; the numeric topics below
                    // follow the same rule.
                    if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
                        app.getDeviceSettingInfo().setGravitySensor(Integer.parseInt(str));
                    }
                    break;
                case "VIDEO_CTRL":
                    // A missing or empty status leaves the record state alone; "1" maps to state 1
                    // and any other non-empty value, such as "0", to state 2.
                    String videoCtrlStr = notifyInfo.getParams().get("status");
                    if (!TextUtils.isEmpty(videoCtrlStr)) {
                        if ("1".equals(videoCtrlStr)) {
                            app.getDeviceSettingInfo().setRecordState(1);
                        } else {
                            app.getDeviceSettingInfo().setRecordState(2);
                        }
                    }
                    break;
                // Updates the record state as VIDEO_CTRL does, then adds the finished file to the
                // cached list when its desc parses.
                case "VIDEO_FINISH":
                    videoCtrlStr = notifyInfo.getParams().get("status");
                    if (!TextUtils.isEmpty(videoCtrlStr)) {
                        if ("1".equals(videoCtrlStr)) {
                            app.getDeviceSettingInfo().setRecordState(1);
                        } else {
                            app.getDeviceSettingInfo().setRecordState(2);
                        }
                    }
                    String desc = notifyInfo.getParams().get("desc");
                    if (!TextUtils.isEmpty(desc)) {
                        // The pattern is a regex matching one literal backslash, so every
                        // backslash in desc is removed before parsing; for example {\"a\":1}
                        // becomes {"a":1}.
                        desc = desc.replaceAll("\\\\", "");
                        Dbug.w(tag, "-VIDEO_FINISH- desc = " + desc);
                        DPFileInfo fileInfo = DPFileListManager.parseFileInfo(desc);
                        if (null != fileInfo) {
                            List<DPFileInfo> fileList = DPFileListManager.getInstance().getFileList();
                            if (fileList == null) {
                                fileList = new ArrayList<>();
                            }
                            // The file's camera type string maps the other way round: "1" becomes
                            // 2 and anything else, null included, becomes 1. Only a file whose
                            // mapped type equals the current camera type goes to the head of the
                            // list and is passed to toJSonString; a "1" file with current type 2
                            // is added, with type 1 it is skipped.
                            int cameraType = "1".equals(fileInfo.getCameraType()) ? 2 : 1;
                            if (cameraType == app.getDeviceSettingInfo().getCameraType()) {
                                fileList.add(0, fileInfo);
                                DPFileListManager.toJSonString(fileList);
                            }
                        }
                    } else {
                        Dbug.e(tag, "CMD:VIDEO_FINISH:desc is null");
                    }
                    break;
                case "VIDEO_DATE":
                    // Comparing with "1".equals turns a missing param into false rather than an
                    // exception; the other boolean topics below use the same form.
                    app.getDeviceSettingInfo().setVideoDate("1".equals(notifyInfo.getParams().get("dat")));
                    break;
                case "VIDEO_PAR_CAR":
                    Dbug.i(tag, "VIDEO_PAR_CAR...data: " + notifyInfo.getParams().get("par"));
                    app.getDeviceSettingInfo().setVideoParCar("1".equals(notifyInfo.getParams().get("par")));
                    break;
                case "LANGUAGE":
                    String lan = notifyInfo.getParams().get("lag");
                    if (!TextUtils.isEmpty(lan) && TextUtils.isDigitsOnly(lan)) {
                        // The stored code defaults to "-1", which no digits-only lan can equal, so
                        // the first valid code always triggers a switch.
                        String preIndex = PreferenceUtils.getPreferences(getApplicationContext()).getString("language_code", "-1");
                        if (!lan.equals(preIndex)) {
                            CameraUtil.switchLanguage(getApplicationContext(), lan);
                            sendBroadcast(new Intent("com.brimevik.camera.didipaike_language_change"));
                            // Stored only after the switch and the broadcast, so a later
                            // notification with the same code is just logged.
                            PreferenceUtils.putString(getApplicationContext(), "language_code", lan);
                        } else
                            Dbug.w(tag, "lan=" + lan + ", preIndex=" + preIndex);
                    } else Dbug.w(tag, "lan=" + lan);
                    break;
                case "PHOTO_QUALITY":
                    String qualityValue = notifyInfo.getParams().get("qua");
                    if (!TextUtils.isEmpty(qualityValue) && TextUtils.isDigitsOnly(qualityValue)) {
                        app.getDeviceSettingInfo().setPhotoQualityIndex(Integer.valueOf(qualityValue));
                    }
                    break;
                case "VIDEO_MIC":
                    String micValue = notifyInfo.getParams().get("mic");
                    // A missing mic param reads as false and turns the mic setting off.
                    app.getDeviceSettingInfo().setVideoMic("1".equals(micValue));
                    break;
                case "FORMAT":
                    sendBroadcast(new Intent("com.brimevik.camera.didipaike_format_sdcard"));
                    break;
                case "TF_CAP":
                    if (null != notifyInfo.getParams()) {
                        String leftStorage = notifyInfo.getParams().get("left");
                        String totalStorage = notifyInfo.getParams().get("total");
                        // Both default to 0; Integer.valueOf throws NumberFormatException on a
                        // missing or non-numeric value, and the catch keeps whatever parsed before
                        // it. With left "512" and total missing, left becomes 512 and total stays
                        // 0.
                        int left = 0;
                        int total = 0;
                        try {
                            left = Integer.valueOf(leftStorage);
                            total = Integer.valueOf(totalStorage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        app.getDeviceSettingInfo().setLeftStorage(left);
                        app.getDeviceSettingInfo().setTotalStorage(total);
                    }
                    break;
                case "KEEP_ALIVE_INTERVAL":
                    String interval = notifyInfo.getParams().get("timeout");
                    // Missing or non-numeric timeouts are ignored, so they never create a
                    // heartbeat task.
                    if (TextUtils.isEmpty(interval) || !TextUtils.isDigitsOnly(interval)) break;
                    int intervalValue = Integer.parseInt(interval);
                    // The heartbeat task is created and started once; later notifications only
                    // change its interval.
                    if (null == heartbeatTask) {
                        heartbeatTask = new HeartbeatTask(CommunicationService.this);
                        heartbeatTask.start();
                    }
                    Dbug.i(tag, "Timeout interval:" + intervalValue);
                    // The timeout is split into six steps by integer division: 30 gives
                    // setInterval(5, 6), and 10 gives setInterval(1, 6), dropping the remainder of
                    // 4.
                    heartbeatTask.setInterval(intervalValue / 6, 6);
                    break;
                case "KEY_VOICE":
                    app.getDeviceSettingInfo().setKeyVoice("1".equals(notifyInfo.getParams().get("kvo")));
                    break;
                case "BAT_STATUS":
                    // The same local is reused for the numeric topics below; each applies only a
                    // non-empty, digits-only value.
                    String batValue = notifyInfo.getParams().get("level");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setBatStatus(Integer.valueOf(batValue));
                    }
                    break;
                case "LIGHT_FRE":
                    batValue = notifyInfo.getParams().get("fre");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setLightFrequece(Integer.valueOf(batValue));
                    }
                    break;
                case "AUTO_SHUTDOWN":
                    batValue = notifyInfo.getParams().get("aff");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setAutoShutdown(Integer.valueOf(batValue));
                    }
                    break;
                case "SCREEN_PRO":
                    batValue = notifyInfo.getParams().get("pro");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setScreenOn(Integer.valueOf(batValue));
                    }
                    break;
                case "TV_MODE":
                    batValue = notifyInfo.getParams().get("tvm");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setTvMode(Integer.valueOf(batValue));
                    }
                    break;
                case "DOUBLE_VIDEO":
                    app.getDeviceSettingInfo().setDoubleVideo("1".equals(notifyInfo.getParams().get("two")));
                    break;
                case "VIDEO_LOOP":
                    batValue = notifyInfo.getParams().get("cyc");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setVideoLoop(Integer.valueOf(batValue));
                    }
                    break;
                case "VIDEO_WDR":
                    app.getDeviceSettingInfo().setVideoWdr("1".equals(notifyInfo.getParams().get("wdr")));
                    break;
                case "VIDEO_EXP":
                    batValue = notifyInfo.getParams().get("exp");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setVideoExp(Integer.valueOf(batValue));
                    }
                    break;
                case "MOVE_CHECK":
                    app.getDeviceSettingInfo().setMoveCheck("1".equals(notifyInfo.getParams().get("mot")));
                    break;
                case "VIDEO_INV":
                    batValue = notifyInfo.getParams().get("gap");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setVideoInv(Integer.valueOf(batValue));
                    }
                    break;
                case "PHOTO_RESO":
                    batValue = notifyInfo.getParams().get("res");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setPhotoReso(Integer.valueOf(batValue));
                    }
                    break;
                case "SELF_TIMER":
                    batValue = notifyInfo.getParams().get("phm");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setSelfTime(Integer.valueOf(batValue));
                    }
                    break;
                case "BURST_SHOT":
                    app.getDeviceSettingInfo().setBurstShot("1".equals(notifyInfo.getParams().get("cyt")));
                    break;
                case "PHOTO_SHARPNESS":
                    batValue = notifyInfo.getParams().get("acu");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setPhotoSharpness(Integer.valueOf(batValue));
                    }
                    break;
                case "PHOTO_ISO":
                    batValue = notifyInfo.getParams().get("iso");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setPhotoIso(Integer.valueOf(batValue));
                    }
                    break;
                case "PHOTO_EXP":
                    batValue = notifyInfo.getParams().get("exp");
                    if (!TextUtils.isEmpty(batValue) && TextUtils.isDigitsOnly(batValue)) {
                        app.getDeviceSettingInfo().setPhotoExp(Integer.valueOf(batValue));
                    }
                    break;
                case "ANTI_TREMOR":
                    batValue = notifyInfo.getParams().get("sok");
                    app.getDeviceSettingInfo().setAntiTremor("1".equals(batValue));
                    break;
                case "PHOTO_DATE":
                    app.getDeviceSettingInfo().setPhotoDate("1".equals(notifyInfo.getParams().get("dat")));
                    break;
                case "PULL_VIDEO_PARAM":
                    // Rear parameters are stored under "rear_view_info"; applyPlaybackParams picks
                    // front or rear settings from the topic, not from this name.
                    applyPlaybackParams(notifyInfo, "rear_view_info");
                    break;
                case "VIDEO_PARAM":
                    applyPlaybackParams(notifyInfo, "front_view_info");
                    break;
                case "PULL_VIDEO_STATUS":
                    if (null != notifyInfo.getParams()) {
                        Dbug.w(tag, " >>>> data : " + notifyInfo.toString());
                        // Any status other than "1", a missing one included, marks the rear view
                        // absent; a missing params map leaves it as it was.
                        boolean status = "1".equals(notifyInfo.getParams().get("status"));
                        app.getDeviceSettingInfo().setExistRearView(status);
                    }
                    break;
                case "BOARD_VOICE":
                    app.getDeviceSettingInfo().setOpenBootSound("1".equals(notifyInfo.getParams().get("bvo")));
                    break;
                case "RT_TALK_CTL":
                    if (notifyInfo.getParams() != null) {
                        boolean status = "1".equals(notifyInfo.getParams().get("status"));
                        app.getDeviceSettingInfo().setRTVoice(status);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stops and discards the heartbeat task for states -1, 1, 3 and 4; any other state changes
     * nothing. Nulling the field lets the next KEEP_ALIVE_INTERVAL build a new task.
     */
    public OnConnectStateListener connectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            switch (state) {
                case -1:
                case 1:
                case 3:
                case 4:
                    if (null != heartbeatTask) {
                        Dbug.e(tag, "stop mHeartbeatTask");
                        // stopTask is called only on a running task, but the field is cleared
                        // either way.
                        if (heartbeatTask.isRunning())
                            heartbeatTask.stopTask();
                        heartbeatTask = null;
                    }
                    break;
            }
        }
    };

    /**
     * Returns the instance published by onCreate when there is one; onDestroy sets it back to
     * null.
     */
    public static CommunicationService getInstance() {
        if (instance == null) {
            // With none published, an object is constructed directly and uiDescriptionPending is
            // cleared.
            instance = new CommunicationService();
            uiDescriptionPending = false;
        }
        return instance;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this object as the static instance and marks the service running before the
        // listeners are registered.
        instance = this;
        running = true;
        uiDescriptionPending = false;
        Logger.info("CommunicationService----------onCreate---------");
        // cleanup unregisters these same field objects, which is what lets removal match
        // registration.
        DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
        DeviceClientHolder.getClient().registerConnectStateListener(connectStateListener);
        app = DidiPaiKeApp.getInstance();
    }

    @Override
    public void onDestroy() {
        // cleanup runs while this object is still the published instance; running and instance are
        // cleared after it.
        cleanup();
        running = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task tears down the connection and stops the service; stopSelf leads
        // on to onDestroy, which runs cleanup once more.
        cleanup();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The "service_command" extra selects the action: 1 connects, 2 disconnects, and anything
     * else, including a missing extra read as -1, does nothing. START_STICKY lets the system
     * restart the service after it is killed, in which case the intent can be null and is skipped
     * above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_STICKY;
        int command = intent.getIntExtra("service_command", -1);
        switch (command) {
            case 1:
                // Page mode 3 uses the DeviceClientHolder client, created only when not already
                // connected, with the IP from the connect_ip extra or CameraUtil's default when
                // that is empty.
                if (app.getPageMode() == 3) {
                    String ip = intent.getStringExtra("connect_ip");
                    if (TextUtils.isEmpty(ip)) {
                        ip = CameraUtil.deviceAddress("192.168.1.1");//默认值
                    }
                    if (!DeviceClientHolder.getClient().isConnected()) {
                        DeviceClientHolder.getClient().create(ip, 3333);
                    }
                } else {
                    // While uiDescriptionPending is true no new connection is made and only the
                    // status request below is sent again.
                    if (!uiDescriptionPending) {
                        if (null == deviceIp || deviceIp.equals("")) {
                            deviceIp = CameraUtil.deviceAddress("192.168.1.1");
                        }
                        // Listening before connecting: the camera's first answers (a refusal among
                        // them) can come before connect returns.
                        ControlManager.getInstance().addConnectListener(this);
                        ControlManager.getInstance().addReceiveCallback(this);
                        ControlManager.getInstance().connect(deviceIp);
                    }
                    // The "0037" request goes out right after connect is called, whether or not a
                    // description is pending; its reply starts the UI-description step in
                    // onReceive.
                    ControlManager.getInstance().sendRequestStatus("1", "0037");
                }

                break;
            case 2:
                if (app.getPageMode() == 3) {
                    // Disconnecting mirrors connecting: mode 3 disconnects the client, other modes
                    // clear cmdParams and the pending flag through resetConnection.
                    DeviceClientHolder.getClient().disconnect();
                } else {
                    resetConnection();
                }
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Copies playback parameters from a VIDEO_PARAM or PULL_VIDEO_PARAM notification into
     * preferences under name and into the app's front or rear settings. Width with height, format,
     * fps and rate are each applied on their own, so a notification carrying only fps updates only
     * the frame rate.
     */
    public final void applyPlaybackParams(NotifyInfo notifyInfo, String name) {
        if (null == notifyInfo.getParams()) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }
        String w = notifyInfo.getParams().get("w");
        String h = notifyInfo.getParams().get("h");
        String format = notifyInfo.getParams().get("format");
        String fps = notifyInfo.getParams().get("fps");
        String rate = notifyInfo.getParams().get("rate");
        // Width and height are used only as a pair; the level from CameraUtil.getResolutionLevel
        // sets both the record level and the level of the chosen side.
        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w) &&
                !TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
            int width = Integer.valueOf(w);
            int height = Integer.valueOf(h);
            PreferenceUtils.putInt(name, "playback_v_width", width);
            PreferenceUtils.putInt(name, "playback_a_height", height);
            int level = CameraUtil.getResolutionLevel(width, height);
            // The side is chosen by topic: VIDEO_PARAM is front, every other topic rear.
            if ("VIDEO_PARAM".equals(notifyInfo.getTopic())) {
                app.getDeviceSettingInfo().setFrontRecordLevel(level);
                app.getDeviceSettingInfo().setFrontLevel(level);
            } else {
                app.getDeviceSettingInfo().setRearRecordLevel(level);
                app.getDeviceSettingInfo().setRearLevel(level);
            }
        }
        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            // The defaults 1, 30 and 8000 here survive only when a digits-only string still fails
            // to parse, such as one too large for an int: "99999999999" leaves inputFormat at 1.
            int inputFormat = 1;
            try {
                inputFormat = Integer.valueOf(format);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(notifyInfo.getTopic())) {
                app.getDeviceSettingInfo().setFrontFormat(inputFormat);
                PreferenceUtils.putInt(name, "playback_v_format", inputFormat);
            } else {
                app.getDeviceSettingInfo().setRearFormat(inputFormat);
                PreferenceUtils.putInt(name, "playback_v_format", inputFormat);
            }
        }
        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            int inputFps = 30;
            try {
                inputFps = Integer.valueOf(fps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(notifyInfo.getTopic())) {
                app.getDeviceSettingInfo().setFrontRate(inputFps);
                PreferenceUtils.putInt(name, "playback_v_fps", inputFps);
            } else {
                app.getDeviceSettingInfo().setRearRate(inputFps);
                PreferenceUtils.putInt(name, "playback_v_fps", inputFps);
            }
        }
        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            int inputRate = 8000;
            try {
                inputRate = Integer.valueOf(rate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(notifyInfo.getTopic())) {
                app.getDeviceSettingInfo().setFrontSampleRate(inputRate);
                PreferenceUtils.putInt(name, "playback_a_sample", inputRate);
            } else {
                app.getDeviceSettingInfo().setRearSampleRate(inputRate);
                PreferenceUtils.putInt(name, "playback_a_sample", inputRate);
            }
        }
    }

    /**
     * The listeners that onCreate registers are removed in every page mode; otherwise only the
     * stack that matches the current page mode is torn down. The null checks let this run a
     * second time after onTaskRemoved without stopping tasks twice.
     */
    public final void cleanup() {
        // Both listeners are removed in every mode, even when the ControlManager stack was the one
        // in use.
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        DeviceClientHolder.getClient().unregisterConnectStateListener(connectStateListener);
        if (app.getPageMode() == 3) {
            if (null != thumbnailTask) {
                thumbnailTask.stopTask();
                thumbnailTask = null;
            }
            if (null != heartbeatTask) {
                heartbeatTask.stopTask();
                heartbeatTask = null;
            }
            stopLiveStream();
        } else {
            // The "0034" command is sent first, while this object is still registered for
            // ControlManager callbacks.
            ControlManager.getInstance().sendCmd("1", "0034", "1");
            ControlManager.getInstance().removeConnectListener(this);
            ControlManager.getInstance().removeReceiveCallback(this);
            // Removes the pending 7-second encryption check so it cannot broadcast after teardown.
            handler.removeCallbacksAndMessages(null);
            cmdParams.clear();
            uiDescriptionPending = false;
        }
    }

    /**
     * Reads format, fps and rate from an OPEN_RT_STREAM or OPEN_PULL_RT_STREAM notification and
     * stores each valid value under name with a live_ key, then starts a LiveStreamer if none
     * exists. Missing values fall back to 30 fps, sample rate 8000 and format -1, and those
     * fallbacks are not written to preferences.
     */
    public final void startLiveStream(NotifyInfo notifyInfo, String name) {
        if (null == notifyInfo.getParams()) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }
        int frameRate = 30;
        int sampleRate = 8000;
        int videoFormat = -1;
        String format = notifyInfo.getParams().get("format");
        String fps = notifyInfo.getParams().get("fps");
        String rate = notifyInfo.getParams().get("rate");
        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            sampleRate = Integer.valueOf(rate);
            PreferenceUtils.putInt(name, "live_a_sample", sampleRate);
        }
        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            frameRate = Integer.valueOf(fps);
            PreferenceUtils.putInt(name, "live_v_fps", frameRate);
        }
        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            videoFormat = Integer.valueOf(format);
            PreferenceUtils.putInt(name, "live_v_format", videoFormat);
        }
        // An existing streamer is kept as it is, so new parameters take effect only after
        // stopLiveStream has cleared the field, as APP_ACCESS and cleanup do.
        if (null == liveStreamer) {
            // Rates and ports are all applied before start is called.
            liveStreamer = new LiveStreamer(6789, videoFormat);
            liveStreamer.setFrameRate(frameRate);
            liveStreamer.setSampleRate(sampleRate);
            Dbug.i(tag, "format " + videoFormat + ", frameRate=" + frameRate + ", sampleRate=" + sampleRate);
            liveStreamer.setLocalPort(6666);
            liveStreamer.setPeerPort(1234);
            liveStreamer.start();
        }
    }

    /**
     * Does nothing when no streamer exists; otherwise stops it and clears the field so
     * startLiveStream can build a new one.
     */
    public final void stopLiveStream() {
        if (null != liveStreamer) {
            liveStreamer.stopStream();
            liveStreamer = null;
        }
    }

    /**
     * Handles ControlManager socket states: 1 broadcasts socket success; 3, 4 and 5 broadcast a
     * connection error with device_connection_error set to 1; any other state is ignored.
     */
    @Override
    public void onConnectStateChanged(Integer socketStatus) {
        switch (socketStatus) {
            case 1:
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_init_ctp_socket_success"));
                break;
            case 3:
            case 4:
            case 5:
                Intent intent = new Intent("com.brimevik.camera.didipaike_device_connection_error");
                intent.putExtra("device_connection_error", 1);
                sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotifyInfo(NotifyInfo info) {

    }

    /**
     * Clears cached replies before disconnecting, so getCmdParam returns null for every command
     * until new replies arrive; clearing uiDescriptionPending lets the next connect command
     * reconnect.
     */
    public final void resetConnection() {
        cmdParams.clear();
        ControlManager.getInstance().disconnect();
        uiDescriptionPending = false;
    }

    /**
     * Returns the first parameter of the latest reply for cmdNumber, or null when none has arrived
     * since the last clear.
     */
    public String getCmdParam(String cmdNumber) {
        return cmdParams.get(cmdNumber);
    }

    /**
     * Handles each ControlManager reply in three steps: cache the first parameter in cmdParams,
     * apply side effects in the first switch, then broadcast or act in the second. A code can hit
     * both switches, as "0001", "0014" and "0015" do; "0030" is the only code that returns before
     * the second switch.
     */
    @Override
    public void onReceive(StateInfo stateInfo) {
        String param0;
        // Every reply is cached before anything else, so even "0030" leaves its parameter in
        // cmdParams.
        cmdParams.put(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);
        switch (stateInfo.getCmdNumber()) {
            case "0014":
                // "0014" and "0015" also overwrite the "0027" entry, so getCmdParam("0027") holds
                // the value of whichever of the three codes arrived last.
                cmdParams.put("0027", stateInfo.getParam()[0]);
                break;
            case "0015":
                cmdParams.put("0027", stateInfo.getParam()[0]);
                break;
            case "0030":
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_device_wifi_disabled"));
                uiDescriptionPending = false;
                return;
            case "0001":
                // Each reply of "10" calls onUsbModeEnter, even when the mode is already active;
                // any other value calls onUsbModeExit only if the mode was active.
                if ("10".equals(stateInfo.getParam()[0])) {
                    if (null != usbModeListener)
                        usbModeListener.onUsbModeEnter();
                    usbModeActive = true;
                } else if (usbModeActive) {
                    usbModeActive = false;
                    if (null != usbModeListener) usbModeListener.onUsbModeExit();
                }
                break;
        }
        Intent intent;
        switch (stateInfo.getCmdNumber()) {
            case "0011":
                intent = new Intent("com.brimevik.camera.didipaike_sdcard_state");
                intent.putExtra("sdcard_state", stateInfo);
                sendBroadcast(intent);
                break;
            case "0029":
                param0 = stateInfo.getParam()[0];
                // For "0029", "-1" or "-2" is broadcast as a refusal with the raw value, and "0"
                // starts the handshake: request "0052", reset both flags, send "0598" and arm a
                // timer. Other values only stay in cmdParams.
                if ("-1".equals(param0) || "-2".equals(param0)) {
                    intent = new Intent("com.brimevik.camera.didipaike_reject_connection");
                    intent.putExtra("reject_connection", stateInfo.getParam()[0]);
                    sendBroadcast(intent);
                    uiDescriptionPending = false;
                } else if ("0".equals(param0)) {
                    ControlManager.getInstance().sendRequestStatus("1", "0052");
                    encrypted = false;
                    connecting = false;
                    ControlManager.getInstance().sendCmd("0002", "0598", "0000");
                    // If no "0599" reply has set encrypted within 7000 ms, connecting is set so
                    // that a late "0599" cannot start the version check, and the encryption error
                    // is broadcast.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!encrypted) {
                                connecting = true;
                                sendBroadcast(new Intent("com.brimevik.camera.didipaike_get_encryption_error"));
                            }
                        }
                    }, 7000);
                }
                break;
            case "0026":
                // Reads the second parameter, so a "0026" reply has to carry at least two.
                app.setStoragePath(stateInfo.getParam()[1]);
                break;
            case "0037":
                // The first "0037" reply per connection broadcasts the description request and
                // sends the formatted current time with "0040". Later ones are only logged until
                // something clears uiDescriptionPending.
                if (uiDescriptionPending) {
                    Logger.info("CMD_DEVICE_LANGUAGE:change language");
                } else {
                    uiDescriptionPending = true;
                    intent = new Intent("com.brimevik.camera.didipaike_request_ui_description");
                    intent.putExtra("request_ui_description", stateInfo);
                    sendBroadcast(intent);
                    String curTime = formatDate(new Date());
                    ControlManager.getInstance().sendCmd("1", "0040", curTime);
                }
                break;
            case "0033":
                intent = new Intent("com.brimevik.camera.didipaike_allow_firmware_upgrade");
                intent.putExtra("sdcard_state", stateInfo);
                sendBroadcast(intent);
                break;
            case "0005":
            case "0006":
            case "0052":
                break;
            case "0010":
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_format_sdcard"));
                break;
            case "0004":
                // Empties the whole cache, including the "0004" entry stored at the top of this
                // method.
                cmdParams.clear();
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_reset_device"));
                break;
            case "0041":
            case "0064":
                param0 = stateInfo.getParam()[0];
                // Only a first parameter of "0" fetches the video info text at the path in the
                // second parameter; success is broadcast and failure only logged.
                if ("0".equals(param0)) {
                    String path = stateInfo.getParam()[1];
                    ParseHelper.getInstance().requestVideoInfoText(getApplicationContext(), path, new ParseHelper.ResponseListener() {
                        @Override
                        public void onResponse(boolean success) {
                            if (success) {
                                sendBroadcast(new Intent("com.brimevik.camera.didipaike_responding_video_desc_request"));
                            } else
                                Logger.error("Request " + path + " fail!");
                        }
                    });
                }
                break;
            case "0042":
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_request_thumbnail"));
                break;
            case "0034":
                intent = new Intent("com.brimevik.camera.didipaike_close_dev_wifi");
                intent.putExtra("close_dev_wifi", stateInfo);
                sendBroadcast(intent);
                break;
            case "0046":
                sendBroadcast(new Intent("com.brimevik.camera.didipaike_playback_state_stop"));
                break;
            case "2000":
                intent = new Intent("com.brimevik.camera.didipaike_get_video_size_status");
                intent.putExtra("get_video_size_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "0027":
                intent = new Intent("com.brimevik.camera.didipaike_get_recording_status");
                intent.putExtra("get_recording_status", stateInfo);
                sendBroadcast(intent);
                cmdParams.put("0027", stateInfo.getParam()[0]);
                break;
            case "0063":
                intent = new Intent("com.brimevik.camera.didipaike_rear_camera_plug_state");
                intent.putExtra("com.brimevik.camera.didipaike_rear_camera_plug_state", stateInfo);
                sendBroadcast(intent);
                break;
            case "0074":
                intent = new Intent("com.brimevik.camera.didipaike_action_reversing_state");
                intent.putExtra("com.brimevik.camera.didipaike_key_reversing_state", stateInfo);
                sendBroadcast(intent);
                break;
            // These codes only forward the StateInfo as special_state; any side effect of "0001",
            // "0014" or "0015" has already been applied in the first switch.
            case "0054":
            case "0050":
            case "0001":
            case "0007":
            case "0008":
            case "0009":
            case "0012":
            case "0013":
            case "0014":
            case "0015":
            case "1005":
            case "0018":
            case "0019":
            case "0024":
            case "1000":
            case "1004":
            case "0025":
            case "0028":
            case "0031":
            case "0032":
            case "0040":
            case "0043":
            case "0066":
            case "0069":
            case "0061":
            case "0062":
            case "0051":
                intent = new Intent("com.brimevik.camera.didipaike_special_data");
                intent.putExtra("special_state", stateInfo);
                sendBroadcast(intent);
                break;
            case "1003":
                intent = new Intent("com.brimevik.camera.didipaike_get_whitebalance_status");
                intent.putExtra("get_whitebalance_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "0550":
                intent = new Intent("com.brimevik.camera.didipaike_get_version_info");
                intent.putExtra("get_version_info", stateInfo);
                sendBroadcast(intent);
                break;
            case "0551":
                intent = new Intent("com.brimevik.camera.didipaike_get_device_info");
                intent.putExtra("get_device_info", stateInfo);
                sendBroadcast(intent);
                break;
            case "0552":
                intent = new Intent("com.brimevik.camera.didipaike_get_set_sos_storege_info");
                intent.putExtra("get_set_sos_storege_info", stateInfo);
                sendBroadcast(intent);
                break;
            case "0553":
                intent = new Intent("com.brimevik.camera.didipaike_get_sos_storege_info");
                intent.putExtra("get_sos_storege_info", stateInfo);
                sendBroadcast(intent);
                break;
            case "0554":
                intent = new Intent("com.brimevik.camera.didipaike_get_relsese_sos_storege_info");
                intent.putExtra("get_release_sos_storege_info", stateInfo);
                sendBroadcast(intent);
                break;
            case "3101":
                intent = new Intent("com.brimevik.camera.didipaike_get_recording_voice_status");
                intent.putExtra("get_recording_voice_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "2008":
                intent = new Intent("com.brimevik.camera.didipaike_get_sos_shake_status");
                intent.putExtra("get_sos_shake_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "2009":
                intent = new Intent("com.brimevik.camera.didipaike_get_heary_status");
                intent.putExtra("get_heary_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "2002":
                intent = new Intent("com.brimevik.camera.didipaike_get_looprecord_status");
                intent.putExtra("get_looprecord_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3010":
                intent = new Intent("com.brimevik.camera.didipaike_get_detectdv_status");
                intent.putExtra("get_detectdv_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3100":
                intent = new Intent("com.brimevik.camera.didipaike_get_deepvoice_status");
                intent.putExtra("get_deepvoice_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3001":
                intent = new Intent("com.brimevik.camera.didipaike_get_autoclose_status");
                intent.putExtra("get_autoclose_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3002":
                intent = new Intent("com.brimevik.camera.didipaike_get_screensave_status");
                intent.putExtra("get_screensave_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3008":
                intent = new Intent("com.brimevik.camera.didipaike_get_sunny_status");
                intent.putExtra("get_sunny_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3000":
                intent = new Intent("com.brimevik.camera.didipaike_get_addsunny_status");
                intent.putExtra("get_addsunny_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "3006":
                intent = new Intent("com.brimevik.camera.didipaike_get_langunesetting_status");
                intent.putExtra("get_langunesetting_status", stateInfo);
                sendBroadcast(intent);
                break;
            case "0598":
                // "0598" is answered with "0599" and fixed arguments; the device's "0599" reply
                // then completes the handshake in the next case.
                ControlManager.getInstance().sendCmd("0002", "0599", "0008", "ACMECORP");
                break;
            case "0599":
                // Starts the version check only once per handshake
                if (!connecting && !encrypted) {
                    encrypted = true;
                    new Thread(versionCheckTask).start();
                }
                break;
            case "0600":
                break;
            default:
                // Unlisted codes are broadcast as generic_state, and their first parameter is also
                // passed to ParseHelper.updateState.
                intent = new Intent("com.brimevik.camera.didipaike_generic_data");
                intent.putExtra("generic_state", stateInfo);
                sendBroadcast(intent);
                ParseHelper.getInstance().updateState(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);
        }
    }

    public final String formatDate(Date date) {
        return simpleDateFormat.format(date);
    }

    /**
     * Starts a DeviceDescFetcher and then sets its callback. On success the text goes through
     * CameraUtil.parseDescText and CameraUtil.parseDeviceDesc, and the result is stored on the app
     * only when the firmware version and the product type are both non-empty. Each failure is only
     * logged and leaves the app's previous description in place.
     */
    public final void fetchDeviceDescription() {
        DeviceDescFetcher descFetcher = new DeviceDescFetcher();
        descFetcher.start();
        descFetcher.setCallback(new DeviceDescFetcher.DeviceDescCallback() {
            @Override
            public void onSuccess(String descTxt) {
                String decrypt = CameraUtil.parseDescText(descTxt);
                if (TextUtils.isEmpty(decrypt)) {
                    Dbug.e(tag, "Device descTxt is empty!");
                    return;
                }
                DeviceDesc deviceDesc = CameraUtil.parseDeviceDesc(decrypt);
                // A description without a firmware version is rejected first, and one that has a
                // firmware version but no product type next.
                if (null == deviceDesc || TextUtils.isEmpty(deviceDesc.getFirmware_version())) {
                    Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
                    return;
                } else if (TextUtils.isEmpty(deviceDesc.getProduct_type())) {
                    Dbug.e(tag, "Product type is empty!");
                    return;
                }
                app.setDeviceDesc(deviceDesc);
            }

            @Override
            public void onFailure(String failMsg) {
                Dbug.e(tag, "handleDeviceDescription: fail to get desc txt");
            }
        });
    }
}
