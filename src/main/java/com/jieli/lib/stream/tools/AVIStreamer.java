package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

/**
 * AVI文件构造器
 */
public class AVIStreamer implements ICommon {

    /**
     * 音频数据标记
     */
    public static final int TYPE_AVI_AUDIO = 1;

    /**
     * 视频帧数据标记 - 图片
     */
    public static final int TYPE_AVI_PIC = 0;

    /**
     * 视频帧数据标记 - 视频
     */
    public static final int TYPE_AVI_VIDEO = 2;

    static {
        // Runs once when the class is initialized, before any constructor, so the native methods
        // are bound before first use.
        try {
            NativeLoader.loadLibrary("avimuxer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String tag = AVIStreamer.class.getSimpleName();

    //native的avi构造器句柄
    public long nativeHandle;
    //录制的监听器
    public OnRecordListener recordListener;
    //是否正在录制中
    public boolean recording = false;

    /**
     * If the native ID lookup fails, nativeNew is never called and nativeHandle stays 0. If
     * nativeNew throws, it also stays 0, and later calls pass 0 to native code. Native callbacks
     * depend on the lookup succeeding.
     */
    public AVIStreamer() {
        if (nativeInitId()) {
            Dbug.d(tag, "Initialize native FieldID and MethodID success.");
            try {
                nativeHandle = nativeNew();
            } catch (NativeException e) {
                e.printStackTrace();
            }
        } else {
            Dbug.e(tag, "Initialize native FieldID and MethodID fail. Native callback will be not working.");
        }
    }

    /**
     * 添加数据到构造器
     *
     * @param type  数据类型，如音频数据标记 - {@link AVIStreamer#TYPE_AVI_AUDIO} 或者 视频帧数据标记 - {@link AVIStreamer#TYPE_AVI_VIDEO}等
     * @param data  数据
     * @param limit 要添加的数据长度
     * @return 是否添加成功
     */
    public boolean addData(int type, byte[] data, int limit) {
        // limit is the byte count taken from data, so the buffer may be longer than the payload.
        // type is expected to be one of the TYPE_AVI_* values.
        return nativeAddData(nativeHandle, type, data, limit);
    }

    /**
     * 设置音频配置参数
     *
     * @param channel       音频声道数
     * @param sampleRate    音频采样率
     * @param bitsPerSample 音频比特率
     * @return 是否配置成功
     */
    public boolean configureAudio(int channel, int sampleRate, int bitsPerSample) {
        return nativeConfigureAudio(nativeHandle, channel, sampleRate, bitsPerSample);
    }

    /**
     * 设置视频配置参数
     *
     * @param width       视频宽度
     * @param height      视频高度
     * @param frame_delay 帧间延迟
     * @return 是否配置成功
     */
    public boolean configureVideo(int width, int height, int frame_delay) {
        return nativeConfigureVideo(nativeHandle, width, height, frame_delay);
    }

    /**
     * 是否正在录制中
     *
     * @return 是否正在录制中
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * 录制end回调方法
     *
     * @param path   文件路径
     * @param status 回调状态码，负数为错误码
     */
    @SuppressWarnings("unused") //called by Native
    public void onRecordEnd(String path, int status) {
        // Called from native code, and nothing is reported when no listener is set. A non-negative
        // status means success, and exactly 1 also sets isNeedEncode. Any negative status means
        // failure. The four known codes get onError before onCompletion, while other negative
        // codes get only onCompletion.
        Dbug.w(tag, "status=" + status + ", onRecordEnd = " + path);
        if (recordListener != null) {
            boolean success = true;
            boolean isNeedEncode = false;
            if (status >= 0) {
                if (status == 1) {
                    isNeedEncode = true;
                }
            } else {
                switch (status) {
                    case RecordError.ERROR_NO_PCM:
                        recordListener.onError(status, "Not found PCM");
                        break;
                    case RecordError.ERROR_NO_JPEG://图片不完整
                        recordListener.onError(status, "Not found JPEG");
                        break;
                    case RecordError.ERROR_UNKNOWN://未知错误
                        recordListener.onError(status, "Unknown error");
                        break;
                    case RecordError.ERROR_OUT_OF_STORAGE_SPACE:
                        recordListener.onError(status, "Out of storage space");
                        break;
                    default:
                        break;
                }
                success = false;
            }
            recordListener.onCompletion(path, success, isNeedEncode);
        }
    }

    /**
     * 录制start回调方法
     *
     * @param path 文件路径
     */
    @SuppressWarnings("unused") //called by Native
    public void onRecordStart(String path) {
        if (recordListener != null) {
            recordListener.onStart(path);
        }
    }

    /**
     * 释放本地资源
     *
     * @return 是否释放成功
     */
    public boolean release() {
        // The listener is cleared before the native release, so callbacks arriving during or after
        // release find no listener. nativeHandle itself is not reset.
        recordListener = null;
        return nativeRelease(nativeHandle);
    }

    /**
     * 设置构造AVI文件的持续时间
     *
     * @param duration 持续时间
     * @return 是否设置成功
     */
    public boolean setDuration(long duration) {
        // Only the duration is configured here; the size argument is always 0.
        return nativeSetDurationAndSize(nativeHandle, duration, 0);
    }

    /**
     * 设置构造AVI文件的文件路径
     *
     * @param path 完整路径
     * @return 是否设置成功
     */
    public boolean setFilePath(String path) {
        return nativeSetFilePath(nativeHandle, path);
    }

    /**
     * 设置录制监听器
     *
     * @param listener 监听器
     */
    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    /**
     * 开始录制
     *
     * @return 是否开始录制成功
     */
    public boolean startRecording() {
        // The flag is set only when the native start succeeds, so a failed start leaves
        // isRecording as it was.
        boolean started = nativeStartRecording(nativeHandle);
        if (started) recording = true;
        return started;
    }

    /**
     * 结束录制
     *
     * @return 是否结束录制成功
     */
    public boolean stopRecording() {
        // The flag is cleared before the native stop and whatever its result.
        recording = false;
        return nativeStopRecording(nativeHandle);
    }

    /**
     * native初始化方法
     *
     * @return 返回是否初始化成功
     */
    private native boolean nativeInitId();

    /**
     * 添加数据
     *
     * @param handle 句柄
     * @param mark   数据类型标识
     * @param data   数据
     * @param limit  数据长度
     * @return 是否添加成功
     */
    private native boolean nativeAddData(long handle, int mark, byte[] data, int limit);

    /**
     * 配置音频参数
     *
     * @param handle        句柄
     * @param channel       音频声道数
     * @param sampleRate    音频采样率
     * @param bitsPerSample 比特率
     * @return 是否配置成功
     */
    private native boolean nativeConfigureAudio(long handle, int channel, int sampleRate, int bitsPerSample);

    /**
     * 配置视频参数
     *
     * @param handle     句柄
     * @param width      视频宽度
     * @param height     视频高度
     * @param frameDelay 视频帧间延迟
     * @return 是否配置成功
     */
    private native boolean nativeConfigureVideo(long handle, int width, int height,
                                                int frameDelay);

    /**
     * 创建本地构造器
     *
     * @return 构造器句柄
     * @throws NativeException native不正常抛出异常
     */
    private native long nativeNew() throws NativeException;

    /**
     * 释放资源
     *
     * @param handle 句柄
     * @return 是否释放成功
     */
    private native boolean nativeRelease(long handle);

    /**
     * 配置视频时长与文件大小
     *
     * @param handle   句柄
     * @param duration 时长
     * @param size     文件大小
     * @return 是否配置成功
     */
    private native boolean nativeSetDurationAndSize(long handle, long duration, int size);

    /**
     * 配置构造AVI文件的文件路径
     *
     * @param handle 句柄
     * @param path   完整路径
     * @return 是否配置成功
     */
    private native boolean nativeSetFilePath(long handle, String path);

    /**
     * 开始录制
     *
     * @param handle 句柄
     * @return 是否开始录制成功
     */
    private native boolean nativeStartRecording(long handle);

    /**
     * 结束录制
     *
     * @param handle 句柄
     * @return 是否结束录制成功
     */
    private native boolean nativeStopRecording(long handle);

    /**
     * 录制错误码
     */
    public static class RecordError {
        /**
         * 不知原因错误
         */
        public static final int ERROR_UNKNOWN = -1;
        /**
         * 没有PCM
         */
        public static final int ERROR_NO_PCM = -2;
        /**
         * 没有JPEG
         */
        public static final int ERROR_NO_JPEG = -3;
        /**
         * 没有存储空间
         */
        public static final int ERROR_OUT_OF_STORAGE_SPACE = -4;
    }

}
