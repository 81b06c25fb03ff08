package com.jieli.lib.dv.control.connect.response;

/** Stand-in (stubs/) for the camera SDK's send callback: code 1 = the request was sent to the camera, 0 = not sent. */
public interface SendResponse {
	void onResponse(Integer code);
}
