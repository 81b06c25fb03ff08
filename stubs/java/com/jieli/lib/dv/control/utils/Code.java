package com.jieli.lib.dv.control.utils;

/** Stand-in (stubs/) for the camera SDK's error texts, for the error types the stand-in camera sends. */
public final class Code {
	private Code() {
	}

	public static String getCodeDescription(int code) {
		switch (code) {
			case 0:
				return "Success";
			case 1:
				return "Request failed";
			case 2:
				return "No SD card";
			case 3:
				return "The camera serves another client";
			case 15:
				return "No rear camera";
			case 17:
				return "Stream closed";
			default:
				return "Error " + code;
		}
	}
}
