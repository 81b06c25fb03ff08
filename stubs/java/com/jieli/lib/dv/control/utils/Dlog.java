package com.jieli.lib.dv.control.utils;

import android.util.Log;

/** Stand-in (stubs/) for the camera SDK's log helper: android.util.Log. */
public final class Dlog {
	private Dlog() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
