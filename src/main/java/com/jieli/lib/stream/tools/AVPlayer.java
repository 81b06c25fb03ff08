package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

/**
 * 音视频实时流播放器
 */
public class AVPlayer implements ICommon {
    /**
     * 音频播放器调用标识
     */
    public static final int TYPE_RT_AUDIO = 1;
    /**
     * 图片预览调用标识
     */
    public static final int TYPE_RT_PHOTO = 3;
    /**
     * 视频播放器调用标识
     */
    public static final int TYPE_RT_VIDEO = 2;

    /**
     * 默认分辨率标识
     */
    public static final int TYPE_RESOLUTION_DEFAULT = 2;
    /**
     * 默认VGA分辨率标识
     */
    public static final int TYPE_RESOLUTION_VGA = 4;
    /**
     * 默认720P分辨率标识
     */
    public static final int TYPE_RESOLUTION_720P = 5;
    /**
     * 后视VGA分辨率标识
     */
    public static final int TYPE_REAR_RESOLUTION_VGA = 6;
    /**
     * 后视720P分辨率标识
     */
    public static final int TYPE_REAR_RESOLUTION_720P = 7;

    /**
     * 前视通道
     */
    public static final int RTS_CHANNEL_FRONT = 1;
    /**
     * 后视通道
     */
    public static final int RTS_CHANNEL_REAR = 2;

    //标签
    public static final String tag = "AVPlayer";
    //实时流的监听器
    public OnRTStreamListener rtStreamListener;
    //音视频流构造器句柄
    public long nativeHandle = -1;


    static {
        try {
            NativeLoader.loadLibrary("av_stream");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No native handle is created here. nativeHandle stays -1 until createSocket succeeds.
     */
    public AVPlayer() {
        if (this.initNativeID()) {
            Dbug.d(tag, "Initialize native FieldID and MethodID success.");
        } else {
            Dbug.w(tag, "Initialize native FieldID and MethodID fail. Native callback will be not working.");
        }
    }

    /**
     * 创建Socket，对应断开 destroy()
     *
     * @param ip      主机地址
     * @param port    主机端口
     * @param channel 音视频数据来源
     * @param type    音视频数据类型
     * @return 是否成功
     */
    public boolean createSocket(int channel, int type, String ip, int port) {
        // On failure nativeHandle keeps its previous value, so a failed call after a successful
        // one leaves the old handle in place.
        try {
            nativeHandle = DVPlayerNew(channel, type, ip, port);
            return true;
        } catch (AVPlayerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除Socket，对应 createSocket()
     */
    public void destroy() throws AVPlayerException {
        // If the native destroy throws, the listener is not cleared and nativeHandle is kept.
        // Otherwise nativeHandle goes back to -1, as before createSocket.
        DVPlayerDestroy(nativeHandle);
        nativeHandle = -1;
        rtStreamListener = null;
    }

    /**
     * 前视是否正在播放
     *
     * @return 前视是否正在播放
     */
    public boolean isFrontStreamPlaying() {
        // Reads state from the CommandHub singleton rather than from this player.
        return CommandHub.getInstance().isFrontStreamPlaying();
    }

    /**
     * 后视是否正在播放
     *
     * @return 后视是否正在播放
     */
    public boolean isRearStreamPlaying() {
        return CommandHub.getInstance().isRearStreamPlaying();
    }

    /**
     * 透传native数据到Java
     *
     * @param channel 当前数据的来源通道
     * @param ms      毫秒数。
     * @param type    音视频数据类型
     * @param data    帧数据
     */
    @SuppressWarnings("unused") //called by Native
    public void onRTStreamReceive(int channel, int ms, int type, byte[] data) {
        // Called from native code. TYPE_RT_VIDEO and all resolution types go to onVideo with the
        // original type and channel. Audio and photo pass only the data. Unknown types are logged
        // and dropped.
        switch (type) {
            case TYPE_RESOLUTION_VGA:
            case TYPE_RESOLUTION_720P:
            case TYPE_RT_VIDEO:
            case TYPE_REAR_RESOLUTION_VGA:
            case TYPE_REAR_RESOLUTION_720P: {
                if (rtStreamListener != null) rtStreamListener.onVideo(data, type, channel);
            }
            break;
            case TYPE_RT_AUDIO: {
                if (rtStreamListener != null) rtStreamListener.onAudio(data);
            }
            break;

            case TYPE_RT_PHOTO: {
                if (rtStreamListener != null) rtStreamListener.onPhoto(data);
            }
            break;

            default:
                Dbug.e(tag, "Unknown resolution type=" + type);
                break;
        }
    }

    /**
     * 设置实时媒体流监听器
     *
     * @param listener 监听器
     */
    public void setOnRTStreamListener(OnRTStreamListener listener) {
        Dbug.i(tag, "setOnRTStreamListener=" + listener);
        rtStreamListener = listener;
    }

    /**
     * The handle is used as stored, so call this after createSocket; otherwise -1 reaches native
     * code. Arguments are passed through unchecked.
     */
    public boolean setQueueMax(int queueType, int channel, int maxElemsNum) {
        return setQueueMaxElemsNumber(nativeHandle, queueType, channel, maxElemsNum);
    }

    /**
     * 开始调用接收进程
     *
     * @throws AVPlayerException 调用失败抛出异常
     */
    public void startListening() throws AVPlayerException {
        // Needs a handle from createSocket; before that, the initial -1 is passed to native code.
        DVPlayerStartProcess(nativeHandle);
    }

    /**
     * Native 接口，DV播放器删除Socket
     *
     * @param handle 句柄
     * @throws AVPlayerException 调用失败抛出异常
     */
    private native void DVPlayerDestroy(long handle) throws AVPlayerException;

    /**
     * Native 接口，DV播放器初始化Socket
     *
     * @param channel 前视或后视通道
     * @param type    视频类型
     * @param ip      主机地址
     * @param port    主机端口
     * @return 句柄
     * @throws AVPlayerException 调用失败抛出异常
     */
    private native long DVPlayerNew(int channel, int type, String ip, int port) throws AVPlayerException;

    /**
     * Native 接口，开始接收处理
     *
     * @param handle 句柄
     * @throws AVPlayerException 调用失败抛出异常
     */
    private native void DVPlayerStartProcess(long handle) throws AVPlayerException;

    /**
     * Native 接口，设置队列长度
     *
     * @param handle     句柄
     * @param queueType  队列类型，音频或视频
     * @param channel    通道类型，前视或后视
     * @param maxElemNum 最大个数
     * @return 是否设置成功
     */
    private native boolean setQueueMaxElemsNumber(long handle, int queueType, int channel, int maxElemNum);


    /**
     * Native 接口，初始化
     *
     * @return 返回是否初始化成功
     */
    private native boolean initNativeID();

}
