package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's firmware version. */
public class GKFireware {
	/** NUL-terminated firmware version. */
	public byte[] __version;
}
