package com.qitianyong.tobus;

/** Stand-in (stubs/) for the GK SDK's bus message: __what 13 camera online, 12 camera lost (and the app's own codes). */
public class Message2EventBus {
	public int __what;

	public Message2EventBus() {
	}
}
