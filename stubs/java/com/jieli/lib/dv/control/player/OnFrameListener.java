package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

/** Stand-in (stubs/) for the camera SDK's cover listener: one JPEG cover per file, on the thumbnail thread. */
public interface OnFrameListener {
	void onFrame(byte[] data, PictureInfo info);
}
