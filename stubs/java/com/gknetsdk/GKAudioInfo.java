package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's audio settings. */
public class GKAudioInfo {
	/** 0 sound is recorded, 1 not. */
	public int __record_status;
}
