/*
 * start sets running, starts the thread and waits up to 2 s on the bound latch. run binds both
 * loopback sockets and counts the latch down either way. It then starts an accept thread and loops
 * receiving datagrams into one 64 KiB buffer, writing each to the current client. The acceptor
 * swaps client, and the relay clears it on a write error, so each reads it once into a local.
 * stopStream clears running and closes the sockets. That makes the blocking receive and accept
 * throw, and both loops end.
 */
package task;

import com.jieli.lib.stream.util.Dbug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Local relay between a camera stream and the video view. The stream (RealtimeStream or
 * PlaybackStream, configured with the same port pair) sends its media frames as UDP datagrams, one
 * frame each, to 127.0.0.1:localPort; they are written unchanged to the client of the TCP server
 * on 127.0.0.1:serverPort, which the view plays as tcp://127.0.0.1:serverPort. Frames that arrive
 * while no client is connected are dropped. The frames carry their own format and rates, so the
 * format, rates and peer port handed in are not needed.
 */
public class LiveStreamer extends Thread {
	private static final String TAG = "LiveStreamer";
	private final int serverPort;
	/**
	 * run reads this when binding, so it must be set before start.
	 */
	private int localPort = 6666;
	private volatile boolean running;
	private volatile DatagramSocket udpSocket;
	private volatile ServerSocket serverSocket;
	private volatile Socket client;
	/**
	 * Counted down once, in run's finally, so start stops waiting on success and on failure alike.
	 */
	private final CountDownLatch bound = new CountDownLatch(1);

	public LiveStreamer(int serverPort, int format) {
		super(TAG + "-" + serverPort);
		setDaemon(true);
		this.serverPort = serverPort;
	}

	public void setFrameRate(int frameRate) {
	}

	public void setSampleRate(int sampleRate) {
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setPeerPort(int peerPort) {
	}

	/**
	 * Returns once both sockets are bound (or failed), so the view may connect right after.
	 */
	@Override
	public synchronized void start() {
		running = true;
		super.start();
		try {
			// If binding takes longer than 2 s, start returns anyway.
			bound.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Keeps the caller's interrupt flag set rather than dropping it.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			serverSocket = new ServerSocket();
			// Address reuse lets a new relay bind the same port while earlier connections are
			// still closing.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(loopback, serverPort));
			// Created unbound, so the reuse option can be set before bind.
			udpSocket = new DatagramSocket(null);
			udpSocket.setReuseAddress(true);
			udpSocket.bind(new InetSocketAddress(loopback, localPort));
		} catch (IOException e) {
			Dbug.e(TAG, "bind " + serverPort + "/" + localPort + ": " + e);
			// A failed bind clears running, so the check below closes whatever was opened and run
			// ends without relaying.
			running = false;
		} finally {
			bound.countDown();
		}
		if (!running) {
			close();
			return;
		}
		Dbug.i(TAG, "relay " + localPort + " -> tcp " + serverPort);
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						Socket s = serverSocket.accept();
						s.setTcpNoDelay(true);
						// A new connection replaces the old one, which is closed, so only the
						// newest viewer gets frames.
						Socket old = client;
						client = s;
						closeQuietly(old);
					} catch (IOException e) {
						// accept throws once close() shuts the server socket, which ends this
						// thread.
						break;
					}
				}
			}
		}, TAG + "-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		// 65536 bytes hold any UDP datagram, so a frame isn't cut short.
		byte[] buffer = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (running) {
			try {
				udpSocket.receive(packet);
			} catch (IOException e) {
				break;
			}
			Socket s = client;
			if (s != null) {
				try {
					OutputStream out = s.getOutputStream();
					out.write(packet.getData(), packet.getOffset(), packet.getLength());
					out.flush();
				} catch (IOException e) {
					// A failed write, as when the viewer goes away, drops that client. Frames are
					// then dropped until the acceptor sets a new one.
					client = null;
					closeQuietly(s);
				}
			}
		}
		close();
	}

	public void stopStream() {
		running = false;
		close();
	}

	public void release() {
		stopStream();
	}

	/**
	 * Called from both stopStream and the end of run. Closing a socket that is already closed has
	 * no effect.
	 */
	private void close() {
		if (udpSocket != null) {
			udpSocket.close();
		}
		closeQuietly(serverSocket);
		closeQuietly(client);
		client = null;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
