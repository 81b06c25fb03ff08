package com.jieli.lib.dv.control.player;

/** Stand-in (stubs/) for the camera SDK's listener called after the last cover, on the thumbnail thread. */
public interface OnCompletedListener {
	void onCompleted();
}
