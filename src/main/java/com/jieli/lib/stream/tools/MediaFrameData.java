/*
 * Holds one media frame: its raw bytes, a size, a type, an end-of-stream flag and two timestamps.
 * The constructor and setters store the array reference as given and do not check it against size.
 * hasSecMoreBytes tells whether bufferTs is ahead of currentTs by more than a threshold.
 */
package com.jieli.lib.stream.tools;

/**
 * 媒体帧缓冲区实体类<br>
 */
public class MediaFrameData {
    public boolean eof;
    /**
     * Kept separately from bytes.length; nothing here makes the two agree.
     */
    public int size;
    public int type;
    public byte[] bytes;
    public long bufferTs;
    public long currentTs;

    public MediaFrameData(boolean eof, long bufferTs, long currentTs, int size, int type, byte[] bytes) {
        this.bufferTs = bufferTs;
        this.currentTs = currentTs;
        this.size = size;
        this.type = type;
        this.bytes = bytes;
        this.eof = eof;
    }

    public long getBufferTs() {
        return bufferTs;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public long getCurrentTs() {
        return currentTs;
    }

    public int getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public boolean isEof() {
        return eof;
    }

    public void setBufferTs(long bufferTs) {
        this.bufferTs = bufferTs;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCurrentTs(long currentTs) {
        this.currentTs = currentTs;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 判断是否多余秒数
     *
     * @param thresholdValue 阀值
     * @return true 大于该秒数，否则不大于
     */
    public boolean hasSecMoreBytes(long thresholdValue) {
        // Example: bufferTs 5000, currentTs 3000, threshold 1000 gives 2000 > 1000, so true. A gap
        // exactly equal to the threshold gives false.
        return (bufferTs - currentTs) > thresholdValue;
    }
}
