package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's stream channel. */
public class GKChannel {
	/** The channel to open. */
	public int __no;
}
