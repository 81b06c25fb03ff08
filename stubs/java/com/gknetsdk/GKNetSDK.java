package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK: only its stream callback type is used by the app. */
public class GKNetSDK {
	/** Receives the frames of an open stream (live or playback) on the SDK's thread. */
	public interface callback {
		/** type = head.__type: 1 video (H.264 access unit), 2 audio (PCM 8000 Hz mono 16-bit). */
		void stream_callback(int type, byte[] data, GKFrameHead head);
	}
}
