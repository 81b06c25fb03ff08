package com.jieli.lib.dv.control.model;

/** Stand-in (stubs/) for the camera SDK's playback media info: duration in s, frame rate, audio sample rate. */
public class MediaInfo {
	private final int duration, frameRate, sampleRate;

	public MediaInfo(int duration, int frameRate, int sampleRate) {
		this.duration = duration;
		this.frameRate = frameRate;
		this.sampleRate = sampleRate;
	}

	public int getDuration() {
		return duration;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public String toString() {
		return "MediaInfo{duration=" + duration + ", frameRate=" + frameRate + ", sampleRate=" + sampleRate + "}";
	}
}
