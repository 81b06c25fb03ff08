/*
 * Three callbacks pass raw byte arrays; only video frames also carry an integer type and a
 * channel.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Real-time stream frames that AVPlayer receives: PCM audio, JPEG video and JPEG photos.
 */
public interface OnRTStreamListener {

    void onAudio(byte[] data);

    void onVideo(byte[] data, int type, int channel);

    void onPhoto(byte[] data);
}
