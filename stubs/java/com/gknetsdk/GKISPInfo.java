package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's image settings. */
public class GKISPInfo {
	/** Image mirror/flip 0..3. */
	public int __image_mir;
}
