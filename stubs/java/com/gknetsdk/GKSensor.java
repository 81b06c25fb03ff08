package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's G-sensor setting. */
public class GKSensor {
	/** G-sensor level 0..3. */
	public int __lever;
}
