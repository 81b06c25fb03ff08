/*
 * Describes one video file: name, path, creation date text, duration, lock and capture flags,
 * type, frame rate, a time offset, start and end times and two lists of capture points. Strings
 * start empty and numbers and flags at zero or false, while startTime and endTime stay null until
 * set. Capture points have no setter and are appended through the add methods, which keep call
 * order. toString renders a JSON-like text for logs.
 */
package com.jieli.lib.stream.beans;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 视频信息
 */
public class VideoInfo implements Serializable {

    /**
     * 文件名
     */
    public String fileName = "";
    /**
     * 文件路径
     */
    public String filePath = "";

    /**
     * 创建日期
     */
    public String createDate = "";
    /**
     * 持续时间
     */
    public int duration = 0;
    /**
     * 是否加锁
     */
    public boolean isLocked = false;
    /**
     * 文件类型
     */
    public int type = 0;
    /**
     * 帧率
     */
    public int rate;
    /**
     * 是否已经截屏
     */
    public boolean isCapture = false;
    /**
     * 时间偏移
     */
    public int timeOffset = 0;
    /**
     * 左侧的截屏点集合
     */
    public List<Calendar> leftCaptureTime;
    /**
     * 右侧的截屏点集合
     */
    public List<Calendar> rightCaptureTime;

    /**
     * 开始时间
     */
    public Calendar startTime;

    /**
     * 结束时间
     */
    public Calendar endTime;

    /**
     * Both lists are created here so the add methods can append at once; replacing a list with
     * null through the public field makes the matching add method throw.
     */
    public VideoInfo() {
        leftCaptureTime = new ArrayList<>();
        rightCaptureTime = new ArrayList<>();
    }

    public String getCreateDate() {
        return createDate;
    }

    public int getDuration() {
        return duration;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean getIsCapture() {
        return isCapture;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    /**
     * Returns the live list, not a copy, so callers can change it and see later additions.
     */
    public List<Calendar> getLeftCaptureTime() {
        return leftCaptureTime;
    }

    public int getRate() {
        return rate;
    }

    public List<Calendar> getRightCaptureTime() {
        return rightCaptureTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public int getType() {
        return type;
    }

    public void setCreateDate(String cd) {
        createDate = cd;
    }

    public void setDuration(int d) {
        duration = d;
    }

    public void setEndTime(Calendar ec) {
        endTime = ec;
    }

    public void setFileName(String fn) {
        fileName = fn;
    }

    public void setFilePath(String fp) {
        filePath = fp;
    }

    public void setIsCapture(boolean isCapture) {
        this.isCapture = isCapture;
    }

    public void setIsLocked(boolean il) {
        isLocked = il;
    }

    /**
     * Appends rather than replaces. Null is ignored and duplicates
     * are kept.
     */
    public void addLeftCaptureTime(Calendar ct) {
        if (ct != null) leftCaptureTime.add(ct);
    }

    public void setRate(int r) {
        rate = r;
    }

    /**
     * Right-side counterpart of addLeftCaptureTime, writing only rightCaptureTime.
     */
    public void addRightCaptureTime(Calendar ct) {
        if (ct != null) rightCaptureTime.add(ct);
    }

    public void setStartTime(Calendar tc) {
        startTime = tc;
    }

    public void setTimeOffset(int offset) {
        timeOffset = offset;
    }

    public void setType(int t) {
        type = t;
    }

    @Override
    public String toString() {
        // Name, path and create date appear only when TextUtils.isEmpty finds them non-empty; the
        // other five entries always appear, so a new instance yields duration 0, isLocked false,
        // type 0, frame rate 0 and is capture false. No braces wrap it, and timeOffset, the times
        // and the capture lists are left out.
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(fileName)) {
            sb.append("\"name\" : \"").append(fileName).append("\",\n");
        }

        if (!TextUtils.isEmpty(filePath)) {
            sb.append("\"path\" : \"").append(filePath).append("\",\n");
        }

        if (!TextUtils.isEmpty(createDate)) {
            sb.append("\"create date\" : \"").append(createDate).append("\",\n");
        }

        sb.append("\"duration\" : ").append(duration).append(",\n");

        sb.append("\"isLocked\" : ").append(isLocked).append(",\n");

        sb.append("\"type\" : ").append(type).append(",\n");

        sb.append("\"frame rate\" : ").append(rate).append(",\n");

        // The final entry has no trailing comma or newline.
        sb.append("\"is capture\" : ").append(isCapture);

        return sb.toString();
    }
}
