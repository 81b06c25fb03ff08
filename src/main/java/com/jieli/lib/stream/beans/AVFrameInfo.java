/*
 * Mutable holder for one audio/video frame: sequence index, type code, frame bytes and a
 * millisecond value, with plain unchecked accessors.
 */
package com.jieli.lib.stream.beans;

/**
 * 音视频数据帧信息
 */
public class AVFrameInfo {

    public int sequence;//帧索引
    public int type;//数据帧类型
    public byte[] frame;//帧数据
    /**
     * Only field marked transient, so serializers that honor the modifier skip it.
     */
    public transient long milliseconds;//毫秒数。

    public byte[] getFrame() {
        return frame;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public int getSequence() {
        return sequence;
    }

    public int getType() {
        return type;
    }

    public void setFrame(byte[] fp) {
        frame = fp;
    }

    public void setMilliseconds(long ms) {
        milliseconds = ms;
    }

    public void setSequence(int sn) {
        sequence = sn;
    }

    public void setType(int t) {
        type = t;
    }

}
