package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.MediaInfo;

/**
 * Stand-in (stubs/) for the camera SDK's playback stream listener. onStateChanged (1 prepared, 2 playing, 4 paused,
 * 5 failed or broken off, 6 end of file), onError and onUpdate run on the main thread; onVideo(length, codec (0 JPEG),
 * frame, position ms, position s) and onAudio(length, sample rate, pcm, position ms, position s) on the stream's thread.
 */
public interface OnPlaybackListener {
	void onError(int code, String message);

	void onStateChanged(int state);

	void onAudio(int length, int sampleRate, byte[] frame, long timeMs, long timeS);

	void onVideo(int length, int codec, byte[] frame, long timeMs, long timeS);

	void onUpdate(MediaInfo mediaInfo);
}
