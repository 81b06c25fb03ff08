/*
 * Finds the first sorted video whose time span holds a start time, stores how many seconds to
 * expect and sends one command through CommandHub asking for that stretch. Nothing is sent, and
 * totalTime keeps its old value, when no video matches.
 */
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.util.Dbug;

import java.util.List;

/**
 * Downloads a stretch of a device video through the playback stream.
 * <p>
 * tryToDownload asks the device to stream the video that holds the start time in download form:
 * "0043" (playback mode 1) or "0066" (mode 2) with the file path, its time offset, "1" (download;
 * playing sends "0") and its index in vf_order.txt. The device answers with param[4] "1", which puts
 * StreamPlayer in download mode. getTotalTime is the length in seconds, the unit StreamPlayer counts
 * its time stamps in (one a second of media).
 */
public class VideoManager {
    private static final String TAG = VideoManager.class.getSimpleName();
    /**
     * Created lazily under the class lock on the first getInstance call.
     */
    private static VideoManager instance;
    /**
     * Volatile, so a read on another thread sees the last value stored by tryToDownload.
     */
    private volatile long totalTime;

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * Both times are in milliseconds on the same clock as the videos' Calendar start times.
     */
    public void tryToDownload(long fromMs, long toMs) {
        VideoInfo video = null;
        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        for (VideoInfo info : videos) {
            // Videos with no start time can never match.
            if (info.getStartTime() == null) continue;
            long start = info.getStartTime().getTimeInMillis();
            // A missing end time gives a span of zero length, which matches only the exact start
            // millisecond.
            long end = info.getEndTime() != null ? info.getEndTime().getTimeInMillis() : start;
            // Both ends are inclusive and the first match in sorted order wins.
            if (start <= fromMs && fromMs <= end) {
                video = info;
                break;
            }
        }
        if (video == null) {
            Dbug.e(TAG, "No video at " + fromMs);
            return;
        }
        // From 0 to 90 500 ms gives 90, because integer division drops the 500 ms; if toMs is not
        // after fromMs, the whole video's duration is used.
        totalTime = toMs > fromMs ? (toMs - fromMs) / 1000 : video.getDuration();
        // A timeOffset of 5 with fromMs 12 900 ms after the video's start gives 5 + 12 = 17
        // seconds.
        int offset = video.getTimeOffset() + (int) ((fromMs - video.getStartTime().getTimeInMillis()) / 1000);
        int index = ParseHelper.getInstance().getSelectVideoIndexInTxt(video.getFilePath());
        CommandHub hub = CommandHub.getInstance();
        // Depends on the mode CommandHub last tracked; both 0 and 1 choose "0043".
        String cmd = hub.getPlaybackMode() == 2 ? "0066" : "0043";
        Dbug.i(TAG, "tryToDownload " + video.getFilePath() + ", total=" + totalTime);
        // Nothing here waits for the answer; the send is queued and returns at once.
        hub.sendCommand("1", cmd, video.getFilePath(), String.valueOf(offset), "1", String.valueOf(index));
    }
}
