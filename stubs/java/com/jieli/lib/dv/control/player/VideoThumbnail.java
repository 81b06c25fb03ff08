package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

import standin.camera.MediaFrame;

/**
 * Stand-in (stubs/) for the camera SDK's cover client: {@code create(2226, ip)} connects to the camera, which sends the
 * covers of the last MULTI_COVER_FIGURE request ({@link MediaFrame} INFO path, THUMB JPEG, ..., END). Each cover goes
 * to the frame listener, the end to the completed listener, both on the thumbnail thread.
 */
public class VideoThumbnail extends FrameReceiver {
	private volatile OnFrameListener frameListener;
	private volatile OnCompletedListener completedListener;
	private String path;

	public boolean create(int port, String ip) {
		path = null;
		return start(ip, port);
	}

	public void setOnFrameListener(OnFrameListener l) {
		frameListener = l;
	}

	public void setOnCompletedListener(OnCompletedListener l) {
		completedListener = l;
	}

	@Override
	public void close() {
		super.close();
	}

	public void release() {
		close();
		frameListener = null;
		completedListener = null;
	}

	@Override
	void onFrame(MediaFrame f) {
		if (f.type == MediaFrame.INFO) {
			path = f.get("path");
		} else if (f.type == MediaFrame.THUMB) {
			OnFrameListener l = frameListener;
			if (l != null) l.onFrame(f.data, new PictureInfo(path, f.width, f.height));
		} else if (f.type == MediaFrame.END) {
			OnCompletedListener l = completedListener;
			close();
			if (l != null) l.onCompleted();
		}
	}

	@Override
	void ended() {
	}

	@Override
	void failed(int code, String message) {
	}
}
