/*
 * Wraps the native "avplayer_tcp" player, which is loaded once per class. Most public methods
 * check playerCreated and then forward to a native call. The public on* methods receive media,
 * buffer, timestamp and state events and relay them to listeners, some of them through a static
 * CallbackHandler that all instances share. Command replies arrive as StateInfo on the main thread
 * through EventBus and set isDownload, timestamp sync and start/stop state, which later decide how
 * frames are paced and how progress is counted. release() is needed to unregister from EventBus
 * and destroy the native player.
 */
package com.jieli.lib.stream.tools;

import android.os.Handler;
import android.os.SystemClock;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.interfaces.OnBufferingListener;
import com.jieli.lib.stream.interfaces.OnConnectionListener;
import com.jieli.lib.stream.interfaces.OnDownloadListener;
import com.jieli.lib.stream.interfaces.OnPlayStateListener;
import com.jieli.lib.stream.interfaces.OnPlaybackListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频流控制器<br>
 */
public class StreamPlayer implements ICommon {

    public static String TAG = StreamPlayer.class.getSimpleName();
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first loads this class. Posted runnables run on that thread, and posts from every
     * instance share it.
     */
    public static CallbackHandler handler;

    public OnPlaybackListener playbackListener;
    public boolean playerCreated = false;
    public OnPlayStateListener playStateListener;
    public OnConnectionListener connectionListener;
    public OnDownloadListener downloadListener;
    /**
     * Counts timestamp events while isDownload is false. It is reset to 0 only when a start reply
     * carries "1" as its fifth parameter.
     */
    public volatile float receivedCount = 0;
    public volatile boolean isDownload = false;
    public volatile boolean completionNotified = false;
    public OnBufferingListener bufferingListener;
    /**
     * Last value of lastSequence minus the incoming video sequence, used to choose the pacing
     * sleep.
     */
    public long sequenceDelta = 0;
    /**
     * Base pacing delay in milliseconds; the sleeps add 3 or 4 to it.
     */
    public final long defaultDelay = 45;
    /**
     * Set by audio packets and reset to 0 on a start reply; video pacing compares against it.
     */
    public volatile long lastSequence = 0;
    /**
     * Set by commands "0058" and "0072". While it is true and isDownload is true, frame timestamps
     * move currentPosition.
     */
    public volatile boolean timeSyncEnabled = false;

    /**
     * Holds the received timestamp multiplied by 1000; for example, timeStamp 12 is stored as
     * 12000.
     */
    public final AtomicLong currentPosition = new AtomicLong();

    static {
        NativeLoader.loadLibrary("avplayer_tcp");
        handler = new CallbackHandler();
    }

    /**
     * Registers with EventBus only when native creation succeeds, and release() unregisters under
     * the same condition. If playerNew throws, playerCreated stays false and the forwarding
     * methods return false or do nothing.
     */
    public StreamPlayer() {
        try {
            playerCreated = playerNew();
            if (playerCreated) {
                EventBus.getDefault().register(this);
                Dbug.i(TAG, "Create AVPlayerTCP success.");
            } else {
                Dbug.e(TAG, "Create AVPlayerTCP fail.");
            }
        } catch (AVPlayerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭拍照线程
     */
    public void closeThumbnailClient() {
        if (playerCreated) {
            thumbnailClientRequestClose();
        }
    }

    /**
     * 连接服务器
     *
     * @param index code
     * @param ip    ip
     * @param port  port
     * @return boolean
     */
    public boolean connect(int index, String ip, int port) {
        if (!playerCreated) return false;
        return playerConnect(index, ip, port);
    }

    /**
     * 创建拍照线程
     *
     * @param ip   ip
     * @param port port
     * @return boolean
     */
    public boolean createThumbnailClient(String ip, int port) {
        if (!playerCreated) return false;
        return thumbnailClientRequestConnect(ip, port);
    }

    /**
     * 断开与服务器连接
     *
     * @return boolean
     */
    public boolean disconnect() {
        if (!playerCreated) return false;
        return playerDisconnect();
    }

    /**
     * 获取当前播放的ms
     *
     * @return long
     */
    public long getCurrentPosition() {
        return currentPosition.get();
    }

    /**
     * 获取播放模式
     *
     * @return int
     */
    public int getPlaybackMode() {
        return CommandHub.getInstance().getPlaybackMode();
    }

    /**
     * 是否暂停
     *
     * @return boolean
     */
    public boolean isPaused() {
        if (!playerCreated) return false;
        return playerIsPaused();
    }

    /**
     * 是否播放中
     *
     * @return boolean
     */
    public boolean isPlaying() {
        if (!playerCreated) return false;
        return playerIsPlaying();
    }

    /**
     * 收到音频数据
     *
     * @param bytes     数据
     * @param sequence  序号
     * @param timeStamp 时间戳
     */
    public void onAudioReceive(byte[] bytes, int sequence, long timeStamp) {
        currentPosition.set(timeStamp * 1000);
        lastSequence = sequence;
        if (playbackListener != null) {
            playbackListener.onAudio(bytes, isDownload);
        }
    }

    public void onBufferChanged(boolean isReady, float percent) {
        // The listener gets true while the buffer is not ready; percent is not passed on.
        if (bufferingListener != null) bufferingListener.onBuffering(!isReady);
    }

    /**
     * 收到命令回调
     *
     * @param stateInfo stateInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StateInfo stateInfo) {
        if (stateInfo == null || stateInfo.getParam().length <= 0) {
            Dbug.i(TAG, "stateInfo error.");
            return;
        }
        String param1 = stateInfo.getParam()[0];
        String cmdResult = stateInfo.getCmdNumber();
        Dbug.d(TAG, "cmdResult==" + cmdResult + ", param1=" + param1);
        int cmdID;
        // Maps reply numbers to internal IDs, and unknown numbers become -1 and are ignored. For
        // example, "0069" gives 1, which reports STOP.
        switch (cmdResult) {
            case "0043":
                cmdID = 2;
                break;
            case "0046":
                cmdID = 0;
                break;
            case "0058":
                cmdID = 4;
                break;
            case "0066":
                cmdID = 3;
                break;
            case "0069":
                cmdID = 1;
                break;
            case "0072":
                cmdID = 5;
                break;
            default:
                cmdID = -1;
        }
        switch (cmdID) {
            case 0:
            case 1: //停止播放
                onPlayerStateChanged(PlayState.STOP);
                break;
            case 2:
            case 3: //开始播放
                // A fifth parameter of "0" reports START with isDownload true. "1" sets isDownload
                // to false and resets the counters without any state callback. Anything else, or
                // fewer than five parameters, leaves isDownload true and reports nothing.
                currentPosition.set(0);
                lastSequence = 0;
                isDownload = true;
                if (stateInfo.getParam().length >= 5 && "0".equals(stateInfo.getParam()[4])) {
                    onPlayerStateChanged(PlayState.START);
                } else if (stateInfo.getParam().length >= 5 && "1".equals(stateInfo.getParam()[4])) {
                    isDownload = false;
                    completionNotified = false;
                    receivedCount = 0;
                }
                break;
            case 4:
            case 5:
                //状态发生变化
                if (stateInfo.getParam().length >= 2) {
                    // Every value other than "0", including an empty string, turns sync on.
                    if ("0".equals(stateInfo.getParam()[1])) {
                        timeSyncEnabled = false;
                    } else {
                        timeSyncEnabled = true;
                    }
                }
                break;
            default:
        }
    }

    /***
     * 文件名回调
     * @param fileName 文件名
     */
    public void onPlayFile(String fileName) {
        Dbug.w(TAG, "onPlayFile fileName=" + fileName);
        if (playbackListener != null) playbackListener.onPlayFile(fileName);
    }

    /**
     * 播放器状态改变处理函数
     *
     * @param state state
     */
    public synchronized void onPlayerStateChanged(int state) {
        // currentState is static and is stored even for unknown states, which then return before
        // any callback. The posted runnable reads currentState when it runs, so it reports
        // whatever state is current at that moment.
        currentState = state;
        switch (state) {
            case PlayState.PLAY:
                Dbug.i(TAG, "PLAY==");
                break;
            case PlayState.COMPLETION:
                Dbug.i(TAG, "COMPLETION==");
                break;
            case PlayState.PAUSE:
                Dbug.i(TAG, "PAUSE==");
                break;
            case PlayState.STOP:
                Dbug.i(TAG, "STOP==");
                break;
            case PlayState.START:
                Dbug.i(TAG, "START= ");
                break;
            default:
                return;
        }

        if (playStateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playStateListener != null) {
                        playStateListener.onStateChanged(currentState);
                    }
                }
            });
        } else {
            Dbug.i(TAG, "mOnPlayStateListener=" + playStateListener + ", mCurrentState=" + currentState);
        }
    }

    /**
     * sdk连接状态回调
     *
     * @param state state
     */
    public void onStateChanged(int state) {
        // Receives native status codes; the comment beside each case gives its name.
        switch (state) {
            case 4: { // PLAYER_STATUS_PLAYING
                Dbug.i(TAG, "status PLAYER_STATUS_PLAYING");
            }
            break;
            case 3: { // PLAYER_STATUS_PAUSE
                Dbug.i(TAG, "status PLAYER_STATUS_PAUSE");
            }
            break;
            case 0: { // PLAYER_STATUS_STOP
                Dbug.i(TAG, "status PLAYER_STATUS_STOP sendCommand=");
                CommandHub commandHub = CommandHub.getInstance();
                // A stop sends the stop command for the current playback mode: "0046" for mode 1,
                // "0069" for mode 2. Their replies map to STOP in onEvent. Any other mode returns
                // early, so the position is not reset and onDisconnected is not called.
                switch (commandHub.getPlaybackMode()) {
                    case 1:
                        commandHub.sendCommand("1", "0046", "1");
                        break;
                    case 2:
                        commandHub.sendCommand("1", "0069", "1");
                        break;
                    default:
                        Dbug.e(TAG, "playback is not ready.");
                        return;

                }
                currentPosition.set(0);
                if (connectionListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the runnable because release() may clear the
                            // listener before it runs.
                            if (connectionListener != null) connectionListener.onDisconnected();
                        }
                    });
                }
            }
            break;
            case 2: { // PLAYER_STATUS_PREPARED
                Dbug.i(TAG, "status PLAYER_STATUS_PREPARED");
                if (connectionListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) connectionListener.onConnected();
                        }
                    });
                }
            }
            break;
            case 5: { // PLAYER_STATUS_ERROR
                if (connectionListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) connectionListener.onError();
                        }
                    });
                }
            }
            break;
            default:
        }
    }

    /**
     * 接收到数据结束
     */
    public void onStreamEnd() {
        Dbug.w(TAG, "onStreamEnd isDownload=" + isDownload);
        // With isDownload true the end is reported as a COMPLETION state; otherwise it goes to the
        // download listener.
        if (isDownload) {
            onPlayerStateChanged(PlayState.COMPLETION);
        } else {
            if (downloadListener != null) downloadListener.onCompletion();
        }
    }

    public void onThumbnailReceive(byte[] bytes, long timeStamp, boolean isEnd) {
        if (playbackListener != null)
            playbackListener.onThumbnail(bytes, timeStamp * 1000, isEnd);
    }

    /**
     * 转成时间戳，单位毫秒
     *
     * @param currentFrameTime 当前帧时间戳
     */
    public void onTimeStampReceive(long currentFrameTime) {
        if (timeSyncEnabled && isDownload) {
            currentPosition.set(currentFrameTime * 1000);
        }
        // Progress is receivedCount divided by the total, rounded to two decimals. With total 200,
        // 150 events give 0.75, which goes to onProgress. 200 events give 1.0, which is still
        // reported as progress, and completion is not sent yet. 202 events give 1.01, which sends
        // onCompletion once, guarded by completionNotified.
        if (!isDownload) {
            receivedCount++;
            long total = VideoManager.getInstance().getTotalTime();
            if (total > 0) {
                float progress = roundTwoDecimals(receivedCount / total);
                if (Float.compare(progress, 1) <= 0 && downloadListener != null)
                    downloadListener.onProgress(progress);
                if (Float.compare(progress, 1) == 1 && !completionNotified) {
                    completionNotified = true;
                    if (downloadListener != null) downloadListener.onCompletion();
                }
            } else {
                Dbug.e(TAG, "total error=" + total);
            }
        }
    }

    /**
     * 收到视频数据
     *
     * @param streamID  数据类型
     * @param bytes     数据
     * @param sequence  序号
     * @param timeStamp 时间戳
     */
    public void onVideoReceive(final int streamID, byte[] bytes, int sequence, final long timeStamp) {
        Dbug.i(TAG, "onVideoReceive data=" + bytes.length + ", sequence=" + sequence + ", timeStamp=" + timeStamp + ", type=" + streamID);
        // Sleeping here delays onVideo and blocks the calling thread. streamID 6 waits 1 s and
        // then sets the position. Other streams compare against the last audio sequence. For
        // example, lastSequence 100 and sequence 105 give -5, which sleeps 49 ms. Deltas from 0 to
        // 15 and from -1 to -10 sleep 49 ms, deltas from -11 to -15 sleep 48 ms, and anything
        // further away does not sleep.
        if (isDownload) {//下载模式控制速度
            if (streamID == 6) {//休息下图片进来
                SystemClock.sleep(1000);
                currentPosition.set(timeStamp * 1000);
            } else {
                sequenceDelta = lastSequence - sequence;
                if (sequenceDelta >= 0) {
                    if (sequenceDelta <= 15) {
                        SystemClock.sleep(defaultDelay + 4);
                    }
                } else {
                    if (sequenceDelta <= -1 && sequenceDelta >= -10) {
                        SystemClock.sleep(defaultDelay + 4);
                    } else if (sequenceDelta <= -11 && sequenceDelta >= -15) {
                        SystemClock.sleep(defaultDelay + 3);
                    }
                }
            }
        }
        if (playbackListener != null) playbackListener.onVideo(bytes, isDownload);
    }

    public void openBuffer(boolean isOpen) {
        if (!playerCreated) return;
        // Toggles only when the native state differs from the request: 1 opens the buffer, 0
        // closes it.
        Dbug.i(TAG, "playerIsOpenBuffer=" + playerIsOpenBuffer() + ", isOpen=" + isOpen);
        if (isOpen) {
            if (!playerIsOpenBuffer()) playerToggleBuffer(1);
        } else {
            if (playerIsOpenBuffer()) playerToggleBuffer(0);
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (!playerCreated) return;
        playerSetPause();
    }

    /***
     * 开始或恢复播放
     */
    public void play() {
        if (!playerCreated) return;
        playerSetPlay();
    }

    /**
     * 释放控制器
     *
     * @return boolean
     */
    public boolean release() {
        // When playerCreated is true, this returns the result of the native destroy, or false if
        // it throws, and leaves the listeners and handler posts in place. Otherwise it clears the
        // listeners and every post on the shared handler, then returns false.
        if (playerCreated) {
            EventBus.getDefault().unregister(this);
            try {
                return playerDestroy();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            closeThumbnailClient();
            playbackListener = null;
            playStateListener = null;
            connectionListener = null;
            bufferingListener = null;
            handler.removeCallbacksAndMessages(null);
            return playerCreated;
        }
    }

    public void setOnBufferListener(OnBufferingListener listener) {
        this.bufferingListener = listener;
    }

    public void setOnConnectionListener(OnConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) {
        this.playStateListener = listener;
    }

    public void setOnPlaybackListener(OnPlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * The index from ParseHelper must be positive or nothing is sent. A speed of 1 or less forces
     * frameRate to 0. Mode 1 sends "0042" and mode 2 sends "0065", each with the path, time
     * offset, speed, frame rate and index; then the thumbnail client connects.
     */
    public void tryToGetVideoThumbnail(String ip, int port, VideoInfo videoInfo, int speed, int frameRate) {
        if (videoInfo == null) throw new NullPointerException("videoInfo is null");
        int index = ParseHelper.getInstance().getSelectVideoIndexInTxt(videoInfo.getFilePath());
        if (index <= 0) {
            Dbug.e(TAG, "Error index=" + index);
            return;
        }
        if (speed <= 1) {
            frameRate = 0;
        }
        CommandHub commandHub = CommandHub.getInstance();
        if (commandHub.getPlaybackMode() == 1) {
            commandHub.sendCommand("1", "0042", videoInfo.getFilePath(),
                    videoInfo.getTimeOffset() + "",
                    speed + "",
                    frameRate + "",
                    index + "");
            thumbnailClientRequestConnect(ip, port);
        } else if (commandHub.getPlaybackMode() == 2) {
            commandHub.sendCommand("1", "0065", videoInfo.getFilePath(),
                    videoInfo.getTimeOffset() + "",
                    speed + "",
                    frameRate + "",
                    index + "");
            thumbnailClientRequestConnect(ip, port);
        } else {
            Dbug.e(TAG, "playback mode not ready");
        }
    }

    /**
     * Example: 0.756f becomes 75.6, which rounds to 76 and gives 0.76.
     */
    public static float roundTwoDecimals(float f) {
        return (float) (Math.round(f * 100)) / 100;
    }

    //thumbnailClient
    private native boolean thumbnailClientRequestConnect(String host, int port);

    private native void thumbnailClientRequestClose();

    private native boolean playerNew() throws AVPlayerException;

    private native boolean playerConnect(int cmd, String ip, int port);

    private native boolean playerIsOpenBuffer();

    private native void playerToggleBuffer(int code);

    private native boolean playerDisconnect();

    private native boolean playerIsPaused();

    private native boolean playerIsPlaying();

    private native void playerSetPause();

    private native void playerSetPlay();

    private native boolean playerDestroy() throws AVPlayerException;

    /**
     * Stays -1 until the first state change; it is shared by all instances.
     */
    public static int currentState = -1;

    public static class CallbackHandler extends Handler {
        /**
         * The private constructor means only this class's static initializer creates the shared
         * handler.
         */
        private CallbackHandler() {
        }
    }

    /**
     * States reported through onPlayerStateChanged. onEvent reports START and STOP, and
     * onStreamEnd reports COMPLETION.
     */
    public static class PlayState {
        /***
         * 开始
         */
        public static final int START = 0;
        /***
         * 结束
         */
        public static final int STOP = 1;
        /***
         * 播放
         */
        public static final int PLAY = 2;
        /***
         * 暂停
         */
        public static final int PAUSE = 3;

        /***
         * 完成
         */
        public static final int COMPLETION = 4;

    }
}
