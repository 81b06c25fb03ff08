package com.jieli.lib.dv.control.player;

/** Stand-in (stubs/) for the camera SDK's playback progress listener: positions in seconds, on the main thread. */
public interface OnProgressListener {
	void onStart();

	void onProgress(int seconds);

	void onFinish();
}
