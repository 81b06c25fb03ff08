package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's frame header, filled by GKDevice. */
public class GKFrameHead {
	/** 1 video (H.264 access unit), 2 audio (PCM 8000 Hz mono 16-bit). */
	public int __type;
}
