package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's record settings. */
public class GKRecordTime {
	/** Video resolution 0..2. */
	public int __resolution;
	/** Loop length: 0 = 1 min, 1 = 3 min, 2 = 5 min. */
	public int __time;
}
