package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import standin.camera.MediaFrame;

/**
 * Stand-in (stubs/) helper of the stream classes: receives the stand-in camera's media frames ({@link MediaFrame}) on
 * one TCP connection, either made to the camera or accepted from it, and relays each frame unchanged as one UDP
 * datagram from 127.0.0.1:peerPort to 127.0.0.1:localPort once {@code configure(localPort, peerPort)} was called (the
 * app's LiveStreamer listens there). Network work runs on the receiver's thread, never on the caller's.
 */
abstract class FrameReceiver {
	final Handler main = new Handler(Looper.getMainLooper());
	private volatile Socket socket;
	private volatile ServerSocket server;
	private volatile DatagramSocket relay;
	private volatile Thread acceptor;
	private volatile int relayPort;
	volatile boolean closed = true;
	private volatile int generation;
	int soTimeout;

	/** True while the stream of that generation is the open one. */
	private boolean current(int gen) {
		return !closed && gen == generation;
	}

	/** Connects to the camera on a new thread and reads its frames. */
	final boolean start(final String ip, final int port) {
		close();
		closed = false;
		final int gen = ++generation;
		spawn(() -> {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(ip, port), 5000);
			} catch (IOException e) {
				quiet(s);
				if (current(gen)) failed(1, "Cannot connect to " + ip + ":" + port + ": " + e.getMessage());
				return;
			}
			read(s, gen);
		});
		return true;
	}

	/** Listens on the port (all interfaces) for the camera and reads the frames of its first connection. */
	final boolean listen(int port) {
		close();
		final ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(port));
			server = ss;
		} catch (IOException e) {
			return false;
		}
		closed = false;
		final int gen = ++generation;
		acceptor = spawn(() -> {
			try {
				Socket s = ss.accept();
				quiet(ss);
				read(s, gen);
			} catch (IOException e) {
				if (current(gen)) failed(1, "No stream connection: " + e.getMessage());
			}
		});
		return true;
	}

	private void read(Socket s, int gen) {
		socket = s;
		try {
			if (!current(gen)) throw new IOException("closed");
			s.setSoTimeout(soTimeout);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (current(gen)) {
				MediaFrame f = MediaFrame.read(in);
				relay(f);
				onFrame(f);
			}
		} catch (SocketTimeoutException e) {
			if (current(gen)) failed(2, "Stream timeout");
		} catch (IOException e) {
			if (current(gen)) ended();
		} finally {
			quiet(s);
		}
	}

	final void configureRelay(int localPort, int peerPort) {
		try {
			DatagramSocket d = new DatagramSocket(null);
			d.setReuseAddress(true);
			d.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), peerPort));
			relay = d;
		} catch (IOException e) {
			try {
				relay = new DatagramSocket();
			} catch (IOException ignored) {
				return;
			}
		}
		relayPort = localPort;
	}

	private void relay(MediaFrame f) {
		DatagramSocket d = relay;
		byte[] b = f.toBytes();
		if (d == null || b.length > 65507) return;
		try {
			d.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), relayPort));
		} catch (IOException ignored) {
			// the LiveStreamer is not listening yet
		}
	}

	/** Sends a control line (PAUSE, PLAY) to the camera on a new thread. */
	final void sendLine(final String line) {
		final Socket s = socket;
		if (s == null) return;
		spawn(() -> {
			try {
				s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		});
	}

	void close() {
		closed = true;
		quiet(socket);
		quiet(server);
		quiet(relay);
		socket = null;
		server = null;
		relay = null;
		// A listening port is free only once the thread waiting on it has left; waiting for it lets a stream created right
		// after bind the same port.
		Thread a = acceptor;
		acceptor = null;
		if (a != null && a != Thread.currentThread()) {
			try {
				a.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	abstract void onFrame(MediaFrame f);

	/** The camera ended the stream or the connection broke. */
	abstract void ended();

	/** The stream could not start (1) or timed out (2). */
	abstract void failed(int code, String message);

	static Thread spawn(Runnable r) {
		Thread t = new Thread(r, "camera-stream");
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void quiet(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException ignored) {
		}
	}
}
