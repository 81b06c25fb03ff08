/*
 * Four callbacks carry raw audio and video frames, thumbnail images with a millisecond time and an
 * end flag, and the name of a file.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Frames that StreamPlayer receives from the device's playback stream.
 * The flag is StreamPlayer.isDownload: true while playing, false while downloading.
 */
public interface OnPlaybackListener {

    void onAudio(byte[] data, boolean flag);

    void onVideo(byte[] data, boolean flag);

    void onThumbnail(byte[] data, long timeMs, boolean isEnd);

    void onPlayFile(String fileName);
}
