package com.gknetsdk;

/** Stand-in (stubs/) for the GK camera SDK's device capacity. */
public class GKCapacity {
	public int __max_channel;
}
