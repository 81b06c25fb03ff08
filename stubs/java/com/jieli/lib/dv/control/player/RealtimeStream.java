package com.jieli.lib.dv.control.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.MediaFrame;

/**
 * Stand-in (stubs/) for the camera SDK's live stream. Net mode 1: {@code create(port)} listens on the port (2224 front,
 * 2225 rear) and the camera connects after the open request; net mode 0: {@code create(port, ip)} connects to the
 * camera (2229). Frames: {@link MediaFrame}; after {@code configure(localPort, peerPort)} each one is relayed unchanged
 * as a UDP datagram to 127.0.0.1:localPort (the app's LiveStreamer, which serves them on tcp://127.0.0.1:6789).
 * {@link #isReceiving()} is true from the first frame until the stream ends or is closed.
 */
public class RealtimeStream extends FrameReceiver {
	private final int netMode;
	private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean receiving;
	private boolean deviceTime = true;
	private int width, height, sampleRate;
	private long startMs;

	public RealtimeStream(int netMode) {
		this.netMode = netMode;
	}

	public boolean create(int port) {
		receiving = false;
		boolean ok = listen(port);
		if (ok) state(1);
		return ok;
	}

	public boolean create(int port, String ip) {
		receiving = false;
		state(1);
		return start(ip, port);
	}

	public void setSoTimeout(int ms) {
		soTimeout = ms;
	}

	public void useDeviceTimestamp(boolean use) {
		deviceTime = use;
	}

	public void configure(int localPort, int peerPort) {
		configureRelay(localPort, peerPort);
	}

	public void setResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Frames carry their own times, so the rate is not needed. */
	public void setFrameRate(int frameRate) {
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public boolean isReceiving() {
		return receiving;
	}

	public void registerStreamListener(OnRealTimeListener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public void unregisterPlayerListener(OnRealTimeListener l) {
		listeners.remove(l);
	}

	@Override
	public void close() {
		receiving = false;
		super.close();
	}

	@Override
	void onFrame(MediaFrame f) {
		if (!receiving) {
			receiving = true;
			startMs = System.currentTimeMillis();
			state(2);
		}
		long t = deviceTime ? f.time : System.currentTimeMillis() - startMs;
		for (OnRealTimeListener l : listeners) {
			if (f.type == MediaFrame.VIDEO) {
				l.onVideo(f.width > 0 ? f.width : width, f.height > 0 ? f.height : height, f.data, t, f.seq);
			} else if (f.type == MediaFrame.AUDIO) {
				l.onAudio(f.width > 0 ? f.width : sampleRate, f.height, f.data, t, f.seq);
			}
		}
	}

	@Override
	void ended() {
		receiving = false;
		state(5);
	}

	@Override
	void failed(final int code, final String message) {
		receiving = false;
		main.post(() -> {
			for (OnRealTimeListener l : listeners) l.onError(code, message);
		});
		state(5);
	}

	private void state(final int state) {
		main.post(() -> {
			for (OnRealTimeListener l : listeners) l.onStateChanged(state);
		});
	}
}
