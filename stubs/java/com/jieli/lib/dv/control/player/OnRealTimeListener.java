package com.jieli.lib.dv.control.player;

/**
 * Stand-in (stubs/) for the camera SDK's live stream listener. onVideo/onAudio run on the stream's thread:
 * onVideo(width, height, frame, timestamp ms, sequence), onAudio(sample rate, channels, pcm, timestamp ms, sequence).
 * onStateChanged (1 waiting for the camera, 2 receiving, 5 stopped) and onError (1 connect/bind failed, 2 timeout,
 * 3 read failed) run on the main thread.
 */
public interface OnRealTimeListener {
	void onError(int code, String message);

	void onStateChanged(int state);

	void onVideo(int width, int height, byte[] frame, long timestamp, long sequence);

	void onAudio(int sampleRate, int channels, byte[] frame, long timestamp, long sequence);
}
