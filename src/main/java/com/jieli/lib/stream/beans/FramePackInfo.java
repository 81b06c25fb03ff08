/*
 * Mutable record for one unpacked data frame: sequence index, payload size and offset, date and
 * time integers, a type code and the audio/video bytes. Setters store values as given, and nothing
 * ties frameSize or packOffset to the actual length of data.
 */
package com.jieli.lib.stream.beans;

/**
 * 解包后的数据帧信息
 */
public class FramePackInfo {
    /**
     * 帧索引
     */
    public int sequence;
    /**
     * 数据大小
     */
    public int frameSize;
    /**
     * 音视频数据偏移位置
     */
    public int packOffset;
    /**
     * 时间日期
     */
    public int date;
    /**
     * 时间点
     */
    public int time;
    /**
     * 数据类型
     */
    public int type;
    /**
     * 音视频数据
     */
    public byte[] data;

    public byte[] getData() {
        return data;
    }

    public int getDate() {
        return date;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getPackOffset() {
        return packOffset;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public void setPackOffset(int packOffset) {
        this.packOffset = packOffset;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Call only after data is set, since data.length is read with no null check; it prints the
        // array length, which may differ from frameSize.
        return "sequence=" + sequence +
                ", frameSize=" + frameSize +
                ", packOffset=" + packOffset +
                ", date=" + date +
                ", time=" + time +
                ", type=" + type +
                ", data.length=" + data.length;
    }
}
