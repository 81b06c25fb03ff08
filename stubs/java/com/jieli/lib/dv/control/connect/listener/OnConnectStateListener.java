package com.jieli.lib.dv.control.connect.listener;

/**
 * Stand-in (stubs/) for the camera SDK's connection listener. States: 0 connected (the camera greeted), 1 disconnected
 * by the app, 3 connection failed, 4 connection lost, -1 released.
 */
public interface OnConnectStateListener {
	void onStateChanged(Integer state);
}
