package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's record status. */
public class GKRecordStatus {
	/** 1 recording, 0 not. */
	public int __status;
}
