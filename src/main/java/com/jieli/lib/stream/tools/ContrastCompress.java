package com.jieli.lib.stream.tools;

import android.graphics.Bitmap;

import com.jieli.lib.stream.util.Dbug;

/**
 * 图片对比度压缩
 */
public class ContrastCompress {

    public static String TAG = "ContrastCompress";

    static { //导入自定义动态库
        try {
            System.loadLibrary("image_proc");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means no native instance exists. Every public method checks for zero and returns false
     * without calling into native code.
     */
    public long nativeHandle = 0L;

    /***
     * 构造函数
     *
     * @param src_width       原图的宽度
     * @param src_height      原图的高度
     * @param dst_quality     压缩级别
     * @param Light_Level     亮度指数
     * @param algorithmsLevel 算法等级
     */
    public ContrastCompress(int src_width, int src_height, int dst_quality, int Light_Level, int algorithmsLevel) {
        // A failed init only logs and leaves the handle at zero. The constructor does not throw,
        // so callers learn of the failure only when later calls return false.
        nativeHandle = nativeInit(src_width, src_height, dst_quality, Light_Level, algorithmsLevel);
        if (nativeHandle != 0) {
            Dbug.i(TAG, "nativeInit success");
        } else {
            Dbug.e(TAG, "nativeInit failure");
        }

    }

    /**
     * 压缩
     *
     * @param image 源图片
     * @return 是否成功
     */
    public boolean compress(Bitmap image) {
        // This guard keeps a zero handle from ever reaching native code. The same check opens each
        // method below.
        if (nativeHandle == 0) return false;
        if (nativeCompressProcess(nativeHandle, image))
            return true;
        else
            return false;
    }

    /**
     * 资源释放
     *
     * @return 是否成功
     */
    public boolean release() {
        // Releasing an instance whose init failed, or that was already released, returns false,
        // because no native resource is held. A successful release sets the handle back to zero.
        if (nativeHandle == 0) return false;
        if (nativeRelease(nativeHandle)) {
            nativeHandle = 0;
            return true;
        } else
            return false;
    }

    /**
     * 设置压缩强度
     *
     * @param strength 压缩强度
     * @return 是否成功
     */
    public boolean setStrength(int strength) {
        if (nativeHandle == 0) return false;
        if (nativeSetStrength(nativeHandle, strength))
            return true;
        else
            return false;
    }

    /**
     * 更新当前环境亮度
     *
     * @param lightLevel 亮度等级
     * @return 是否成功
     */
    public boolean updateLightLevel(int lightLevel) {
        if (nativeHandle == 0) return false;
        if (nativeUpdateLightLevel(nativeHandle, lightLevel))
            return true;
        else
            return false;
    }


    private native long nativeInit(int src_width, int src_height, int dst_quality, int Light_Level, int algorithmsLevel);


    private native boolean nativeCompressProcess(long nativeHandle, Bitmap image);

    private native boolean nativeRelease(long nativeHandle);

    private native boolean nativeSetStrength(long nativeHandle, int strength);

    private native boolean nativeUpdateLightLevel(long nativeHandle, int lightLevel);
}
