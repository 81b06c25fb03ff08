/*
 * Shows a live camera feed from a connected device and lets the user take photos. onResume posts
 * openRealtimeStream after a short delay, which asks the device client to open a stream. The
 * device answers through notifyListener with an OPEN_RT_STREAM or OPEN_PULL_RT_STREAM notice,
 * which creates or configures the RealtimeStream and starts the video view on a fixed local TCP
 * URL. onPause drops any pending open and calls closeRealtimeStream, which tears down the player,
 * asks the device to close and discards the stream. PHOTO_CTRL notices play a shutter sound
 * through a MediaPlayer created on first use.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DeviceSettingInfo;
import com.github.ybq.android.spinkit.SpinKitView;
import com.ijkplayer.media.IjkVideoView;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.stream.util.Dbug;

import annotation.ActivityLayout;
import app.camera.DeviceClientHolder;
import logging.Logger;
import prefs.PreferenceUtils;
import app.camera2.CameraUtil;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@ActivityLayout(contentViewId = R.layout.ac_playback, toolbarTitle = R.string.camera)
public class PlaybackActivity extends BaseActivity {


    public static final String TAG = PlaybackActivity.class.getSimpleName();
    @BindView(R.id.ikjVideoView)
    public IjkVideoView mRTSPPlayer;
    @BindView(R.id.record_dot)
    public ImageView mRecordDot;
    @BindView(R.id.spin_kit)
    public SpinKitView mSpinKit;

    /**
     * Set to true only by initPlayer after native profiling begins, so deinitPlayer calls
     * profileEnd only when a matching begin happened.
     */
    public boolean playerPrepared = false;

    /**
     * Null until createStream runs and again after closeRealtimeStream; isStreamReceiving treats
     * null as not receiving.
     */
    public RealtimeStream stream;
    /**
     * Created by the first shutter sound and reused for later ones; released in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Carries the delayed open posted in onResume; onPause clears all of its pending callbacks.
     */
    public Handler handler = new Handler();
    public DidiPaiKeApp mApplication = DidiPaiKeApp.getInstance();
    /**
     * Registered in initView. Device notices drive both the shutter sound and the setup of the
     * live stream.
     */
    public final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(final NotifyInfo info) {
            if (info == null) {
                return;
            }
            String topic = info.getTopic();
            // Keep-alive and topic-less notices return before logging, so the log shows only
            // topics that can act.
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
            Dbug.e(getTag(), "topic=" + info.getTopic());
            switch (topic) {
                case "PHOTO_CTRL":
                    // A photo notice without params returns before playShutterSound, so it plays
                    // no sound.
                    if (info.getParams() == null) {
                        return;
                    }
                    playShutterSound();
                    String photoDesc = info.getParams().get("desc");
                    if (!TextUtils.isEmpty(photoDesc)) {
                        // The regex removes every single backslash, so a desc of {\"a\"} becomes
                        // {"a"}; the result is only logged.
                        photoDesc = photoDesc.replaceAll("\\\\", "");
                        Dbug.w(getTag(), "-PHOTO_CTRL- photoDesc = " + photoDesc);
                    }
                    break;
                case "OPEN_RT_STREAM":
                case "OPEN_PULL_RT_STREAM":
                    // Channel 2224 counts as the front camera for isFront below. The pull-stream
                    // topic switches to 2225, which takes the rear rates.
                    int channel = 2224;
                    if ("OPEN_PULL_RT_STREAM".equals(topic)) {
                        channel = 2225;
                        // For a pull stream, the per-session pull-stream preference is reset to
                        // false if it was set.
                        if (PreferenceUtils.getPreferences(mApplication).getBoolean(CameraUtil.getPullStreamKey(mApplication.getSessionToken()), false)) {
                            PreferenceUtils.putBoolean(mApplication, CameraUtil.getPullStreamKey(mApplication.getSessionToken()), false);
                        }
                    }
                    Dbug.i(getTag(), "Open result:" + info);
                    // The channel and preference work above still happens when params are missing;
                    // only the stream and player setup is skipped.
                    if (info.getParams() == null) return;
                    boolean isFront = channel == 2224;
                    String widthStr = info.getParams().get("w");
                    String heightStr = info.getParams().get("h");
                    String formatStr = info.getParams().get("format");
                    // Each value parses only when it is non-empty and digits-only. Otherwise width
                    // and height fall back to 0 and format to -1, so "1280" gives 1280, while ""
                    // or "-5" gives 0 because the minus sign fails isDigitsOnly.
                    int width = !TextUtils.isEmpty(widthStr) && TextUtils.isDigitsOnly(widthStr) ? Integer.parseInt(widthStr) : 0;
                    int height = !TextUtils.isEmpty(heightStr) && TextUtils.isDigitsOnly(heightStr) ? Integer.parseInt(heightStr) : 0;
                    int format = !TextUtils.isEmpty(formatStr) && TextUtils.isDigitsOnly(formatStr) ? Integer.parseInt(formatStr) : -1;
                    // A stream is built in net mode 1 when the device is in mode 1 or when none
                    // exists yet. createStream reuses an existing object and only creates a
                    // connection when it is not already receiving.
                    if (mApplication.getDeviceDesc().getNetMode() == 1
                            || stream == null) {
                        createStream(1, channel);
                    }
                    // The parsed size reaches the stream only when format is 0; with any other
                    // format, width and height are ignored.
                    if (format == 0) {
                        stream.setResolution(width, height);
                    }
                    // Frame and sample rates come from the front or rear settings, matching the
                    // channel chosen above.
                    if (isFront) {
                        stream.setFrameRate(mApplication.getDeviceSettingInfo().getFrontRate());
                        stream.setSampleRate(mApplication.getDeviceSettingInfo().getFrontSampleRate());
                    } else {
                        stream.setFrameRate(mApplication.getDeviceSettingInfo().getRearRate());
                        stream.setSampleRate(mApplication.getDeviceSettingInfo().getRearSampleRate());
                    }
                    initPlayer("tcp://127.0.0.1:6789");
                    break;
            }
        }
    };

    public static String getTag() {
        return TAG;
    }

    /**
     * 关闭实时流
     */
    public final void closeRealtimeStream() {
        // Order matters: the player is torn down first, then the device is asked to close only
        // while the stream still reports receiving, and last the local stream is unregistered,
        // closed and nulled so the next open builds a new one.
        Dbug.i(TAG, "close rts................");
        deinitPlayer();
        if (isStreamReceiving()) {
            // The camera type is read from the current settings when the close is sent.
            final int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            Dbug.i(TAG, "cameraType = " + cameraType);
            DeviceClientHolder.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // Any code other than 1 is only logged; the local stream below is closed
                    // either way.
                    if (code != 1) {
                        Dbug.e(getTag(), "Send failed!!!");
                        return;
                    }
                    Dbug.e(getTag(), "close=" + cameraType);
                }
            });
        } else {
            Dbug.i(TAG, "Not playing, isSwitchCamera=");
        }
        // The null check lets a second close, for example from another onPause, skip stream
        // cleanup.
        if (stream != null) {
            stream.unregisterPlayerListener(realTimeListener);
            stream.close();
            stream = null;
        }
    }

    /**
     * Stops playback, releases the view's player and background play, then ends native profiling
     * if initPlayer had begun it.
     */
    public final void deinitPlayer() {
        Dbug.w(TAG, "deinit Player");
        // The view field is null after the binding's unbind, so teardown is skipped then.
        if (mRTSPPlayer != null) {
            mRTSPPlayer.stopPlayback();
            mRTSPPlayer.release(true);
            mRTSPPlayer.stopBackgroundPlay();
        }
        if (playerPrepared) {
            IjkMediaPlayer.native_profileEnd();
        }
        playerPrepared = false;
    }

    /**
     * 是否正在播放
     *
     * @return 是否正在播放
     */
    public final boolean isStreamReceiving() {
        // Returns false when no stream exists, so callers need no separate null check.
        return stream != null && stream.isReceiving();
    }

    @Override
    public void initView() {
        DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
    }

    /**
     * 打开实时流
     */
    public final void openRealtimeStream() {
        // A receiving stream must be closed first, so a second open without an onPause in between
        // does nothing.
        if (isStreamReceiving()) {
            Dbug.e(TAG, "It is playing, please stop it first.");
            return;
        }
        final int openChannel = CameraUtil.getCodecType();
        final int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        int netMode = mApplication.getDeviceDesc().getNetMode();
        // In net mode 0 the stream is created up front on channel 2229 with the client's address.
        // In mode 1 creation waits for the device's OPEN notice.
        if (netMode == 0) {
            createStream(netMode, 2229);
        }
        Dbug.i(TAG, "open rts...........");
        // wh[0] and wh[1] are the width and height for the stored resolution level.
        int[] wh = CameraUtil.getResolution(CameraUtil.getResolutionLevel());
        // The request returns only a send code; the stream parameters arrive later as a notice to
        // notifyListener.
        DeviceClientHolder.getClient().tryToOpenRTStream(cameraType, openChannel, wh[0], wh[1], getFrameRate(cameraType), new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(getTag(), "Send failed!!!");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Unregistering before finish stops notices from reaching a closing screen; callers
        // receive RESULT_OK.
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        setResult(RESULT_OK);
        finish();
    }

    @OnClick({R.id.back_bt, R.id.back_bt_alt})
    public void onClickBack() {
        onBackPressed();
    }

    @OnClick(R.id.take_photo_bt)
    public void onClickTakePhoto() {
        // The dialog stays up until the device replies. The shutter sound comes separately, from
        // the PHOTO_CTRL notice.
        showProgressDialog();
        DeviceClientHolder.getClient().tryToTakePhoto(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // The dialog is dismissed before the code is checked, so it also closes when the
                // send fails.
                dismissProgressDialog();
                if (code != 1) {
                    Logger.log("tryToTakePhoto Send failed");
                    showToast(R.string.capture_failed);
                    return;
                }
                showToast(R.string.capture_success);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen destroyed without a back press hears no more notices either.
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        // The media player exists only if a shutter sound was ever played.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open still waiting from onResume is dropped; the next resume posts it again.
        handler.removeCallbacksAndMessages(null);
        closeRealtimeStream();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner stays visible until initPlayer hides it once the stream notice arrives.
        mSpinKit.setVisibility(View.VISIBLE);
        // The open runs 200 ms after resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openRealtimeStream();
            }
        }, 200);
    }

    @Override
    public void initData() {
        // Record state 1 shows a blinking dot that fades from full to zero alpha over 1000 ms and
        // restarts forever. Any other state stops the animation and hides the dot while keeping
        // its layout space.
        if (mApplication.getDeviceSettingInfo().getRecordState() == 1) {
            mRecordDot.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            mRecordDot.startAnimation(animation);
        } else {
            mRecordDot.clearAnimation();
            mRecordDot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attached to each new stream in createStream and detached in closeRealtimeStream. It only
     * logs errors and state changes; the video and audio frame callbacks are empty.
     */
    public OnRealTimeListener realTimeListener = new OnRealTimeListener() {
        @Override
        public void onError(int code, final String message) {
            Logger.log("code=" + code + ", message=" + message);
        }

        @Override
        public void onStateChanged(int state) {
            Logger.log("onStateChanged:state=" + state);
        }

        @Override
        public void onVideo(int width, int height, byte[] bytes, long frameNumber, long timestamp) {

        }

        @Override
        public void onAudio(int channel, int audiobit, byte[] bytes, long frameNumber, long timestamp) {

        }

    };

    public final void initPlayer(final String url) {
        // A missing view or empty URL returns early with playerPrepared still false, so
        // deinitPlayer will not end a profile that was never begun.
        if (mRTSPPlayer == null || TextUtils.isEmpty(url)) {
            Dbug.e(TAG, "init player failed");
            return;
        }
        Dbug.i(TAG, "Init Player. url=" + url);
        mSpinKit.setVisibility(View.GONE);
        Uri uri = Uri.parse(url);
        // Native libraries load once per process; profiling begins and playerPrepared is set so
        // that deinitPlayer later pairs it with profileEnd.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        playerPrepared = true;
        mRTSPPlayer.setRealtime(true);
        mRTSPPlayer.setVideoURI(uri);
        mRTSPPlayer.start();
    }

    public final void createStream(int netMode, int openChannel) {
        // Only net modes 0 and 1 are accepted; any other value logs and leaves the stream
        // unchanged.
        if (netMode != 0 && netMode != 1) {
            Dbug.e(TAG, "Create stream failed!!!");
            return;
        }
        // The listener is registered only when the object is first built, so reusing an existing
        // stream does not add it twice.
        if (stream == null) {
            stream = new RealtimeStream(netMode);
            stream.registerStreamListener(realTimeListener);
        }
        // Configuration happens only when the stream is not yet receiving, so a running stream
        // keeps its settings. Mode 0 connects to the client's address, while mode 1 needs only the
        // channel. Reads time out after 5000 ms.
        if (!stream.isReceiving()) {
            if (netMode == 0) {
                stream.create(openChannel, DeviceClientHolder.getClient().getAddress());
            } else {
                stream.create(openChannel);
            }
            stream.setSoTimeout(5000);
            stream.useDeviceTimestamp(true);
            stream.configure(6666, 1234);
        } else {
            Dbug.w(TAG, "stream not receiving");
        }
    }

    public final void playShutterSound() {
        //判断声音情况
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The sound plays only when the notification volume is above zero. MediaPlayer.create
        // returns null on failure, so creation is retried on the next shutter.
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.camera_click);
            }
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Camera type 2 takes the rear rate and every other type the front rate; without settings the
     * result is 30. For example, type 2 with a rear rate of 25 returns 25.
     */
    public final int getFrameRate(int cameraType) {
        DeviceSettingInfo info = mApplication.getDeviceSettingInfo();
        int frame = 30;
        if (info != null) {
            if (cameraType == 2) {
                frame = info.getRearRate();
            } else {
                frame = info.getFrontRate();
            }
        }
        return frame;
    }
}
