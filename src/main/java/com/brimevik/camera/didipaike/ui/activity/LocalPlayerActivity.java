/*
 * Plays one recorded video in an IjkVideoView, with a title bar, a seek bar and elapsed and total
 * time labels; the video is passed in the intent as a DPFileInfo. Depending on the app page mode
 * and the file type, it plays a path directly, streams the file over HTTP from the gateway, or
 * asks the device client to start playback. In that last case a TIME_AXIS_PLAY notification
 * creates the PlaybackStream, and the stream's prepare state starts a local LiveStreamer on port
 * 5678, which the video view then reads over TCP. A PlaybackHandler redraws the progress every 500
 * ms after preparation, and the completion and error callbacks close the screen after a toast.
 * Pause, resume and the play button act on both the device stream and the view when a stream
 * exists, and onDestroy releases the stream, player, notify listener and local server.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import annotation.ActivityLayout;
import app.camera.CameraCommand;
import app.camera.DeviceClientHolder;
import app.camera.PlaybackStreamManager;
import logging.Logger;
import task.LiveStreamer;
import app.camera2.ToastUtil;

import butterknife.BindView;
import butterknife.OnClick;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.DeviceSettingInfo;
import com.ijkplayer.media.IjkVideoView;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.player.OnPlaybackListener;
import com.jieli.lib.dv.control.player.OnProgressListener;
import com.jieli.lib.dv.control.player.PlaybackStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.stream.util.Dbug;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 本地回看播放页面
 */
@ActivityLayout(contentViewId = R.layout.activity_player)
public class LocalPlayerActivity extends BaseActivity {

    public static final String TAG = LocalPlayerActivity.class.getSimpleName();

    /**
     * These view fields are filled by LocalPlayerActivity_ViewBinding and set to null by its
     * unbind.
     */
    @BindView(R.id.video_view)
    public IjkVideoView mVideoView;
    @BindView(R.id.title_bar)
    public RelativeLayout mTitleBar;
    @BindView(R.id.layout_play_status)
    public LinearLayout mPlayStatus;
    @BindView(R.id.tv_play_time)
    public TextView mPlayTime;
    @BindView(R.id.tv_total_time)
    public TextView mTotalTime;
    @BindView(R.id.sb_progress)
    public SeekBar mSeekBar;
    @BindView(R.id.file_name)
    public TextView mFileName;

    /**
     * Null until the first TIME_AXIS_PLAY notification, so each use checks it for null; it is
     * obtained from PlaybackStreamManager and released through it in onDestroy.
     */
    public PlaybackStream playbackStream;
    /**
     * Drives the progress refresh loop with message 0; it holds this activity only weakly.
     */
    public PlaybackHandler handler = new PlaybackHandler(this);
    /**
     * Local server on port 5678 that passes the device stream to the video view; created in
     * initPlayer and released in onDestroy.
     */
    public LiveStreamer playbackServer;
    /**
     * Set when native profiling begins in initPlayer, so releasePlayer ends profiling only if it
     * was begun.
     */
    public boolean profileStarted;
    public DPFileInfo fileInfo;

    /**
     * Receives device notifications after initData registers it in page mode 3; a notification
     * with a nonzero error type is logged and ignored.
     */
    public OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo info) {
            if (info.getErrorType() != 0) {
                Dbug.e(TAG, Code.getCodeDescription(info.getErrorType()));
                return;
            }
            switch (info.getTopic()) {
                // The stream and its two listeners are set up only once, but each notification of
                // this topic creates and configures the channel again against the client's current
                // address.
                case "TIME_AXIS_PLAY":
                    //打开播放
                    if (playbackStream == null) {
                        playbackStream = PlaybackStreamManager.getInstance();
                        playbackStream.registerPlayerListener(playbackListener);
                        playbackStream.setOnProgressListener(progressListener);
                    }
                    Dbug.i(TAG, "playback data " + info);
                    playbackStream.create(2223, DeviceClientHolder.getClient().getAddress());//创建视频播放的流通道
                    playbackStream.configure(6666, 1234);
                    break;
            }
        }
    };

    /**
     * Reads the file from the intent extra file_info and picks how to play it; the extra must be
     * present, because its path is read at once.
     */
    @Override
    public void initData() {
        fileInfo = (DPFileInfo) getIntent().getSerializableExtra("file_info");
        Logger.info("LocalPlayerActivity videoInfo >>>>>>>>>   FilePath = " + fileInfo.getPath());
        mFileName.setText(fileInfo.getName());
        mVideoView.setAspectRatio(3);
        if (app.getPageMode() == 2) {
            if (fileInfo.getType() > 1) {
                mVideoView.setVideoPath(fileInfo.getPath());
                mVideoView.start();
            } else {
                //split一下文件名字获取真实名字
                String[] s = fileInfo.getName().split("/");
                String fileName = s[s.length - 1]; // 真实文件名字
                mFileName.setText(fileName);

                String playBackUrl = "http://" + CameraCommand.getGatewayIp() + fileInfo.getName();// http回看的地址
                Logger.info("LocalPlayerActivity videoInfo >>>>>>>>>   playBackUrl = " + playBackUrl);
                mVideoView.setVideoPath(playBackUrl);
            }
        } else if (app.getPageMode() == 3) {
            if (fileInfo.getType() == 1 || fileInfo.getType() == 2) {
                DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
                DeviceClientHolder.getClient().tryToStartPlayback(fileInfo.getPath(), 0, new SendResponse() {
                    @Override
                    public void onResponse(Integer errorCode) {
                        // Only an error code of 1 counts as sent; any other code is logged and
                        // nothing else happens.
                        if (errorCode != 1) {
                            Dbug.e("local", "Send failed");
                        }
                    }
                });
            } else {
                mVideoView.setVideoPath(fileInfo.getPath());
                mVideoView.start();
            }
        } else {
            mVideoView.setVideoPath(fileInfo.getPath());
            mVideoView.start();
        }
    }

    /**
     * Shows the progress dialog until the player is prepared, and wires the player and seek bar
     * callbacks.
     */
    @Override
    public void initView() {
        showProgressDialog();
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                dismissProgressDialog();
                Logger.debug("LocalPlayerActivity onPrepared >>>>>>>>>   duration = " + mVideoView.getDuration());
                // The view's duration is in milliseconds: the seek bar max takes it as it is, and
                // the label splits the whole seconds, so 125000 ms becomes 125 s and is passed as
                // 2 and 5 to time_format.
                int duration = mVideoView.getDuration();
                // A zero duration leaves the seek bar and total time untouched and never starts
                // the refresh loop.
                if (duration != 0) {
                    mSeekBar.setMax(duration);
                    duration /= 1000;
                    mTotalTime.setText(String.format(getString(R.string.time_format), (duration / 60), (duration % 60)));
                    // Removing any pending message 0 first keeps a single refresh loop running if
                    // onPrepared fires more than once.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
                // Hides the controls five seconds after preparation, unless the user has already
                // hidden them.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mTitleBar != null && mTitleBar.getVisibility() == View.VISIBLE) {
                            mTitleBar.setVisibility(View.GONE);
                            mPlayStatus.setVisibility(View.GONE);
                        }
                    }
                }, 5000);
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // The view rewinds, but the seek bar and play time are set to the full duration
                // before the refresh loop is stopped, so the screen shows the end while the toast
                // appears and the activity finishes 500 ms later.
                mVideoView.seekTo(0);
                mSeekBar.setProgress(mVideoView.getDuration());
                int duration = mVideoView.getDuration();
                duration /= 1000;
                mPlayTime.setText(String.format(getString(R.string.time_format), (duration / 60), (duration % 60)));

                handler.removeMessages(0);

                showToast(R.string.play_complete);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        });
        // Errors end the screen the same way as completion, after 500 ms; returning false reports
        // the error as not handled by this listener.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                showToast(R.string.play_complete);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
                return false;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeking is skipped in the HTTP gateway case of page mode 2; otherwise the seek bar
            // progress is passed to the view's seekTo as it is.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (app.getPageMode() == 2 && fileInfo.getType() <= 1) {
                    return;
                }
                mVideoView.seekTo(seekBar.getProgress());
            }
        });
    }

    @OnClick({R.id.ic_back})
    public void onClickBackBtn() {
        finish();
    }

    /**
     * Tapping the cover shows or hides the title bar and the status bar together.
     */
    @OnClick({R.id.player_cover})
    public void onClickPlayer() {
        if (mTitleBar != null && mPlayStatus != null) {
            if (mTitleBar.getVisibility() == View.VISIBLE) {
                mTitleBar.setVisibility(View.GONE);
                mPlayStatus.setVisibility(View.GONE);
            } else {
                mTitleBar.setVisibility(View.VISIBLE);
                mPlayStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In page mode 3 the device stream and the view are paused or resumed together according to
     * the stream's state; if there is no stream, or it is neither receiving nor pausing, nothing
     * happens. Other modes toggle the view alone.
     */
    @OnClick({R.id.img_play_status})
    public void onClickPlay() {
        if (mVideoView == null) return;
        if (app.getPageMode() == 3) {
            if (playbackStream != null) {
                if (playbackStream.isStreamReceiving()) {
                    mVideoView.pause();
                    playbackStream.pauseStream();
                } else if (playbackStream.isStreamPausing()) {
                    playbackStream.playStream();
                    mVideoView.start();
                }
            }
        } else {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            } else {
                mVideoView.start();
            }
        }
    }

    /**
     * The player listener is unregistered before the stream is closed and the shared instance
     * released; removing message 0 stops the refresh loop before the activity goes away.
     */
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        if (playbackStream != null) {
            playbackStream.unregisterPlayerListener(playbackListener);
            playbackStream.close();
            PlaybackStreamManager.release();
        }
        releasePlayer();
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        if (playbackServer != null) {
            playbackServer.release();
            playbackServer = null;
        }
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * A receiving device stream is paused along with the view, so both the data and the rendering
     * stop; otherwise only a playing view is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playbackStream != null && playbackStream.isStreamReceiving()) {
            mVideoView.pause();
            playbackStream.pauseStream();
        } else {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    /**
     * Mirrors onPause: a pausing stream is resumed along with the view; otherwise a view that is
     * not playing is started.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (playbackStream != null && playbackStream.isStreamPausing()) {
            playbackStream.playStream();
            mVideoView.start();
        } else {
            if (mVideoView != null && !mVideoView.isPlaying()) {
                mVideoView.start();
            }
        }
    }

    /**
     * Progress from the device stream in page mode 3; its values are formatted as whole seconds,
     * with no division by 1000.
     */
    public final OnProgressListener progressListener = new OnProgressListener() {

        @Override
        public void onStart() {
            // Sets the seek bar range from the stream's media info; for example, a duration of 95
            // is split into 1 and 35 for time_format.
            MediaInfo mediaInfo = playbackStream.getCurrentMediaInfo();
            Dbug.w(TAG, "onStart: mediaInfo=" + mediaInfo);
            final int duration = mediaInfo.getDuration();
            Logger.info("LocalPlayerActivity videoInfo >>>>>>>>>   playTime = " + duration);
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTotalTime.setText(String.format(getString(R.string.time_format), duration / 60, duration % 60));
                }
            });
        }

        @Override
        public void onProgress(final int progress) {
            // Updates only after onStart has set a positive max; before that the bar is held at 0.
            if (mSeekBar != null) {
                if (mSeekBar.getMax() > 0) {
                    Dbug.e(TAG, "===onProgress:" + progress + ", max=" + mSeekBar.getMax());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.setProgress(progress);
                            mPlayTime.setText(String.format(getString(R.string.time_format), progress / 60, progress % 60));
                        }
                    });
                } else {
                    mSeekBar.setProgress(0);
                }
            }
        }

        @Override
        public void onFinish() {
            Dbug.w(TAG, "===onFinish");
        }
    };

    /**
     * Starts the local LiveStreamer with the camera format and, when media info is known, with its
     * frame and sample rates, then points the video view at addr; playbackStream must already be
     * set, and it is, because this runs from state 1 of playbackListener.
     */
    public final void initPlayer(String addr) {
        if (mVideoView == null || TextUtils.isEmpty(addr)) {
            Dbug.e(TAG, "init player fail");
            return;
        }
        playbackServer = new LiveStreamer(5678, getCameraFormat());
        MediaInfo mediaInfo = playbackStream.getCurrentMediaInfo();
        if (mediaInfo != null) {
            playbackServer.setFrameRate(mediaInfo.getFrameRate());
            playbackServer.setSampleRate(mediaInfo.getSampleRate());
        }
        playbackServer.start();
        Uri uri = Uri.parse(addr);
        // The native libraries are loaded before profiling begins, and profileStarted records the
        // start for releasePlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        profileStarted = true;
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    /**
     * Defaults to 1 when there are no device settings; a camera type of 1 selects the front
     * format, and any other type selects the rear format.
     */
    public final int getCameraFormat() {
        DeviceSettingInfo info = app.getDeviceSettingInfo();
        int format = 1;
        if (info != null) {
            format = 1 == info.getCameraType()
                    ? info.getFrontFormat() : info.getRearFormat();
        }
        return format;
    }

    /**
     * Stops and releases the view, ends native profiling only if initPlayer began it, and clears
     * the flag so a second call does not end it again.
     */
    public final void releasePlayer() {
        mVideoView.stopPlayback();
        mVideoView.release(true);
        if (profileStarted) {
            IjkMediaPlayer.native_profileEnd();
        }
        profileStarted = false;
    }

    /**
     * Callbacks from the device playback stream; the toasts in onError are posted with
     * runOnUiThread.
     */
    public final OnPlaybackListener playbackListener = new OnPlaybackListener() {

        @Override
        public void onError(final int code, final String errMsg) {
            // A code of 0 shows the generic operate_failed text; any other code shows the stream's
            // own message.
            if (code == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(getString(R.string.operate_failed));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(errMsg);
                    }
                });
            }
        }

        @Override
        public void onStateChanged(int state) {
            // State 1 (prepare) starts the local server and points the player at the same port
            // 5678; state 5 (finish) leaves at once and state 6 (end of file) after 500 ms; states
            // 2 and 4 only log.
            switch (state) {
                case 1:
                    Dbug.i(TAG, "prepare-------");
                    initPlayer("tcp://127.0.0.1:5678");
                    break;
                case 2:
                    Dbug.i(TAG, "playing-------");
                    break;
                case 4:
                    Dbug.i(TAG, "pause-------");
                    break;
                case 5:
                    Dbug.i(TAG, "finish-------");
                    ToastUtil.show(getString(R.string.play_complete));
                    onBackPressed();
                    break;
                case 6:
                    Dbug.i(TAG, "end of file-------");
                    ToastUtil.show(getString(R.string.play_complete));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    }, 500);
                    break;
            }
        }

        @Override
        public void onAudio(int length, int encoder, byte[] frame, long dts, long pts) {
        }

        @Override
        public void onVideo(int length, int frameType, byte[] frame
                , long timeMillisecond, long timeSecond) {
        }

        @Override
        public void onUpdate(MediaInfo mediaInfo) {
        }
    };

    /**
     * Static and holding a WeakReference, so a queued message does not keep a destroyed activity
     * alive; messages that arrive after the activity is collected are dropped.
     */
    public static class PlaybackHandler extends Handler {
        public final WeakReference<LocalPlayerActivity> activityRef;

        public PlaybackHandler(LocalPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocalPlayerActivity activity = activityRef.get();
            if (activity == null)
                return;
            // Message 0 copies the view position in milliseconds to the seek bar and shows it as
            // whole seconds: 61500 ms becomes 61 s, passed as 1 and 1, and the message then
            // reschedules itself in 500 ms until it is removed.
            switch (msg.what) {
                case 0:
                    // A null view means the bindings were cleared, and the loop ends because it is
                    // not rescheduled.
                    if (activity.mVideoView == null)
                        return;
                    activity.mSeekBar.setProgress(activity.mVideoView.getCurrentPosition());
                    int playTime = activity.mVideoView.getCurrentPosition() / 1000;
                    Dbug.i(TAG, "PROGRESS_CHANGED===playTime:" + playTime);
                    activity.mPlayTime.setText(String.format(activity.getString(R.string.time_format), (playTime / 60), (playTime % 60)));
                    sendEmptyMessageDelayed(0, 500);
                    break;
                default:
                    break;
            }
        }
    }
}
