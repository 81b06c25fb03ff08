package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.MediaInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.MediaFrame;

/**
 * Stand-in (stubs/) for the camera SDK's playback stream: {@code create(2223, ip)} connects to the camera, which plays
 * the file named by the last TIME_AXIS_PLAY request ({@link MediaFrame}: INFO, frames, END). The INFO frame gives the
 * media info and state 1 (prepared), the first frame state 2, END state 6; a broken stream state 5. Pause and play
 * send "PAUSE" / "PLAY" lines to the camera (states 4 / 2). Frames are relayed as in {@link RealtimeStream}.
 */
public class PlaybackStream extends FrameReceiver {
	private final List<OnPlaybackListener> listeners = new CopyOnWriteArrayList<>();
	private volatile OnProgressListener progress;
	private volatile MediaInfo mediaInfo;
	private volatile boolean receiving, paused;
	private int lastSecond;

	public boolean create(int port, String ip) {
		mediaInfo = null;
		receiving = paused = false;
		lastSecond = -1;
		return start(ip, port);
	}

	public void configure(int localPort, int peerPort) {
		configureRelay(localPort, peerPort);
	}

	public void registerPlayerListener(OnPlaybackListener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public void unregisterPlayerListener(OnPlaybackListener l) {
		listeners.remove(l);
	}

	public void setOnProgressListener(OnProgressListener l) {
		progress = l;
	}

	public MediaInfo getCurrentMediaInfo() {
		return mediaInfo;
	}

	public boolean isStreamReceiving() {
		return receiving && !paused;
	}

	public boolean isStreamPausing() {
		return receiving && paused;
	}

	public void pauseStream() {
		if (!isStreamReceiving()) return;
		paused = true;
		sendLine("PAUSE");
		state(4);
	}

	public void playStream() {
		if (!isStreamPausing()) return;
		paused = false;
		sendLine("PLAY");
		state(2);
	}

	@Override
	public void close() {
		receiving = paused = false;
		super.close();
	}

	@Override
	void onFrame(MediaFrame f) {
		if (f.type == MediaFrame.INFO) {
			final MediaInfo info = new MediaInfo(number(f.get("duration")), number(f.get("fps")), number(f.get("rate")));
			mediaInfo = info;
			main.post(() -> {
				for (OnPlaybackListener l : listeners) l.onUpdate(info);
				OnProgressListener p = progress;
				if (p != null) p.onStart();
			});
			state(1);
			return;
		}
		if (f.type == MediaFrame.END) {
			receiving = false;
			state(6);
			main.post(() -> {
				OnProgressListener p = progress;
				if (p != null) p.onFinish();
			});
			return;
		}
		if (!receiving) {
			receiving = true;
			state(2);
		}
		for (OnPlaybackListener l : listeners) {
			if (f.type == MediaFrame.VIDEO) l.onVideo(f.data.length, f.codec, f.data, f.time, f.time / 1000);
			else if (f.type == MediaFrame.AUDIO) l.onAudio(f.data.length, f.width, f.data, f.time, f.time / 1000);
		}
		final int second = f.time / 1000;
		if (second != lastSecond) {
			lastSecond = second;
			main.post(() -> {
				OnProgressListener p = progress;
				if (p != null) p.onProgress(second);
			});
		}
	}

	@Override
	void ended() {
		if (!receiving) return;
		receiving = false;
		state(5);
	}

	@Override
	void failed(final int code, final String message) {
		receiving = false;
		main.post(() -> {
			for (OnPlaybackListener l : listeners) l.onError(code, message);
		});
		state(5);
	}

	private void state(final int state) {
		main.post(() -> {
			for (OnPlaybackListener l : listeners) l.onStateChanged(state);
		});
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
