package com.jieli.lib.stream.beans;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 截屏信息
 */
public class CaptureInfo implements Serializable {
    /**
     * 截图文件路径。
     */
    public String filePath = "";
    /**
     * 截屏时间
     */
    public Calendar captureTime;

    /**
     * 获取截屏时间。
     *
     * @return 截屏时间
     */
    public Calendar getCaptureTime() {
        // Null until a time is set, because there is no default; filePath instead starts as an
        // empty string.
        return captureTime;
    }

    /**
     * 获取截屏路径。
     *
     * @return 截屏文件路径
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 设置截屏时间。
     *
     * @param cc 新的截屏时间。
     */
    public void setCaptureTime(Calendar cc) {
        captureTime = cc;
    }

    /**
     * 设置截屏路径
     *
     * @param fp 新的截屏文件路径
     */
    public void setFilePath(String fp) {
        // The empty-string default holds only until this is called, and null is accepted.
        filePath = fp;
    }
}
