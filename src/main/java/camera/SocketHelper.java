/*
 * A process-wide singleton owns at most one bound DatagramSocket. start binds it and launches a
 * daemon thread that reads packets until the socket closes. stop closes the socket, which makes
 * the blocked receive throw and the thread end.
 */
package camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import logging.Logger;

/**
 * Listens for the status lines a page mode 2 camera sends to the app over UDP on port 9000 (text lines such as
 * "status=0"). One receive thread per start(); each packet goes to the listener on that thread.
 */
public class SocketHelper {

	public static final int PORT = 9000;

	private static SocketHelper instance;

	private DatagramSocket socket;
	private PacketListener packetListener;

	public static synchronized SocketHelper getInstance() {
		if (instance == null) {
			instance = new SocketHelper();
		}
		return instance;
	}

	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
	}

	/**
	 * Does nothing while already listening; a port that cannot be bound is logged and nothing is received.
	 */
	public synchronized void start() {
		if (socket != null) {
			return;
		}
		try {
			socket = new DatagramSocket(null);
			// Address reuse must be set before binding, which is why the socket is created unbound
			// with null. A port still held by a recently closed socket can then be bound again.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(PORT));
		} catch (SocketException e) {
			Logger.error("UDP status port %s not bound: %s", PORT, e);
			socket = null;
			return;
		}
		// The thread keeps its own reference. After a stop and a new start replace the field, an
		// old thread still watches only its own closed socket and ends.
		final DatagramSocket receiving = socket;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// One buffer serves every packet, so a listener that keeps the packet's data past
				// onPacket sees it overwritten by the next one. Datagrams longer than 1024 bytes
				// are cut off.
				byte[] buffer = new byte[1024];
				while (!receiving.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						receiving.receive(packet);
					} catch (IOException e) {
						break;
					}
					// Read once per packet into a local, so setPacketListener may change or clear
					// the listener between the null check and the call without harm.
					PacketListener listener = packetListener;
					if (listener != null) {
						listener.onPacket(packet);
					}
				}
			}
		}, "udp-status");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public interface PacketListener {
		void onPacket(DatagramPacket datagramPacket);
	}
}
