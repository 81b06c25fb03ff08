/*
 * Plays back a recorded video file from a connected camera, choosing one of two transports by the
 * app's page mode. In page mode 0 it asks DeviceCommandApi for the file's details and then opens a
 * playback session. The session id gates every later pause, resume and stop command; frames arrive
 * through the GKNetSDK stream callback, and the device is polled for progress each second. In any
 * other mode it sends ControlManager commands and connects a StreamPlayer a second later, whose
 * audio and video frames go into the MJpegView while a local once-per-second runnable counts the
 * played time. onStart and onStop resume and pause through the current mode's path, and onDestroy
 * ends the session or tears down the player.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.ControlManager;
import app.camera.DeviceCommandApi;

import butterknife.BindView;
import butterknife.OnClick;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.ui.view.MJpegView;
import com.gknetsdk.GKFileInfo;
import com.gknetsdk.GKFrameHead;
import com.gknetsdk.GKNetSDK;
import com.jieli.lib.stream.interfaces.OnBufferingListener;
import com.jieli.lib.stream.interfaces.OnConnectionListener;
import com.jieli.lib.stream.interfaces.OnPlayStateListener;
import com.jieli.lib.stream.interfaces.OnPlaybackListener;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.tools.StreamPlayer;
import com.qitianyong.selfclass.GKDevice;

import app.camera2.CameraUtil;
import app.camera2.NumberUtil;

import logging.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import annotation.ActivityLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 远程播放
 */
@ActivityLayout(contentViewId = R.layout.activity_back_player, toolbarTitle = R.string.app_name)
public class RemotePlayerActivity extends BaseActivity
        implements OnPlayStateListener, OnConnectionListener, OnBufferingListener, GKNetSDK.callback {

    public static final String TAG = RemotePlayerActivity.class.getSimpleName();

    /**
     * Makes the first progress reply from the device count as zero; it is cleared after that first
     * reply.
     */
    public boolean firstProgress = true;
    @BindView(R.id.back_surface)public MJpegView mSurfaceView;//播放界面
    @BindView(R.id.back_title_bar)public RelativeLayout mTitleBar;//标题栏
    @BindView(R.id.back_play_status)public LinearLayout mPlayStatus;//播放控制栏
    @BindView(R.id.back_play_time)public TextView mPlayTime;//已播放时长
    @BindView(R.id.back_total_time)public TextView mTotalTime;//总时长
    @BindView(R.id.back_seek_bar)public SeekBar mSeekBar;//进度条
    @BindView(R.id.back_play_pause)public CheckBox mPlayPause;//播放/暂停
    @BindView(R.id.back_cancel_btn)public ImageView mBackBtn;//返回按钮
    @BindView(R.id.back_name)public TextView mFileName;//播放文件名
    public StreamPlayer player;
    /**
     * Created while the activity is constructed, so it runs on the main thread and every runnable
     * posted here may touch views.
     */
    public Handler handler = new Handler();
    /**
     * Both are in seconds. totalTime starts from the intent's file duration and is replaced by the
     * device's reported total in page mode 0; currentTime comes from device polling in mode 0 or
     * is counted up by progressRunnable otherwise.
     */
    public int currentTime, totalTime;
    /**
     * True after a START or PLAY state until a PAUSE, STOP or COMPLETION state; onStateChanged
     * reads it on STOP to decide whether to request the file again.
     */
    public boolean playing;
    public DPFileInfo fileInfo;
    public Disposable progressSubscription,fileLoadSubscription;
    /**
     * Id of the page-mode-0 playback session; 0 means none is open, and pause, resume and release
     * then skip their device commands.
     */
    public long sessionId;

    @Override
    public void initView() {
        // The intent must carry a DPFileInfo under this key, since the next lines use it directly.
        fileInfo = (DPFileInfo) getIntent().getSerializableExtra("file_info");
        mFileName.setText(fileInfo.getName());
        totalTime = fileInfo.getDuration();
    }

    @Override
    public void initData() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound views may already be null after unbinding, and a tap is then ignored.
                if (mTitleBar == null || mPlayStatus == null) {
                    return;
                }
                // Both bars are toggled together, and showing them also starts the hide countdown.
                if (mTitleBar.getVisibility() == View.VISIBLE) {
                    mTitleBar.setVisibility(View.GONE);
                    mPlayStatus.setVisibility(View.GONE);
                } else {
                    mTitleBar.setVisibility(View.VISIBLE);
                    mPlayStatus.setVisibility(View.VISIBLE);
                    scheduleHideControls();//5秒后消失
                }
            }
        });
        loadFile();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * 控制条5秒自动消失倒数
     */
    public final void scheduleHideControls() {
        // Earlier posts are not cancelled, so bars that are shown again can hide in less than 5
        // seconds when an older post fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the title bar is checked because this file always shows and hides both bars
                // together.
                if (mTitleBar != null && mTitleBar.getVisibility() == View.VISIBLE) {
                    mTitleBar.setVisibility(View.GONE);
                    mPlayStatus.setVisibility(View.GONE);
                }
            }
        }, 5000);
    }

    /**
     * 连接设备输出流
     */
    public final void connectPlayer() {
        int port = 0;
        player = new StreamPlayer();
        int playbackMode = player.getPlaybackMode();
        // Modes 1 and 2 each use their own port; any other mode logs and returns before listeners
        // are set or a connection is tried, with player already assigned.
        switch (playbackMode) {
            case 1:
                port = 2223;
                break;
            case 2:
                port = 2226;
                break;
            default:
                Logger.error(TAG + ">>>playback mode not ready...");
                return;
        }
        // All four listeners are attached before connect, and destroyPlayer detaches three of them
        // again.
        player.setOnPlaybackListener(playbackListener);
        player.setOnPlayStateListener(this);
        player.setOnConnectionListener(this);
        player.setOnBufferListener(this);
        // The result is only logged; when the connection callback fires, onConnected goes on to
        // request the file.
        boolean rlt = player.connect(-1, CameraUtil.deviceAddress("192.168.1.1"), port);
        if (rlt) {
            Logger.info(TAG+">>>Connected success=");
        } else {
            Logger.error(TAG+">>>Connected failure=");
        }
    }

    /**
     * 销毁输出流
     */
    public final void destroyPlayer(){
        if (player != null) {
            {
                // This command is sent only when a player exists, before teardown; the command on
                // the method's last line goes out in every case.
                ControlManager.getInstance().sendCmd("1", "0046", "1");
                try {
                    Logger.debug(TAG+">>>destroyBackPlayer");
                    if (player != null) {
                        player.setOnConnectionListener(null);
                        player.setOnPlayStateListener(null);
                        player.setOnPlaybackListener(null);
                        // Runs the STOP branch by hand. It removes progressRunnable and unchecks
                        // play; playing is cleared first, so it sends no new start command.
                        playing = false;
                        onStateChanged(1);
                        //stop后主动disconnect
                        player.disconnect();
                        player.release();
                        player = null;
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                    Logger.debug(TAG+">>>destroyBackPlayer------Exception");
                }
            }
            player = null;
        }
        ControlManager.getInstance().sendCmd("1", "0032", "1");
    }

    /**
     * 暂停远程播放
     */
    public final void pausePlayback() {
        // Page mode 0 works on the device session; every other mode pauses the local StreamPlayer.
        if (DidiPaiKeApp.getInstance().getPageMode() == 0){
            if(sessionId != 0) {
                mPlayPause.setChecked(false);
                DeviceCommandApi.sendPlaybackCommand(sessionId, 8194, 0).subscribe();
            }
            // Cleared whether or not a session exists; resumePlayback registers this activity
            // again.
            GKDevice.getInstance().setCallBack(null);
        } else {
            // Returns quietly when no player exists yet or it was already destroyed; removing
            // progressRunnable stops the local seconds count.
            if(player == null) return;
            player.pause();
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * 恢复远程播放
     */
    public final void resumePlayback() {
        if (DidiPaiKeApp.getInstance().getPageMode() == 0){
            // Registered even when no session exists yet, so the callback is in place before
            // loadFile opens one.
            GKDevice.getInstance().setCallBack(this);
            if(sessionId != 0) {
                mPlayPause.setChecked(true);
                DeviceCommandApi.sendPlaybackCommand(sessionId, 8195, 0).subscribe();
            }
        } else {
            if(player == null) return;
            player.play();
            handler.post(progressRunnable);
        }
    }

    /**
     * 播放
     */
    @OnClick(R.id.back_play_pause)
    public void onClickPlay() {
        // The CheckBox has already toggled when this click runs, so checked means the user asked
        // to play.
        if (mPlayPause.isChecked()) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * 视频播放进度
     */
    public final void subscribeProgress() {
        // repeatWhen resubscribes to the progress query one second after each query completes, and
        // the takeUntil predicate never returns true. Polling therefore ends only when
        // releaseResources disposes progressSubscription.
        progressSubscription = DeviceCommandApi.queryPlaybackProgress(sessionId)
                .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Object> objectObservable) throws Exception {
                        System.out.println("repeatWhen");
                        //每秒请求一次设备播放进度
                        return objectObservable.delay(1, TimeUnit.SECONDS);
                    }
                })
                .takeUntil(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer integer) throws Exception {
                        //如果返回false,上面repeatWhen才会执行
                        return false;
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer progress) {
                        // Completion is checked against the value from the previous reply, so the
                        // activity finishes on the reply after currentTime reaches totalTime.
                        if (currentTime >= totalTime) {
                            showToast(R.string.play_complete);
                            finish();
                        } else {
                            if ( firstProgress ){//首次回调进度按0处理
                                firstProgress = false;
                                progress = 0;
                            }
                            // Scales the reply by 60/100 and rounds to whole seconds: a reply of
                            // 50 gives 30, shown as 0 minutes 30 seconds, and with totalTime 120
                            // the seek bar goes to 30*100/120 = 25.
                            currentTime = NumberUtil.roundToInt( progress * 60F / 100F );
					        mPlayTime.setText(String.format(getString(R.string.time_format), currentTime / 60, currentTime % 60));
					        mSeekBar.setProgress(currentTime * 100 / totalTime);
                        }
                    }
                });
    }

    /**
     * Each run shows currentTime, adds one second and posts itself again a second later. With
     * totalTime 3 it shows 0, 1, 2 and 3, and the fifth run, at currentTime 4, reports completion
     * and finishes.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTime <= totalTime) {
                mPlayTime.setText(String.format(getString(R.string.time_format), currentTime / 60, currentTime % 60));
                // A zero total leaves the seek bar at 0 instead of dividing by zero.
                mSeekBar.setProgress(totalTime > 0 ? currentTime * 100 / totalTime : 0);
                currentTime++;
            } else {
                showToast(R.string.play_complete);
                finish();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * 加载视频
     */
    public final void loadFile() {
        // The dialog is dismissed by the session reply, by the load error, or by the StreamPlayer
        // connection callbacks.
        showProgressDialog();//loading
        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
            //构建视频文件信息
            GKFileInfo file = new GKFileInfo();
            file.__type = fileInfo.getType();
            file.__name = fileInfo.getNameBytes();
            file.__thum_name = fileInfo.getThumbNameBytes();

            final List<GKFileInfo> fileInfos = new ArrayList<>();
            fileInfos.add(file);

            //加载视频文件
            fileLoadSubscription = DeviceCommandApi.queryFileInfos(fileInfos)
                    .concatMap(new Function<Integer, ObservableSource<Long>>() {

                        @Override
                        public ObservableSource<Long> apply(Integer integer) throws Exception {
                            // Converts the device's total time from milliseconds to whole seconds,
                            // so 125000 becomes 125 and shows as 2 minutes 5 seconds; playback of
                            // the same file then starts.
                            totalTime = fileInfos.get(0).__total_time / 1000;
                            Logger.info(getTag() + "》》》》视频 __total_time = %1s >> __size = %2s >> mVideoTotalTime = %3d",
                                    fileInfos.get(0).__total_time, fileInfos.get(0).__size, totalTime);
                            Logger.info(getTag() + "》》》》fileInfo: " + fileInfos.get(0));
                            mTotalTime.setText(String.format(getString(R.string.time_format), totalTime / 60, totalTime % 60));
                            //开始播放
                            return DeviceCommandApi.startPlayback(fileInfos.get(0));
                        }
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long sessionId) throws Exception {
                            // A session id of 0 is treated as nothing left to play, and the
                            // activity closes with the completion message.
                            if (sessionId == 0) {
                                showToast(R.string.play_complete);
                                finish();
                            } else {
                                dismissProgressDialog();//dismiss
                                scheduleHideControls();
                                // The counter is reset and the id is stored before
                                // subscribeProgress runs, because its query uses sessionId.
                                currentTime = 0;
                                mPlayPause.setChecked(true);
                                RemotePlayerActivity.this.sessionId = sessionId;
                                subscribeProgress();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // After a query or start failure the activity stays open with no
                            // session, so pause, resume and release send nothing.
                            dismissProgressDialog();
                            showToast(R.string.connect_failed);
                        }
                    });
        } else {
            // StreamPlayer path: this command is sent first, and the handler connects the player
            // one second later.
            ControlManager.getInstance().sendCmd("1", "0031", "1");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectPlayer();
                }
            }, 1000);
        }
    }

    /**
     * 断开连接
     */
    public final void releaseResources() {
        // The session is stopped once and its id zeroed, so later pause or resume calls skip the
        // device; disposing both subscriptions ends the progress polling.
        if (DidiPaiKeApp.getInstance().getPageMode() == 0){
            if(sessionId != 0) {
                DeviceCommandApi.sendPlaybackCommand(sessionId, 8193, 0).subscribe();
                sessionId = 0;
            }
            if (progressSubscription != null) {
                progressSubscription.dispose();
            }
            if (fileLoadSubscription != null) {
                fileLoadSubscription.dispose();
            }
        } else {
            destroyPlayer();
        }
    }

    /**
     * 开始播放
     */
    public final synchronized void onPlayStarted() {
        // Called from onConnected and from a STOP during play; synchronized, so these calls run
        // one at a time.
        if (fileInfo == null) {
            Logger.warn(TAG + ">>>The video not exist in selected position.");
            return;
        }
        // The play request carries the file's path, its time offset, a fixed "0" and the file's
        // index, which ParseHelper looks up by path.
        int videoIndex = ParseHelper.getInstance().getSelectVideoIndexInTxt(fileInfo.getPath());
        scheduleHideControls();
        ControlManager.getInstance().sendCmd("1", "0043",
                fileInfo.getPath(), "" + fileInfo.getTimeOffset(), "0", "" + videoIndex);
    }

    //      InputStream流链接成功
    @Override
    public void onConnected() {
        dismissProgressDialog();
        // One device command is sent before the file is requested through onPlayStarted.
        ControlManager.getInstance().sendCmd("1", "0058", "0");
        onPlayStarted();
    }

    //      InputStream流断开
    @Override
    public void onDisconnected() {
        // Only clears the loading dialog and logs; the player is not released here.
        dismissProgressDialog();
        Logger.warn(TAG + ">>>onDisconnected........");
    }

    //      InputStream播放异常
    @Override
    public void onError() {
        dismissProgressDialog();
        Logger.warn(TAG + ">>>onError........");
    }

    //      InputStream缓冲状态改变
    @Override
    public void onBuffering(boolean start) {
        // Audio is paused while buffering and resumed when buffering ends; the check skips this
        // when the view is already unbound.
        if (mSurfaceView != null) {
            mSurfaceView.setAudioPaused(start);
        }
    }

    @Override
    public void onPlayFail(String s) {
        Logger.warn(TAG + ">>>onPlayFail........s = " + s);
    }

    //      onStateChanged for input stream
    @Override
    public void onStateChanged(int state) {
        // States are handled as the log text names them: 0 START, 2 PLAY, 3 PAUSE, 1 STOP and 4
        // COMPLETION; any other value is ignored.
        switch (state) {
            case 0:
                Logger.debug(TAG + ">>>>onStateChanged state=START");
                player.play();
                // Removing before posting keeps a single ticking chain, because two chains would
                // count two seconds per real second.
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
                playing = true;
                mPlayPause.setChecked(true);
                // START also refreshes the total time label from totalTime.
                mTotalTime.setText(String.format(getString(R.string.time_format), totalTime / 60, totalTime % 60));
                break;

            case 2:
                Logger.debug(TAG + ">>>>onStateChanged state=PLAY");
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
                playing = true;
                mPlayPause.setChecked(true);
                break;

            case 3:
                Logger.debug(TAG + ">>>>onStateChanged state=PAUSE");
                handler.removeCallbacks(progressRunnable);
                playing = false;
                mPlayPause.setChecked(false);
                break;

            case 1:
                Logger.debug(TAG + ">>>>onStateChanged state=STOP");
                handler.removeCallbacks(progressRunnable);
                mPlayPause.setChecked(false);
                // A STOP that arrives during play requests the file again through onPlayStarted.
                if (playing) {
                    onPlayStarted();
                }
                playing = false;
                break;

            case 4:
                Logger.debug(TAG + ">>>>onStateChanged state=COMPLETION");
                handler.removeCallbacks(progressRunnable);
                mPlayPause.setChecked(false);
                // COMPLETION disconnects the stream but keeps the player object, which
                // destroyPlayer still releases later.
                if (player != null) {
                    player.disconnect();
                }
                playing = false;
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes through the current mode's path; in the StreamPlayer path this returns early
        // until a player exists.
        resumePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // In page mode 0 this also sends the pause command to an open session.
        pausePlayback();
    }


    //      OutputStream输出音视频数据时
    public OnPlaybackListener playbackListener = new OnPlaybackListener() {

        @Override
        public void onAudio(byte[] data, boolean isDownload) {
            // The flag is StreamPlayer's isDownload, true while a file plays: every audio frame of
            // a playback reaches the view.
            if (isDownload) {
                mSurfaceView.enqueueAudio(data);
            }
        }

        // File and thumbnail events are ignored during playback.
        @Override
        public void onPlayFile(String s) { }

        @Override
        public void onThumbnail(byte[] bytes, long timeMs, boolean isEnd) { }

        @Override
        public void onVideo(byte[] data, boolean isDownload) {
            // The same flag: every video frame of a playback is queued.
            if (isDownload) {
                mSurfaceView.enqueueFrame(data, true);
            }
        }
    };

    @Override
    public void stream_callback(int type, byte[] data, GKFrameHead head) {
        // Every frame is logged. Header type 2 goes to the audio queue, and every other type is
        // fed whole to the video decoder.
        Logger.info(TAG+">>>>>>>>>>>stream_callback.....type = "+head.__type);
        if (head.__type != 2)
            mSurfaceView.feedDecoder(data, 0, data.length);
        else
            mSurfaceView.enqueueAudio(data);
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        // A player connection still waiting on the handler is dropped with the other posts.
        handler.removeCallbacksAndMessages(null);
        // Ends the session or destroys the player, depending on the current page mode.
        releaseResources();
        super.onDestroy();
    }
}
