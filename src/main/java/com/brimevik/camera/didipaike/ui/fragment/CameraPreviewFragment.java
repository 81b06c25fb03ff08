/*
 * Runs a live camera preview screen that works with several device back ends, picked by
 * app.getPageMode(). Mode 0 uses DeviceCommandApi with GKDevice frame callbacks. Mode 1 sends
 * ControlManager commands, gets its replies as app broadcasts and takes frames from an AVPlayer
 * socket. Mode 2 makes HTTP text requests and plays an IjkVideoView URL. Mode 3 uses device-client
 * notifications to open a RealtimeStream and plays it through the same view, and mode 4 appears
 * only for taking photos. Lifecycle callbacks open the stream for the current mode and tear it
 * down through resetPlayerState or closeRtStream. The record and photo buttons send mode-specific
 * commands, and the replies update the shared flags recording, recordStatus and takingPhoto, which
 * drive the record timer UI.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Constraints;

import annotation.ActivityLayout;

import base.BaseFragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.DeviceSettingInfo;
import com.brimevik.camera.didipaike.bean.lianyong.BaseRsp;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.PlaybackActivity;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.brimevik.camera.didipaike.ui.view.MJpegView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.gknetsdk.GKCapacity;
import com.gknetsdk.GKChannel;
import com.gknetsdk.GKFrameHead;
import com.gknetsdk.GKNetSDK;
import com.gknetsdk.GKRecordStatus;
import com.gknetsdk.GKRecordTime;
import com.ijkplayer.media.IjkVideoView;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.util.Dbug;
import com.qitianyong.selfclass.GKDevice;
import com.qitianyong.tobus.Message2EventBus;

import app.camera.CameraCommand;
import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;
import app.camera.HttpTextSource;
import device.RspApi;

import app.camera2.CameraUtil;
import app.camera2.RealtimeStreamHolder;
import app.camera2.ToastUtil;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.filelist.DPFileListManager;

import permission.PermissionHelper;
import permissions.dispatcher.PermissionRequest;

import prefs.PreferenceUtils;

import subscriber.BaseSubscriber;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements GKNetSDK.callback so that, in page mode 0, startStreamByMode can register it with
 * GKDevice and receive frames in stream_callback; resetPlayerState unregisters it by setting a
 * null callback.
 */
@ActivityLayout(contentViewId = R.layout.fragment_camera_preview_layout)
public class CameraPreviewFragment extends BaseFragment implements GKNetSDK.callback {

    public static final String TAG = CameraPreviewFragment.class.getSimpleName();

    @BindView(R.id.iv_dot_recording)
    public ImageView mDotRecording;
    @BindView(R.id.tv_record_time)
    public TextView mRecordTime;
    @BindView(R.id.rl_record_time)
    public RelativeLayout mRecordTimeView;
    @BindView(R.id.full_screen)
    public ImageView mFullScreen;
    @BindView(R.id.rtsp_player)
    public IjkVideoView mRTSPPlayer;
    @BindView(R.id.spinkit)
    public SpinKitView mSpinKit;
    @BindView(R.id.surface_view)
    public MJpegView mSurfaceView;
    @BindView(R.id.start_preview)
    public ImageView mNoPreview;
    @BindView(R.id.preview)
    public RelativeLayout mPlayerView;
    @BindView(R.id.ll_camera_control)
    public LinearLayout mCameraControl;
    @BindView(R.id.ivRemoteFile)
    public ImageView mRemoteFile;
    @BindView(R.id.iv_record)
    public ImageView mStartRecord;
    @BindView(R.id.btn_take_photo)
    public ImageView mTakePhoto;

    /**
     * Created only in page mode 1 by startStreamByMode and destroyed and nulled by
     * resetPlayerState. While it is null, the receiver ignores "0050" replies, and
     * syncDeviceStatus does not request "0050" status.
     */
    public AVPlayer avPlayer;
    /**
     * Set from "0050" broadcast replies. A value of false after a three-parameter reply makes the
     * receiver resend "0050". A third parameter other than "0" or "1" leaves the previous value in
     * place.
     */
    public boolean rtspOpening = false;

    /**
     * Handle returned by DeviceCommandApi.openStream in mode 0. resetPlayerState closes the stream
     * only when it is non-zero, so zero means nothing has been opened yet.
     */
    public long channelId;

    /**
     * recording mirrors the device's record state as this fragment last heard it. recordPending is
     * set by a record tap, so that the next status reply shows a single start or stop toast and
     * clears it; status changes with no tap before them show no toast.
     */
    public boolean recording = false;
    public boolean recordPending = false;

    /**
     * Read by recordTimer to wrap the elapsed-time display. It is set from the mode-1 loop
     * broadcast, the VIDEO_CTRL notification, syncDeviceStatus in mode 0 and runInitSequence step
     * 3 in mode 2.
     */
    public int loopRecordMinutes = 1; // 循环录像分钟, 默认1分钟

    /**
     * Carries both recordTimer and the delayed openRealtimeStream posted in mode 3. onPause and
     * onResume call removeCallbacksAndMessages(null), which cancels both at once.
     */
    public Handler timerHandler = new Handler();
    public int recordSeconds;
    /**
     * Set just before a mode-3 photo request is sent. It is cleared on a send failure, on a
     * PHOTO_CTRL error or on a PHOTO_CTRL reply. A PHOTO_CTRL reply with an empty description
     * shows a failure toast only while this flag is still set.
     */
    public boolean takingPhoto;
    /**
     * Created on first use by playShutterSound and reused for later shots, then stopped and
     * released in onDestroy.
     */
    public MediaPlayer shutterPlayer;

    /**
     * Message codes for commandHandler. Mode-3 taps remove any pending copy of the message before
     * posting it with a 100 ms delay, so several quick taps result in one command.
     */
    private final static int CMD_RECORD = 2560;
    private final static int CMD_TAKE_PHOTO = 2561;

    /**
     * Mode-3 record state that decides what a record tap sends. 0 (the initial value) shows a
     * please-wait toast, 1 sends a stop request and 2 sends a start request. VIDEO_CTRL and
     * VIDEO_FINISH set it, and any error notification turns 0 into 2.
     */
    public int recordStatus;
    // camera command error code
    private static final int CAMERA_SDCARD_ERROR = 718;

    /**
     * Filled in by resolveStreamUrl. Once it is non-empty, step 1 of runInitSequence plays it
     * directly and skips the URL request.
     */
    public String streamUrl;
    /**
     * Reset to 0 only at step 5 and when step 1 fails. A failure at steps 2 to 4 leaves it at that
     * step, so the next mode-2 start resumes from the step that failed.
     */
    public int initStep; // step of the init sequence run by runInitSequence()
    public boolean profileStarted = false; // ijkplayer native profiling started

    /**
     * Obtained in openRealtimeStream and closed and nulled by closeRtStream. The notify listener
     * reads it to set the resolution and rates before starting the player, and drops the reply
     * when it is null.
     */
    public RealtimeStream realtimeStream;
    /**
     * Handles the mode-3 CMD_RECORD and CMD_TAKE_PHOTO messages on the looper of the thread that
     * built the fragment. Messages are dropped once the fragment has no activity.
     */
    public final Handler commandHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() == null || msg == null) return false;
            switch (msg.what) {
                case CMD_RECORD:
                    // With the device client connected, a record tap becomes a start or stop
                    // request chosen from recordStatus. Example: recordStatus 2 sends start=true,
                    // 1 sends start=false, and 0 or any other value sends nothing.
                    if (DidiPaiKeApp.getInstance().isClientConnected()) {
                        boolean start;
                        switch (recordStatus) {
                            case 0:
                                ToastUtil.showShort(getString(R.string.please_wait));
                                return false;
                            case 1:
                                start = false;
                                break;
                            case 2:
                                start = true;
                                break;
                            default:
                                return false;
                        }
                        // Only a send failure is handled here. The state change itself arrives
                        // later as a VIDEO_CTRL notification, which updates recordStatus and the
                        // timer UI.
                        DeviceClientHolder.getClient().tryToRecordVideo(start, new SendResponse() {
                            @Override
                            public void onResponse(Integer rspCode) {
                                if (rspCode.intValue() != 1) {
                                    Logger.error("tryToRecordVideo Send failed");
                                }
                            }
                        });
                    } else {
                        // With no connected client and a stream still receiving, the
                        // record-timeout toast appears when CameraUtil.isFastClick(2000) is true
                        // and the call is only logged otherwise. With no stream, the user is asked
                        // to open the live stream.
                        if (isStreamReceiving()) {
                            if (CameraUtil.isFastClick(2000)) {
                                ToastUtil.showShort(getString(R.string.recordouttime));
                            } else {
                                Logger.error("---is playing "  + isStreamReceiving());
                            }

                        } else {
                            ToastUtil.showShort(getString(R.string.open_rts_tip));
                        }
                    }

                    break;
                case CMD_TAKE_PHOTO:
                    if (DidiPaiKeApp.getInstance().isClientConnected()) {
                        // Set before sending so that a PHOTO_CTRL reply without a description can
                        // be reported as a failure. A failed send clears it and closes the
                        // progress dialog that clickTakePhoto opened.
                        takingPhoto = true;
                        DeviceClientHolder.getClient().tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer rspCode) {
                                if (rspCode.intValue() != 1) {
                                    takingPhoto = false;
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).dismissProgressDialog();
                                    }
                                    Logger.error("tryToTakePhoto Send failed");
                                    showToast(R.string.capture_failed);
                                }
                            }
                        });
                    } else {
                        // Without a client connection the dialog opened by clickTakePhoto is
                        // closed and the failure is shown at once, with no request sent.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).dismissProgressDialog();
                        }
                        showToast(R.string.capture_failed);
                    }
                    break;
            }

            return false;
        }
    });
    /**
     * Receives mode-1 device replies delivered as app broadcasts between onStart and onStop. Each
     * action carries a StateInfo extra under its own key, and its first parameter is read
     * unconditionally as the value.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.brimevik.camera.didipaike_special_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String param1 = stateInfo.getParam()[0];
                    switch (stateInfo.getCmdNumber()) {
                        case "0001":
                            Logger.info(TAG + ">>>>》设备模式 = %1s", param1);
                            // A "0001" reply with first parameter "1" is answered by sending
                            // "0013". Since clickTakePhoto in mode 1 sends "0001", a photo takes
                            // these two round trips before the "0013" reply below reports the
                            // outcome.
                            if ("1".equals(param1)) {
                                ControlManager.getInstance().sendCmd("1", "0013", "1");
                            }
                            break;
                        case "0013":
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).dismissProgressDialog();
                            }
                            Logger.info(TAG + ">>>>》拍照结果 = %1s", param1);
                            // Only "0" counts as a successful capture, which plays the shutter
                            // sound and shows the success toast. Any other value shows the failure
                            // toast. The progress dialog is closed either way.
                            if ("0".equals(param1)) {
                                Logger.debug(TAG + "播放拍照声音3333");
                                playShutterSound();
                                showToast(R.string.capture_success);
                            } else {
                                showToast(R.string.capture_failed);
                            }
                            break;
                        case "0050":
                            // The "0050" reply is ignored while no AVPlayer exists or while it
                            // reports the rear stream playing.
                            if (avPlayer == null || avPlayer.isRearStreamPlaying()) {
                                Logger.warn(TAG + ">>>>Rear view is playing.");
                                return;
                            }

                            if ("0".equals(param1)) {
                                Logger.debug(TAG + ">>>>>CMD_RT_STREAM_OPEN success....................");
                                // Parameter layout: [0] is the result, [1] a non-empty value
                                // passed back when resending, and an optional [2] is the open
                                // flag. Example: ["0","X"] sets rtspOpening and returns.
                                // ["0","X","0"] clears it, attaches the listener, resends "0050"
                                // with "X" and requests "0027". ["0","X","1"] also hides the
                                // spinner and skips the resend.
                                if (stateInfo.getParam().length <= 1) return;
                                String param2 = stateInfo.getParam()[1];
                                if (TextUtils.isEmpty(param2)) return;
                                if (stateInfo.getParam().length <= 2) {
                                    rtspOpening = true;
                                    return;
                                }
                                // 第三个参数表示是否正常开启  0->未开启；1->正常开启
                                String param3 = stateInfo.getParam()[2];
                                if (TextUtils.isEmpty(param3)) return;
                                switch (param3) {
                                    case "0":
                                        rtspOpening = false;
                                        break;
                                    case "1":
                                        rtspOpening = true;
                                        mSpinKit.setVisibility(View.GONE);
                                        break;
                                    default:
                                        break;
                                }
                                if (avPlayer != null) {
                                    // The frame listener is attached only after a successful
                                    // "0050" reply, so AVPlayer frames reach mSurfaceView from
                                    // that point on.
                                    avPlayer.setOnRTStreamListener(rtStreamListener);
                                }
                                Logger.info(TAG + ">>>>>分辨率    param2 = %1s....isRTSOpening = %2s", param2, rtspOpening);
                                if (!rtspOpening) {
                                    Logger.debug(TAG + "<<<<CMD_RT_STREAM_OPEN>>>>");
                                    ControlManager.getInstance().sendCmd("1", "0050", param2);
                                }
                                ControlManager.getInstance().sendRequestStatus("1", "0027");
                            } else {
                                Logger.warn(TAG + ">>>>>CMD_RT_STREAM_OPEN fail");
                            }
                            break;
                    }
                    break;
                }
                case "com.brimevik.camera.didipaike_get_recording_status": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("get_recording_status");
                    // "0" clears the state and stops the timer UI. "1" starts the timer UI only
                    // when moving from not recording, so a repeated "1" neither reposts the timer
                    // nor toasts again. Other values only close the progress dialog.
                    String recordingState = stateInfo.getParam()[0];
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    switch (recordingState) {
                        case "0":
                            recording = false;
                            if (recordPending) {
                                recordPending = false;
                                showToast(R.string.stop_record);
                            }
                            stopRecordingUi();
                            Logger.info(TAG + ">>>>当前不在录像====ARGS_NO_RECORDING = 0");

                            break;
                        case "1":
                            if (!recording) {
                                if (recordPending) {
                                    recordPending = false;
                                    showToast(R.string.start_record);
                                }
                                startRecordingUi();
                            }
                            recording = true;
                            Logger.info(TAG + ">>>>>当前正在录像====ARGS_IN_RECORDING = 1");

                            break;
                    }
                    break;
                }
                case "com.brimevik.camera.didipaike_get_looprecord_status": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("get_looprecord_status");
                    String loopMinutes = stateInfo.getParam()[0];
                    Logger.info(TAG + ">>>>循环录制时长 ==" + loopMinutes);
                    // An empty or non-numeric value keeps the previous loopRecordMinutes. The
                    // NumberFormatException is only printed.
                    if (!TextUtils.isEmpty(loopMinutes)) {
                        try {
                            loopRecordMinutes = Integer.parseInt(loopMinutes);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case "com.brimevik.camera.didipaike_sdcard_state": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    String sdcardState = stateInfo.getParam()[0];
                    Logger.info(TAG, "SD CARD 状态==== param1= " + sdcardState);
                    // Stored on the app object. In mode 1, clickRecord, clickTakePhoto and
                    // clickRemoteFile treat a stored "0" as no SD card and stop with the
                    // sdcard_offline toast.
                    DidiPaiKeApp.getInstance().setSdCardState(sdcardState);
                    break;
                }
            }
        }
    };
    /**
     * Handles device-client notifications for mode 3. It is registered in onStart, onResume and
     * onActivityResult, and unregistered in onDestroyView, onPause and openPlayback. Keep-alive
     * and empty topics are skipped. Errors are screened first, and then the topic decides. Only
     * the two stream-open topics reach the player setup at the end; every other topic returns
     * inside the switch.
     */
    public final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo info) {
            if (info == null) return;
            Dbug.d(TAG, "NotifyInfo=" + info);
            String topic = info.getTopic();
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
            Dbug.i(TAG, "Topic=" + info.getTopic());
            // Any error notification turns an initial recordStatus of 0 into 2, so a later record
            // tap sends a start request instead of the please-wait toast.
            if (info.getErrorType() != 0) {
                if (recordStatus == 0) {
                    recordStatus = 2;
                }
            }
            int errorType = info.getErrorType();
            if (errorType != 0) {
                // Error types 15 and 16 are dropped and 17 closes the stream. For other errors
                // only PHOTO_CTRL breaks out, after which it also runs the normal PHOTO_CTRL case
                // below, where takingPhoto is already false and so prevents a second failure
                // toast.
                switch (errorType) {
                    case 15:
                    case 16:
                        return;
                    case 17:
                        closeRtStream();
                        return;
                    default:
                        switch (topic) {
                            case "MULTI_COVER_FIGURE":
                                Dbug.e(TAG, "data : " + info.toString());
                                return;
                            case "PHOTO_CTRL":
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissProgressDialog();
                                }
                                takingPhoto = false;
                                showToast(R.string.capture_failed);
                                break;
                            case "VIDEO_CYC_SAVEFILE":
                                Dbug.w(TAG, "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(info.getErrorType()));
                                return;
                            default:
                                Dbug.e(TAG, "Topic=" + info.getTopic() + ", " + Code.getCodeDescription(info.getErrorType()));
                                return;
                        }
                        break;
                }
            }
            int port;
            boolean ret;
            switch (topic) {
                case "OPEN_PULL_RT_STREAM":
                    // Only this case and OPEN_RT_STREAM set port and break out of the switch. The
                    // player setup after the switch runs only for them, and 2224 is treated there
                    // as the front camera. Opening the pull stream also clears the pull-stream
                    // preference stored under the session-token key.
                    port = 2225;
                    // clear pull rt stream flag
                    if (PreferenceUtils.getPreferences(app).getBoolean(CameraUtil.getPullStreamKey(app.getSessionToken()), false)) {
                        PreferenceUtils.putBoolean(app, CameraUtil.getPullStreamKey(app.getSessionToken()), false);
                    }
                    break;
                case "OPEN_RT_STREAM":
                    port = 2224;
                    break;
                case "CLOSE_PULL_RT_STREAM":
                case "CLOSE_RT_STREAM":
                    // Close replies are only logged. Stream teardown on this side is done by
                    // closeRtStream, not here.
                    if (info.getParams() != null) {
                        ret = "1".equals(info.getParams().get("status"));
                        Dbug.w(TAG, "close rt stream result : " + ret);
                    }
                    return;
                case "VIDEO_CTRL": {
                    if (info.getParams() == null) {
                        Dbug.e(TAG, "VIDEO_CTRL: param is null");
                        return;
                    }
                    String state = info.getParams().get("status");
                    if (TextUtils.isEmpty(state)) {
                        Dbug.e(TAG, "state is empty");
                        return;
                    }
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    // Status "1" sets recordStatus to 1 and takes the loop length from the device
                    // settings. getVideoLoop() 0 gives 1 minute, and 3, 5 or 10 are used as they
                    // are. Example: 5 makes recordTimer wrap after 5:00. Any other value keeps the
                    // previous length.
                    if ("1".equals(state)) {
                        Dbug.i(TAG, "record loop: " + app.getDeviceSettingInfo().getVideoLoop());
                        recordStatus = 1;

                        switch (app.getDeviceSettingInfo().getVideoLoop()) {
                            case 0:
                                loopRecordMinutes = 1;
                                break;
                            case 3:
                            case 5:
                            case 10:
                                loopRecordMinutes = app.getDeviceSettingInfo().getVideoLoop();
                                break;
                        }
                        startRecordingUi();
                    } else {
                        // Any status other than "1" counts as stopped: recordStatus becomes 2 and
                        // the timer UI is cleared.
                        recordStatus = 2;
                        stopRecordingUi();
                    }
                    Dbug.w(TAG, "VIDEO_CTRL" + ":state=" + state + ", dir=" + info.getParams().get("path"));
                    return;
                }
                case "VIDEO_FINISH": {
                    if (info.getParams() == null) {
                        return;
                    }
                    // Sets recordStatus from the finish status before the description is checked,
                    // so the record state is updated even when the description is missing.
                    if ("1".equals(info.getParams().get("status"))) {
                        recordStatus = 1;
                    } else {
                        recordStatus = 2;
                    }
                    Dbug.d(TAG, "-recordStatus = " + recordStatus);
                    String desc = info.getParams().get("desc");
                    if (TextUtils.isEmpty(desc)) {
                        Dbug.e(TAG, "CMD:VIDEO_FINISH:desc is null");
                        return;
                    }
                    DPFileInfo fileInfo;
                    // The pattern matches one literal backslash and removes every occurrence, so
                    // an escaped a\/b becomes a/b before DPFileListManager.parseFileInfo reads it.
                    String videoDesc = desc.replaceAll("\\\\", "");
                    Dbug.w(TAG, "-VIDEO_FINISH- desc = " + videoDesc);
                    fileInfo = DPFileListManager.parseFileInfo(videoDesc);
                    if (fileInfo != null) {
                        "1".equals(fileInfo.getCameraType());
                    }
                    return;
                }
                case "PHOTO_CTRL": {
                    if (info.getParams() == null) return;
                    String photoDesc = info.getParams().get("desc");
                    Dbug.i(TAG, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    // A non-empty file description means the photo was saved, so the flag is
                    // cleared and the success toast and shutter sound follow. An empty one reports
                    // failure only while takingPhoto is still set.
                    if (!TextUtils.isEmpty(photoDesc)) {
                        takingPhoto = false;
                        showToast(R.string.capture_success);
                        playShutterSound();
                        photoDesc = photoDesc.replaceAll("\\\\", "");
                        Dbug.w(TAG, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                        return;
                    }
                    if (takingPhoto) {
                        takingPhoto = false;
                        showToast(R.string.capture_failed);
                    }
                    return;
                }
                case "SD_STATUS":
                    // A missing parameter map is only logged. The SD status itself is not stored
                    // in this mode.
                    if (info.getParams() == null) {
                        Dbug.e(TAG, "No param");
                        return;
                    }
                    Dbug.e(TAG, "TF state:" + info + ", recordStatus=" + recordStatus);
                    return;
                case "FILES_DELETE":
                    if (info.getParams() == null) {
                        return;
                    }
                    return;
                case "PULL_VIDEO_STATUS":
                    if (info.getParams() != null) {
                        Dbug.w(TAG, "PULL_VIDEO_STATUS >>>>>>>>>>>>>>>>>>>>>>>");
                    }
                    return;
                case "VIDEO_CYC_SAVEFILE":
                    if (info.getParams() != null) {
                        ret = "1".equals(info.getParams().get("status"));
                        Dbug.w(TAG, "cyc save video : " + ret);
                    }
                    return;
                case "NET_SCR":
                    Dbug.w(TAG, " getTopic=" + info.getTopic());
                    return;
                case "RT_TALK_CTL":
                default:
                    return;
            }
            // Reached only for OPEN_RT_STREAM and OPEN_PULL_RT_STREAM, with port set to 2224 or
            // 2225 by the switch above.
            Dbug.i(TAG, "port : " + port + ", Open result:" + info);
            Dbug.e(TAG, "open=ok=" + topic);
            if (info.getParams() != null) {
                boolean isFront = port == 2224;
                String ws = info.getParams().get("w"),
                    hs = info.getParams().get("h"),
                    formats = info.getParams().get("format");
                int w = 0, h = 0, format = -1;
                // Values are parsed only when they are digits. Missing or other values leave w=0,
                // h=0 and format=-1, so setResolution runs only for format exactly 0. Example: w
                // "1280", h "720", format "0" calls setResolution(1280, 720).
                if (!TextUtils.isEmpty(ws) && TextUtils.isDigitsOnly(ws)) {
                    w = Integer.parseInt(ws);
                }
                if (!TextUtils.isEmpty(hs) && TextUtils.isDigitsOnly(hs)) {
                    h = Integer.parseInt(hs);
                }
                if (!TextUtils.isEmpty(formats) && TextUtils.isDigitsOnly(formats)) {
                    format = Integer.parseInt(formats);
                }
                Dbug.e(TAG, "format " + format + ", w " + w + ", h= " + h);
                // realtimeStream was created by openRealtimeStream(), which sends the open request
                // that leads to this notification. A reply that comes after onPause() closed that
                // stream is dropped: the open that onResume() sends gets its own reply.
                RealtimeStream stream = realtimeStream;
                if (stream == null) {
                    return;
                }
                if (format == 0) {
                    stream.setResolution(w, h);
                }
                // The frame and sample rates come from the front or rear settings, depending on
                // which topic opened the stream.
                if (isFront) {
                    stream.setFrameRate(app.getDeviceSettingInfo().getFrontRate());
                    stream.setSampleRate(app.getDeviceSettingInfo().getFrontSampleRate());
                } else {
                    stream.setFrameRate(app.getDeviceSettingInfo().getRearRate());
                    stream.setSampleRate(app.getDeviceSettingInfo().getRearSampleRate());
                }
                // The view plays from a fixed loopback TCP URL instead of the device address.
                // preparedListener hides the spinner once playback is ready.
                startPlayer("tcp://127.0.0.1:6789");
            }
        }
    };

    /**
     * Hides the loading spinner when the player is prepared. This is the point where the mode-2
     * and mode-3 preview counts as up.
     */
    public final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            Dbug.i(TAG, "OnPreparedListener....onPrepared");
            mSpinKit.setVisibility(View.GONE);
        }
    };

    public final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            Dbug.i(TAG, "OnCompletionListener....onCompletion");
        }
    };

    /**
     * Closes the stream and brings back the start-preview button, then returns true to mark the
     * error as handled.
     */
    public IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
            Dbug.e(TAG, "Error: framework_err=" + framework_err + ",impl_err=" + impl_err);
            closeRtStream();
            mNoPreview.setVisibility(View.VISIBLE);
            return true;
        }
    };

    /**
     * Registered on realtimeStream in openRealtimeStream. The frame callbacks are empty. An error
     * closes the stream but leaves the field set, and state 5 shows the start-preview button again
     * if it is hidden.
     */
    public OnRealTimeListener realTimeListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int width, int height, byte[] frame, long timestamp, long sequence) {
        }

        @Override
        public void onAudio(int sampleRate, int channels, byte[] frame, long timestamp, long sequence) {
        }

        @Override
        public void onError(int code, String msg) {
            Logger.error("code=" + code + ", message=" + msg);
            if (realtimeStream != null) {
                realtimeStream.close();
            }
        }

        @Override
        public void onStateChanged(int state) {
            Logger.error("onStateChanged:state=" + state);
            if (state == 5) {
                if (mNoPreview != null && mNoPreview.getVisibility() != View.VISIBLE) {
                    mNoPreview.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Feeds mode-1 AVPlayer output into mSurfaceView. Audio and video are queued as they come. A
     * photo frame first clears the canvas so it is not drawn over the previous image.
     */
    public final OnRTStreamListener rtStreamListener = new OnRTStreamListener() {
        @Override
        public void onAudio(byte[] bytes) {
            mSurfaceView.enqueueAudio(bytes);
        }

        @Override
        public void onVideo(byte[] video, int width, int height) {
            mSurfaceView.enqueueFrame(video, true);
        }
        @Override
        public void onPhoto(byte[] photo) {
            //拍照预览时清除上次的
            mSurfaceView.clearCanvas();
            mSurfaceView.enqueueFrame(photo, true);
        }
    };

    /**
     * Reposts itself first, so it ticks every 1000 ms until removed. Example with a 1-minute loop:
     * at recordSeconds 60 it shows 1:00, and on the next tick 61 > 60 resets the count, so it
     * shows 0:00. The dot is hidden on even seconds and shown on odd ones.
     */
    public Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            timerHandler.postDelayed(this, 1000);
            if (recordSeconds > loopRecordMinutes * 60) {
                recordSeconds = 0;
            }
            mRecordTime.setText(String.format(getString(R.string.record_time), recordSeconds / 60, recordSeconds % 60));
            // 秒字闪烁
            if (recordSeconds % 2 == 0) {
                mDotRecording.setVisibility(View.INVISIBLE);
            } else {
                mDotRecording.setVisibility(View.VISIBLE);
            }
            recordSeconds++;
        }
    };

    /**
     * Swaps the start button for the spinner before opening the stream. The spinner is hidden
     * again by a prepared player, a stream reply or a failure path, depending on the mode.
     */
    public void startPreview() {
        mNoPreview.setVisibility(View.GONE);
        mSpinKit.setVisibility(View.VISIBLE); // 显示小菊花
        Logger.info(TAG + "开启实时视频流。。");
        startStreamByMode();
    }

    /**
     * Removing before posting keeps a single timer chain when this runs twice. recordSeconds is
     * not reset here, so the count continues unless stopRecordingUi ran before.
     */
    public final void startRecordingUi() {
        mStartRecord.setSelected(true);
        timerHandler.removeCallbacks(recordTimer);
        timerHandler.post(recordTimer);
        mRecordTimeView.setVisibility(View.VISIBLE);
    }

    public void showPermissionDenied() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionDeniedDialog();
        }
    }

    /**
     * Also clears recording and restarts the count at zero, so callers that only change the UI
     * still change the local record state.
     */
    public final void stopRecordingUi() {
        mStartRecord.setSelected(false);
        recordSeconds = 0;
        recording = false;
        timerHandler.removeCallbacks(recordTimer);
        mRecordTimeView.setVisibility(View.GONE);
    }

    /**
     * Reads the device state again for the current page mode. In mode 0 three requests run in
     * order: the loop length, where __time 0, 1 and 2 give 1, 3 and 5 minutes and other values
     * keep the previous length; then the record status, which updates the flags and the UI; then
     * the time sync, whose result is only logged. In mode 1 status requests are sent and the
     * answers arrive through statusReceiver. Other modes do nothing here.
     */
    public final void syncDeviceStatus() {
        switch (DidiPaiKeApp.getInstance().getPageMode()) {
            case 0:
                DeviceCommandApi.fetchRecordTime()
                    .concatMap(new Function<GKRecordTime, ObservableSource<GKRecordStatus>>() {
                        @Override
                        public ObservableSource<GKRecordStatus> apply(GKRecordTime recordTime) throws Exception {
                            switch (recordTime.__time) {
                                case 0:
                                    loopRecordMinutes = 1;
                                    break;
                                case 1:
                                    loopRecordMinutes = 3;
                                    break;
                                case 2:
                                    loopRecordMinutes = 5;
                                    break;
                            }
                            return DeviceCommandApi.getRecordStatus();
                        }
                    })
                    .concatMap(new Function<GKRecordStatus, ObservableSource<Boolean>>() {
                        @Override
                        public ObservableSource<Boolean> apply(GKRecordStatus status) throws Exception {
                            if (status.__status == 1) {
                                recording = true;
                                if (recordPending) {
                                    recordPending = false;
                                    showToast(R.string.start_record);
                                }
                                startRecordingUi();
                            } else {
                                recording = false;
                                if (recordPending) {
                                    recordPending = false;
                                    showToast(R.string.stop_record);
                                }
                                stopRecordingUi();
                            }

                            return DeviceCommandApi.syncTime();
                        } })
                    .subscribe(new Consumer<Boolean>(){
                    @Override
                    public void accept(Boolean result) throws Exception {
                        Logger.info(TAG + ">>>rcc24 时间同步结果 = %1s", result);
                    } });

                break;
            case 1:
                ControlManager.getInstance().sendRequestStatus("1", "0026");
                ControlManager.getInstance().sendRequestStatus("1", "2002");
                if (avPlayer != null) {
                    ControlManager.getInstance().sendRequestStatus("1", "0050");
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the EventBus registration done in initView and drops the notify listener.
        EventBus.getDefault().unregister(this);
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The shutter player is stopped and released before the stream is closed.
        if (shutterPlayer != null) {
            shutterPlayer.stop();
            shutterPlayer.release();
        }

        closeRtStream();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only device type 3 on a live connection stops the timer, closes the stream and stops
        // listening for notifications here. onResume() undoes this.
        if (!app.isEnabled() && app.getPageMode() == 3) {
            stopRecordingUi();
            // A stream opening that startStreamByMode() delayed is dropped too: it would open the
            // live stream behind the screen that comes forward (the full-screen view opens its own).
            timerHandler.removeCallbacksAndMessages(null);
            closeRtStream();
            DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!app.isEnabled() && app.getPageMode() == 3) {
            // Camera type 1 is set before the stream opens, because openRealtimeStream and
            // requestOpenRtStream read it. In net mode 1 it selects port 2224.
            app.getDeviceSettingInfo().setCameraType(1);
            mSpinKit.setVisibility(View.VISIBLE); // 显示小菊花
            // What onPause() stopped starts again. The stream opening that onStart() delayed is
            // replaced by this one, so the stream opens once.
            DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
            timerHandler.removeCallbacksAndMessages(null);
            startStreamByMode();
            // The record UI follows the record state saved in the device settings instead of
            // waiting for a notification.
            if (app.getDeviceSettingInfo().getRecordState() == 1) {
                startRecordingUi();
            } else {
                stopRecordingUi();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while a host exists, matching the guarded unregister in
        // onStop(). The notify listener is registered either way.
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter("com.brimevik.camera.didipaike_special_data");
            filter.addAction("com.brimevik.camera.didipaike_get_recording_status");
            filter.addAction("com.brimevik.camera.didipaike_get_looprecord_status");
            filter.addAction("com.brimevik.camera.didipaike_sdcard_state");
            getActivity().registerReceiver(statusReceiver, filter);
        }
        DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
        Logger.info(TAG + ">>>>>>onStart......." + isHidden());
        // When app.isEnabled() is false the preview starts right away. Otherwise only the
        // start-preview button is shown.
        if (!app.isEnabled()) {
            startPreview();
        } else {
            mNoPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the stream of the current mode and stops the timer. The notify listener stays
        // registered; it is dropped in onPause for mode 3 and in onDestroyView.
        resetPlayerState();
        stopRecordingUi();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        Logger.info(TAG + "......onStop");
    }

    @OnClick(R.id.full_screen)
    public void clickFullScreen() {
        // While app.isEnabled() is true the tap is refused with the connect-first tip. In mode 3
        // the full-screen view is PlaybackActivity opened with no file; other modes ask
        // MainActivity to toggle full screen.
        if (DidiPaiKeApp.getInstance().isEnabled() && getActivity() != null) {
            ((MainActivity) getActivity()).showTipDialog(R.string.connect_device_first);
            return;
        }
        if (app.getPageMode() == 3) {
            openPlayback(null);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).toggleFullScreen();
            }
        }
    }

    @OnClick(R.id.iv_record)
    public void clickRecord() {
        if (DidiPaiKeApp.getInstance().isEnabled() && getActivity() != null) {
            ((MainActivity) getActivity()).showTipDialog(R.string.connect_device_first);
            return;
        }
        // Each mode closes this progress dialog on its own reply path. Mode 1 closes it from the
        // recording-status broadcast and mode 3 from the VIDEO_CTRL notification.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showProgressDialog();
        }
        // Marks the tap, so the next status reply shows a start or stop toast.
        recordPending = true;
        switch (app.getPageMode()) {
            case 2:
                HttpTextSource.request(CameraCommand.startRecordUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissProgressDialog();
                                }
                                if (s != null && s.contains("OK")) {
                                    Logger.info(TAG + "录像操作成功。。。。。");
                                    // The same start URL is sent to start and to stop, so the new
                                    // state is the flipped local flag rather than a value read
                                    // from the reply.
                                    recording = !recording;
                                    if (recording) {
                                        showToast(R.string.start_record);
                                        startRecordingUi();
                                    } else {
                                        showToast(R.string.stop_record);
                                        stopRecordingUi();
                                    }
                                } else if (s != null && s.contains(CAMERA_SDCARD_ERROR + "")) {
                                    Logger.info(TAG + "录像操作成功。。。。。没有SD卡");
                                    showToast(R.string.sdcard_offline);
                                } else {
                                    Logger.info(TAG + "录像操作成功。。。。。指令失败");
                                    showToast(R.string.operate_failed);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissProgressDialog();
                                }
                                Logger.info(TAG + "录像操作成功。。。。。设备未响应");
                                showToast(R.string.operate_failed);
                            }
                        });
                break;
            case 0:
                // Sends 0 to stop when recording and 1 to start otherwise, then reads the state
                // again with syncDeviceStatus instead of trusting the reply.
                DeviceCommandApi.setRecord(recording ? 0 : 1)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer status) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissProgressDialog();
                                }
                                syncDeviceStatus();
                            }
                        });
                break;
            case 1:
                if ("0".equals(DidiPaiKeApp.getInstance().getSdCardState())) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    showToast(R.string.sdcard_offline);
                    return;
                }
                // "0015" is sent while recording and "0014" otherwise. The outcome arrives as a
                // recording-status broadcast.
                if (recording) {
                    ControlManager.getInstance().sendCmd("1", "0015", "1");
                } else {
                    ControlManager.getInstance().sendCmd("1", "0014", "1");
                }
                break;
            case 3:
                // The actual request is sent by commandHandler 100 ms later, and quick repeated
                // taps leave a single pending message.
                commandHandler.removeMessages(CMD_RECORD);
                commandHandler.sendEmptyMessageDelayed(CMD_RECORD, 100);
                break;
        }
    }


    @OnClick(R.id.ivRemoteFile)
    public void clickRemoteFile() {
        if (DidiPaiKeApp.getInstance().isEnabled() && getActivity() != null) {
            ((MainActivity) getActivity()).showTipDialog(R.string.connect_device_first);
            return;
        }
        // Only mode 1 checks the stored SD state before opening the remote file list.
        if (DidiPaiKeApp.getInstance().getPageMode() == 1 && "0".equals(DidiPaiKeApp.getInstance().getSdCardState())) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).dismissProgressDialog();
            }
            showToast(R.string.sdcard_offline);
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openActivity(RemoteFilesActivity.class);
        }
    }

    @OnClick(R.id.start_preview)
    public void clickStartPreview() {
        // When app.isEnabled() is false the preview starts directly. Otherwise the start goes
        // through PermissionHelper.startPreviewWithCheck.
        if (!DidiPaiKeApp.getInstance().isEnabled() && getActivity() != null) {
            startPreview();
        } else {
            PermissionHelper.startPreviewWithCheck(this);
        }
    }

    @OnClick(R.id.btn_take_photo)
    public void clickTakePhoto() {
        // Same connect-first guard as the other buttons. The progress dialog opened next is closed
        // on each mode's reply path.
        if (DidiPaiKeApp.getInstance().isEnabled() && getActivity() != null) {
            ((MainActivity) getActivity()).showTipDialog(R.string.connect_device_first);
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showProgressDialog();
        }
        switch (app.getPageMode()) {
            case 2:
                HttpTextSource.request(CameraCommand.captureUrl())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).dismissProgressDialog();
                        }
                        if (s != null && s.contains("OK")) {
                            Logger.info(TAG + "拍照成功。。。。。");
                            showToast(R.string.capture_success);
                        } else if (s != null && s.contains(CAMERA_SDCARD_ERROR + "")) {
                            Logger.info(TAG + "拍照失败。。。。。没有SD卡");
                            showToast(R.string.sdcard_offline);
                        } else {
                            Logger.info(TAG + "拍照失败。。。。。指令失败");
                            showToast(R.string.capture_failed);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.info(TAG + " 拍照失败。。。。。设备未响应");
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).dismissProgressDialog();
                        }
                        showToast(R.string.capture_failed);
                    }
                });
                break;
            case 0:
                DeviceCommandApi.takePhoto()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).dismissProgressDialog();
                                }
                                if (success) {
                                    showToast(R.string.capture_success);
                                    Logger.debug(TAG + "播放拍照声音111");
                                    playShutterSound();
                                } else {
                                    showToast(R.string.capture_failed);
                                }
                            }
                        });
                break;
            case 1:
                if ("0".equals(DidiPaiKeApp.getInstance().getSdCardState())) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    showToast(R.string.sdcard_offline);
                    return;
                }
                // In mode 1 a photo is refused while recording. Otherwise "0001" starts the
                // two-step exchange handled in statusReceiver.
                if (recording) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                    showToast(R.string.stop_record_first);
                    return;
                }
                ControlManager.getInstance().sendCmd("1", "0001", "1");
                break;
            case 3:
                commandHandler.removeMessages(CMD_TAKE_PHOTO);
                commandHandler.sendEmptyMessageDelayed(CMD_TAKE_PHOTO, 100);
                break;
            case 4:
                // Success is only logged and closes the dialog. Only an error shows a toast.
                RspApi.takePhoto().subscribe(new BaseSubscriber<BaseRsp>() {
                    @Override
                    public void onNext(BaseRsp rsp) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).dismissProgressDialog();
                        }
                        Logger.debug("cmd: " + rsp.getCmd() + "...status: " + rsp.getStatus());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).dismissProgressDialog();
                        }
                        showToast(R.string.capture_failed);
                    }
                });
                break;
        }
    }


    @Override
    public void initView() {
        // 实例化相关 view
        EventBus.getDefault().register(this);
        // The player listeners are attached once here and stay in place across stream restarts,
        // since startPlayer reuses the same view.
        mRTSPPlayer.setAspectRatio(3);

        mRTSPPlayer.setOnPreparedListener(preparedListener);
        mRTSPPlayer.setOnErrorListener(errorListener);
        mRTSPPlayer.setOnCompletionListener(completionListener);
    }

    @Override
    public void initData() {
        // 启动相关业务
        if (app.getPageMode() == 3) {
            // INVISIBLE keeps the button's layout space, so the other controls do not shift in
            // mode 3.
            mStartRecord.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order matters. The local player is released first, and the device is asked to close the
     * stream only while isStreamReceiving() is true, which has to be checked before realtimeStream
     * is closed and nulled below.
     */
    public final void closeRtStream() {
        Logger.info(TAG, "close rts................");
        releaseRtspPlayer();

        if (isStreamReceiving()) {
            int cameraType = app.getDeviceSettingInfo().getCameraType();
            Dbug.i(TAG, "cameraType = " + cameraType);
            DeviceClientHolder.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer rspCode) {
                    if (rspCode.intValue() != 1) {
                        Dbug.e(TAG, "Send failed!!!");
                    } else {
                        Dbug.e(TAG, "close=" + cameraType);
                    }
                }
            });
        } else {
            Dbug.i(TAG, "Not playing, isSwitchCamera=");
        }

        if (realtimeStream != null) {
            realtimeStream.close();
            realtimeStream = null;
        }
    }
    /**
     * EventBus message 12 resets the preview views. Other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message2EventBus messageWrapper) {
        Logger.debug("onEventMainThread   CameraPreviewFragment》》》%1d = ", messageWrapper.__what);
        switch (messageWrapper.__what) {
            case 12:
                resetPreviewViews();
                break;
        }
    }

    /**
     * Each mode chooses whether mSurfaceView or the IjkVideoView is visible before opening its
     * stream, and syncDeviceStatus runs for every mode at the end. The mode-2 sequence is delayed
     * on a new Handler, so onPause's clearing of timerHandler does not cancel it. The mode-3 open
     * uses timerHandler, so onPause and onResume can cancel it.
     */
    public final void startStreamByMode() {
        switch (app.getPageMode()) {
            case 2:
                mSurfaceView.setVisibility(View.INVISIBLE);
                mRTSPPlayer.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runInitSequence();
                    }
                }, 200);
                break;
            case 1:
                mSurfaceView.setVisibility(View.VISIBLE);
                mRTSPPlayer.setVisibility(View.INVISIBLE);
                // Requests "0011" status, then listens on port 2224 through a new AVPlayer. If the
                // socket cannot be created, the call is only logged and the spinner stays visible.
                ControlManager.getInstance().sendRequestStatus("1", "0011");
                avPlayer = new AVPlayer();
                if (avPlayer.createSocket(2224, -1, "", 2)) {
                    avPlayer.setQueueMax(1, 30, 256);
                    try {
                        avPlayer.startListening();
                    } catch (AVPlayerException e) {
                        e.printStackTrace();
                        mSpinKit.setVisibility(View.GONE);
                        mNoPreview.setVisibility(View.VISIBLE);
                    }
                } else {
                    Logger.error("Create socket fail");
                }
                break;
            case 0:
                mSurfaceView.setVisibility(View.VISIBLE);
                mRTSPPlayer.setVisibility(View.INVISIBLE);
                // 设置实时预览流监听
                GKDevice.getInstance().setCallBack(this);
                DeviceCommandApi.getCapacity()
                        .subscribe(new Consumer<GKCapacity>() {
                            @Override
                            public void accept(GKCapacity result) {
                                GKChannel chn = new GKChannel();
                                // A device reporting two channels gets channel number 3; any other
                                // count gets 1. The returned handle is kept for closeStream.
                                if (result.__max_channel == 2) {
                                    chn.__no = 3;
                                } else {
                                    chn.__no = 1;
                                }
                                DeviceCommandApi.openStream(chn)
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long result) throws Exception {
                                                mSpinKit.setVisibility(View.GONE);
                                                channelId = result;
                                            }
                                        }, new Consumer<Throwable>(){
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                mSpinKit.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });
                break;
            case 3:
                mSpinKit.setVisibility(View.VISIBLE);
                mSurfaceView.setVisibility(View.INVISIBLE);
                mRTSPPlayer.setVisibility(View.VISIBLE);
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openRealtimeStream();
                    }
                },200);
                break;
        }
        syncDeviceStatus();

    }

    /**
     * Shows the start button first; requestOpenRtStream hides it again once a client is created. A
     * negative net mode stops here.
     */
    public final void openRealtimeStream() {
        int protocol;
        mNoPreview.setVisibility(View.VISIBLE);
        if ((protocol = app.getDeviceDesc().getNetMode()) < 0) {
            Dbug.e(TAG, "Unknown protocol:" + protocol);
            return;
        }
        int mode = app.getDeviceDesc().getNetMode();
        Dbug.e(TAG, "protocol Mode:" + mode);
        int port;
        // Example: net mode 1 gives port 2224 for camera type 1 and 2225 otherwise, and the stream
        // is created by port alone. Net mode 0 gives port 2229 and needs the device IP.
        if (mode == 1) {
            port = app.getDeviceSettingInfo().getCameraType() == 1 ? 2224 : 2225;
        } else {
            port = 2229;
        }

        realtimeStream = RealtimeStreamHolder.getStream(protocol);
        realtimeStream.registerStreamListener(realTimeListener);

        Dbug.i(TAG, "createStream==========protocol=" + protocol +
                ", port=" + port + ", " + realtimeStream.isReceiving());
        // An already receiving stream is left as it is, so calling this twice opens one stream.
        if (!realtimeStream.isReceiving()) {
            boolean ret = false;
            if (protocol == 0) {
                String ip = DeviceClientHolder.getClient().getAddress();
                if (!TextUtils.isEmpty(ip)) {
                    ret = realtimeStream.create(port, ip);
                } else {
                    Dbug.e(TAG, "IP is null");
                }
            } else if (protocol == 1) {
                ret = realtimeStream.create(port);
            } else {
                Dbug.e(TAG, "Unknown protocol:" + protocol);
            }
            // A created client gets a 5-second socket timeout and device timestamps before the
            // open request is sent. A failed creation closes the stream, which stays in the field.
            if (ret) {
                realtimeStream.setSoTimeout(5 * 1000);
                realtimeStream.useDeviceTimestamp(true);
                realtimeStream.configure(6666, 1234);
                requestOpenRtStream();
            } else {
                realtimeStream.close();
                Dbug.e(TAG, "Create client failed");
            }
        } else {
            Dbug.w(TAG, "It's streaming");
        }
    }


    /**
     * native_profileEnd runs only if startPlayer began profiling, and the flag is cleared so the
     * next release does not end it twice.
     */
    public final void releaseRtspPlayer() {
        Dbug.w(TAG, "deinit Player");
        if (mRTSPPlayer != null) {
            mRTSPPlayer.stopPlayback();
            mRTSPPlayer.release(true);
            mRTSPPlayer.stopBackgroundPlay();
        }

        if (profileStarted) {
            IjkMediaPlayer.native_profileEnd();
        }
        profileStarted = false;
    }

    /**
     * Shows the start button and hides both views, then tears down what the current mode opened.
     * Mode 1 also sends "0051" and detaches the frame listener before destroying the AVPlayer.
     */
    public final void resetPlayerState() {
        mNoPreview.setVisibility(View.VISIBLE);
        mSurfaceView.setVisibility(View.INVISIBLE);
        mRTSPPlayer.setVisibility(View.INVISIBLE);
        switch (app.getPageMode()) {
            case 2:
                releaseRtspPlayer();
                break;
            case 1:
                if (avPlayer != null) {
                    ControlManager.getInstance().sendCmd("1", "0051", "1");
                    avPlayer.setOnRTStreamListener(null);
                    try {
                        avPlayer.destroy();
                    } catch (AVPlayerException e) {
                        e.printStackTrace();
                    }
                    avPlayer = null;
                }
                break;
            case 0:
                if (channelId != 0) {
                    DeviceCommandApi.closeStream(channelId)
                            .subscribe();
                }
                GKDevice.getInstance().setCallBack(null);
                break;
            case 3:
                closeRtStream();
                break;
        }
    }

    @Override
    public void stream_callback(int type, byte[] bytes, GKFrameHead frameHead) {
        // Frames with head type 2 go to the audio queue, and every other type goes to the video
        // decoder.
        if (frameHead.__type != 2) {
            mSurfaceView.feedDecoder(bytes, 0, bytes.length);
        } else {
            mSurfaceView.enqueueAudio(bytes);
        }
    }


    /**
     * Same view reset as resetPlayerState, but it also stops the timer UI and closes only the
     * mode-3 stream.
     */
    public void resetPreviewViews() {
        mNoPreview.setVisibility(View.VISIBLE);
        mSurfaceView.setVisibility(View.INVISIBLE);
        mRTSPPlayer.setVisibility(View.INVISIBLE);
        stopRecordingUi();
        if (app.getPageMode() == 3) {
            closeRtStream();
        }
    }

    public final boolean isStreamReceiving() {
        return realtimeStream != null && realtimeStream.isReceiving();
    }

    /**
     * Mode-2 startup as a chain of steps, each advancing initStep and calling itself again. Step 0
     * advances at once. Step 1 finds and plays the stream URL. Step 2 syncs the time. Step 3 reads
     * the loop length. Step 4 reads the record state. Step 5 resets to 0 and starts recording when
     * nothing is recording.
     */
    public final void runInitSequence() {
        switch (initStep) {
            case 0:
                initStep++;
                runInitSequence();
                break;
            case 1:
                // With no known URL, resolveStreamUrl picks it and starts the player. A failure
                // resets the chain to step 0 and shows the start button.
                if (TextUtils.isEmpty(streamUrl)) {
                    HttpTextSource.request(CameraCommand.getRtspUrl())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String s) throws Exception {
                                    resolveStreamUrl(s);
                                    initStep++;
                                    runInitSequence();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    initStep = 0; // 重置
                                    showToast(R.string.connection_timeout);

                                    mSurfaceView.setVisibility(View.INVISIBLE);
                                    mRTSPPlayer.setVisibility(View.INVISIBLE);
                                    mNoPreview.setVisibility(View.VISIBLE);
                                    Logger.info(TAG + "获取直播地址。。。。。设备未响应");
                                }
                            });
                } else {
                    startPlayer(streamUrl);
                    initStep++;
                    runInitSequence();
                }
                break;
            case 2:
                HttpTextSource.request(CameraCommand.setTimeUrl())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The step advances only when the reply holds "0\nOK", with the newline
                        // either real or written as backslash-n. Any other reply leaves initStep
                        // at 2 and ends the chain, as an error does.
                        if (s.contains("0\nOK") || s.contains("0\\nOK")) {
                            Logger.info(TAG + ">>>时间同步成功 。。。。");
                            initStep++;
                            runInitSequence();
                        } else {
                            Logger.info(TAG + ">>>时间同步失败 。。。。");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.info(TAG + "....时间同步无响应");
                    }
                });
                break;
            case 3:
                HttpTextSource.request(CameraCommand.getMenuUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                try {
                                    // Takes the text after LoopingVideo= up to the line separator.
                                    // Example: LoopingVideo=3MIN gives 3. Unknown values keep the
                                    // previous length, a missing key is caught, and the step
                                    // advances either way.
                                    String[] mArray = s.split("LoopingVideo=")[1].split(System.getProperty("line.separator"));
                                    Logger.info(TAG + ">>>循环录像时间  = %1s", mArray[0]);
                                    switch (mArray[0]) {
                                        case "1MIN":
                                            loopRecordMinutes = 1;
                                            break;
                                        case "2MIN":
                                            loopRecordMinutes = 2;
                                            break;
                                        case "3MIN":
                                            loopRecordMinutes = 3;
                                            break;
                                        case "5MIN":
                                            loopRecordMinutes = 5;
                                            break;
                                    }
                                } catch (Exception e) {

                                }
                                initStep++;
                                runInitSequence();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.info(TAG + "设备循环录制时间。。。。。设备未响应");
                            }
                        });
                break;
            case 4:
                HttpTextSource.request(CameraCommand.getMjpegStatusUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // The step advances only on a reply holding "OK". Otherwise
                                // initStep stays at 4 and the chain ends, as an error does.
                                if (s != null && s.contains("OK")) {
                                    // Reads the record and mode fields up to the line separator.
                                    // The mode value is only logged.
                                    String[] mArray = s.split("Camera.Preview.MJPEG.status.record=")[1].split(System.getProperty("line.separator"));

                                    Logger.info(TAG + ">>>录像状态 。。。record status = %1s", mArray[0]);
                                    // The timer UI is stopped first, so that an ongoing recording
                                    // restarts its count from zero.
                                    stopRecordingUi();
                                    initStep++;
                                    if ("Recording".equals(mArray[0])) {
                                        recording = true;
                                        startRecordingUi();
                                    } else {
                                        recording = false;
                                    }

                                    String[] mSensorModeArray  = s.split("Camera.Preview.MJPEG.status.mode=")[1].split(System.getProperty("line.separator"));
                                    Logger.info(TAG + ">>>视频模式 。。。mSensorMode  = %1s", mSensorModeArray[0]);
                                    runInitSequence();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.info(TAG + "....退出回放无响应");
                            }
                        });
                break;
            case 5:
                initStep = 0; // 重置
                // After a fresh start the chain ends by starting recording when the device
                // reported none. The HTTP reply flips the local flag, as clickRecord does in mode
                // 2, but shows no toast.
                if (!recording) {
                    HttpTextSource.request(CameraCommand.startRecordUrl())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String s) throws Exception {
                                    if (s != null && s.contains("OK")) {
                                        Logger.info(TAG + "录像操作成功。。。。。");
                                        recording = !recording;
                                        if (recording) {
                                            startRecordingUi();
                                        } else {
                                            stopRecordingUi();
                                        }
                                    } else if (s != null && s.contains(CAMERA_SDCARD_ERROR + "")) {
                                        Logger.info(TAG + "录像操作成功。。。。。没有SD卡");
                                    } else {
                                        Logger.info(TAG + "录像操作成功。。。。。指令失败");
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {

                                    Logger.info(TAG + "录像操作成功。。。。。设备未响应");
                                }
                            });
                }
                break;
        }
    }


    /**
     * Returns early while a stream is receiving. Otherwise it sends the open request with the
     * codec, camera type, resolution and frame rate, and the stream itself starts from the
     * OPEN_RT_STREAM or OPEN_PULL_RT_STREAM notification.
     */
    public final void requestOpenRtStream() {
        mNoPreview.setVisibility(View.GONE);
        if (isStreamReceiving()) {
            Dbug.e(TAG, "It is playing, please stop it first.");
            return;
        }

        int codecId = CameraUtil.getCodecType();
        int cameraType = app.getDeviceSettingInfo().getCameraType();
        int[] resolutionW_H = CameraUtil.getResolution(CameraUtil.getResolutionLevel());
        Dbug.i(TAG, "open rts........... front? " + (cameraType == 1) + ", h264? " + (codecId == 1));
        Dbug.i(TAG, "open rts........... resolution[0]: " + resolutionW_H[0] + ", resolution[1]: " + resolutionW_H[1] + "  rate: " + getFrameRateFor(cameraType));
        DeviceClientHolder.getClient().tryToOpenRTStream(cameraType, codecId, resolutionW_H[0] , resolutionW_H[1], getFrameRateFor(cameraType), new SendResponse() {
            @Override
            public void onResponse(Integer rspCode) {
                if (rspCode.intValue() != 1) {
                    Dbug.e(TAG, "Send failed!!!");
                }
            }
        });
    }

    /**
     * Plays only when the notification stream volume is non-zero. MediaPlayer.create can return
     * null, so the start is guarded.
     */
    public final void playShutterSound() {
        if (getActivity() == null) return;
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shutterPlayer == null) {
                shutterPlayer = MediaPlayer.create(getActivity(), R.raw.camera_click);
            }
            if (shutterPlayer != null) {
                shutterPlayer.start();
            }
        }
    }

    public void connectToCamera() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).connectToCamera();
        }
    }

    public void showNeverAskAgain() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionAgainDialog(R.string.rationale_location_permission);
        }
    }

    /**
     * Camera id 2 takes the rear rate and any other id the front rate. With no settings object it
     * falls back to 30.
     */
    public final int getFrameRateFor(int cameraId) {
        DeviceSettingInfo info = app.getDeviceSettingInfo();
        if (info != null) {
            return cameraId == 2 ? info.getRearRate() : info.getFrontRate();
        }
        return 30;
    }

    /**
     * Does nothing without the view or a non-empty URL. Profiling begins on every call, and
     * profileStarted lets releaseRtspPlayer end it.
     */
    public final void startPlayer(final String url) {

        if (mRTSPPlayer == null || TextUtils.isEmpty(url)) {
            Dbug.e(TAG, "init player failed");
            return;
        }
        Dbug.i(TAG, "Init Player. url=" + url);
        Uri uri = Uri.parse(url);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        profileStarted = true;
        mRTSPPlayer.setRealtime(true);
        mRTSPPlayer.setVideoURI(uri);
        mRTSPPlayer.start();

    }

    /**
     * Starts from the MJPEG HTTP path on the gateway and switches to an RTSP path when the reply
     * holds Camera.Preview.RTSP.av followed by 1 to 4. Example: av=2 picks the liveRTSP/v1 path. A
     * missing key or another number keeps the MJPEG default, and the player starts with the
     * result.
     */
    public final void resolveStreamUrl(String paramMsg) {
        String gatewayIp = CameraCommand.getGatewayIp();
        streamUrl = "http://" + gatewayIp + "/cgi-bin/liveMJPEG"; // default url
        if (paramMsg != null) {
            try {
                int av = Integer.valueOf(paramMsg.split("Camera.Preview.RTSP.av=")[1].split(System.getProperty("line.separator"))[0]);
                switch (av) {
                    case 1:
                        streamUrl = "rtsp://" + gatewayIp + "/liveRTSP/av1";
                        break;
                    case 2:
                        streamUrl = "rtsp://" + gatewayIp + "/liveRTSP/v1";
                        break;
                    case 3:
                        streamUrl = "rtsp://" + gatewayIp + "/liveRTSP/av2";
                        break;
                    case 4:
                        streamUrl = "rtsp://" + gatewayIp + "/liveRTSP/av4";
                        break;
                }
            } catch (Exception e) {
            }
        }
        startPlayer(streamUrl);
        Logger.info(TAG + "....liveStreamUrl = %s", streamUrl);
    }

    /**
     * The notify listener is dropped while PlaybackActivity runs, and onActivityResult adds it
     * back for request code 4135.
     */
    public final void openPlayback(DPFileInfo dpFileInfo) {
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        Intent intent = new Intent(getActivity(), PlaybackActivity.class);
        if (dpFileInfo != null) {
            intent.putExtra("file_info", dpFileInfo);
        }
        startActivityForResult(intent, 4135);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.info(TAG + ">>>>>>onHiddenChanged.......hidden = %s", hidden);
    }


    /**
     * Modes 2 and 3 resize the player container, and other modes resize mSurfaceView. A height of
     * 0 shows the control bar with dark time text; any other height hides it and uses white text.
     * Each case uses its own render setting.
     */
    public void applyLayout(Constraints.LayoutParams layoutParams) {
        if (DidiPaiKeApp.getInstance().getPageMode() == 2 || DidiPaiKeApp.getInstance().getPageMode() == 3) {
            mPlayerView.setLayoutParams(layoutParams);
        } else {
            mSurfaceView.setLayoutParams(layoutParams);
        }
        if (layoutParams.height == 0) {
            mRecordTime.setTextColor(Color.parseColor("#363636"));
            mCameraControl.setVisibility(View.VISIBLE);
            mRTSPPlayer.setRender(2);
        } else {
            mRecordTime.setTextColor(Color.parseColor("#ffffff"));
            mCameraControl.setVisibility(View.GONE);
            mRTSPPlayer.setRender(1);
        }

    }

    public void showRationale(PermissionRequest request) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionRequestDialog(R.string.rationale_location_permission, request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed to PermissionHelper, which handles the preview start
        // requested in clickStartPreview.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4135:
                // Matches the 4135 request code used in openPlayback, so the listener removed
                // there is registered again once playback ends.
                DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
                break;
        }
    }

}
