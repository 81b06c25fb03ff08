package standin.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.camera.StandInCamera.Media;

/**
 * Stand-in camera, page mode 1 ("dv12", the app's CommandHub): TCP 2222, one session at a time.
 *
 * <pre>
 * Wire format: one message per line, UTF-8, fields separated by TAB, every field URL-encoded (UTF-8, space as "+"):
 *   app to camera:  SET|GET  TAB itemId TAB cmdNumber [TAB param]...     (SET = sendCommand, GET = requestStatus)
 *   camera to app:  ACK|NTF  TAB itemId TAB cmdNumber TAB param [TAB param]...
 * ACK answers a request with the same itemId and cmdNumber; NTF is sent unprompted. Both become
 * StateInfo{cmdNumber, param[]} with at least one param.
 * </pre>
 * On connect the camera sends NTF 1 0029 "0" ("-1" while a session of another address is open; a new connection from
 * the same address replaces the old session). Handshake: 0598 (item 0002) is answered with a challenge; 0599 is
 * answered "0" only when its second param is the key "ACMECORP" (no answer otherwise). Commands (item 1 unless said; answers are ACK params):
 * <ul>
 * <li>GET 0011 SD card "1"/"0"; 0026 "0", "DCIMA"; 0027 recording "1"/"0"; 0037 "0"; 0052 "0"; 0041 "0",
 * "DCIMA/video_info.txt" (the video list on HTTP 8080; "-1" without a card); 0050 "0", resolution, live open "1"/"0";
 * 2000 video size 0..2; 2002 loop length 1..3 (1-based); 2009 G-sensor 0..3; 3101 record voice 0/1;</li>
 * <li>SET 0001 "1" photo mode: "1"; 0013 shoot: "0" (photo saved) / "-1"; 0014 / 0015 start / stop recording: the
 * new state "1"/"0", then NTF 0027 with it ("0" when starting without a card); 0010 format: "0" / "-1";
 * 0004 factory reset: "0"; 0035: "0"; 0034 close: "0", then the camera ends the session; 0040 time
 * "yyyy MM dd HH mm ss": "0"; 2000/2002/2009/3101 value: the stored value (out of range keeps the old one);</li>
 * <li>SET 0031 enter browsing: the playback mode "1" (port 2223); 0032 leave browsing: "0"; 0058 v: "0", v;
 * 0043 path, offsetS, mode ("1" download, else play), index: "0", "200000" (frame period in us), path, offset, mode,
 * then the file streams on the playback sink (port 2223, see StandInCamera) in real time, or four times faster for a
 * download; "-1" for an unknown file; 0046 stop: "0";</li>
 * <li>SET 0050 resolution: opens the live stream, the camera connects to the app's port 2224 (front, channel 1), then
 * "0", resolution, "1"/"0"; 0051: closes it, "0";</li>
 * <li>item 2: 0550 firmware version; 0551 product type; 0554 name (no extension) unlocks that video: "0" / "-1".</li>
 * </ul>
 * Anything else is answered "-1".
 */
final class Dv12 {
	private final StandInCamera cam;
	private volatile Session active;

	Dv12(StandInCamera cam) {
		this.cam = cam;
		cam.listen(2222, this::session);
	}

	/** True while a dv12 session from this address is open (the CTP side keeps quiet then). */
	boolean holds(InetAddress peer) {
		Session s = active;
		return s != null && s.socket.getInetAddress().equals(peer);
	}

	/** True while a dv12 session from another address is open: the camera is busy with another phone. */
	boolean busyWithOther(InetAddress peer) {
		Session s = active;
		return s != null && !s.socket.getInetAddress().equals(peer);
	}

	void sdChanged() {
		Session s = active;
		if (s != null) s.send("NTF", "1", "0011", cam.sdCardPresent() ? "1" : "0");
	}

	/** A playback connection (2223, or 2226 in browsing mode 2) for the open session. */
	void attachSink(Socket sink) {
		Session s = active;
		if (s == null) {
			cam.forget(sink);
			return;
		}
		synchronized (s) {
			if (s.player != null) s.player.halt(false);
			if (s.sink != null) cam.forget(s.sink);
			s.sink = sink;
			if (s.pending != null) s.startPlay(s.pending);
		}
	}

	private final class Session {
		final Socket socket;
		OutputStream out;
		Socket sink;
		String[] pending;
		StandInCamera.Pusher player, live;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String kind, String item, String cmd, String... params) {
			StringBuilder b = new StringBuilder(kind).append('\t').append(item).append('\t').append(cmd);
			for (String p : params.length == 0 ? new String[] {"0"} : params) b.append('\t').append(enc(p));
			try {
				out.write((b + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				cam.forget(socket);
			}
		}

		/** Plays on the sink, which stays open for the next "0043". */
		synchronized void startPlay(String[] p) {
			pending = null;
			if (player != null) player.halt(false);
			Media m = cam.find(p[0]);
			if (m == null || sink == null) return;
			int offset = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : 0;
			player = cam.play(sink, m, offset, p.length > 2 && "1".equals(p[2]) ? 4 : 1, false, null);
		}

		void stopAll() {
			if (player != null) player.halt(true);
			if (live != null) live.halt(true);
			if (sink != null) cam.forget(sink);
		}
	}

	private void session(Socket socket) {
		Session s = new Session(socket);
		try {
			s.out = socket.getOutputStream();
			Session old = active;
			if (old != null && !old.socket.isClosed()) {
				if (!old.socket.getInetAddress().equals(socket.getInetAddress())) {
					s.send("NTF", "1", "0029", "-1");
					return;
				}
				old.stopAll();
				cam.forget(old.socket);
			}
			active = s;
			s.send("NTF", "1", "0029", "0");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split("\t", -1);
				if (f.length < 3) continue;
				String[] p = new String[f.length - 3];
				for (int i = 0; i < p.length; i++) p[i] = dec(f[i + 3]);
				if (!handle(s, "GET".equals(f[0]), dec(f[1]), dec(f[2]), p)) break;
			}
		} catch (IOException ignored) {
		} finally {
			if (active == s) active = null;
			s.stopAll();
			cam.forget(socket);
		}
	}

	/** Answers one request; false ends the session. */
	private boolean handle(Session s, boolean query, String item, String cmd, String[] p) {
		String p0 = p.length > 0 ? p[0] : "";
		String sd = cam.sdCardPresent() ? "1" : "0";
		switch (item + "/" + cmd) {
			case "0002/0598":
				s.send("ACK", item, cmd, Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8));
				break;
			case "0002/0599":
				if (p.length > 1 && "ACMECORP".equals(p[1])) s.send("ACK", item, cmd, "0");
				else StandInCamera.log("dv12: wrong key in 0599");
				break;
			case "1/0011":
				s.send("ACK", item, cmd, sd);
				break;
			case "1/0026":
				s.send("ACK", item, cmd, "0", StandInCamera.NORMAL);
				break;
			case "1/0027":
				s.send("ACK", item, cmd, cam.recording() ? "1" : "0");
				break;
			case "1/0041":
				if (cam.sdCardPresent()) s.send("ACK", item, cmd, "0", "DCIMA/video_info.txt");
				else s.send("ACK", item, cmd, "-1");
				break;
			case "1/0050":
				if (!query) {
					if (s.live != null) s.live.halt(true);
					Socket to = cam.connect(s.socket.getInetAddress(), 2224, 20);
					s.live = to == null ? null : cam.live(to, 1, false);
				}
				s.send("ACK", item, cmd, "0", query || p0.isEmpty() ? "1" : p0, s.live != null && s.live.alive() ? "1" : "0");
				break;
			case "1/0051":
				if (s.live != null) s.live.halt(true);
				s.live = null;
				s.send("ACK", item, cmd, "0");
				break;
			case "1/2000":
			case "1/2002":
			case "1/2009":
			case "1/3101":
				String key = "dv." + cmd;
				int max = cmd.equals("2009") ? 3 : cmd.equals("3101") ? 1 : 2, min = cmd.equals("2002") ? 1 : 0;
				if (!query && p0.matches("\\d") && Integer.parseInt(p0) >= min && Integer.parseInt(p0) <= max + min) {
					cam.put(key, p0);
				}
				s.send("ACK", item, cmd, cam.get(key));
				break;
			case "1/0001":
				s.send("ACK", item, cmd, "1");
				break;
			case "1/0013":
				s.send("ACK", item, cmd, cam.takePhoto() != null ? "0" : "-1");
				break;
			case "1/0014":
			case "1/0015":
				cam.record(cmd.equals("0014"));
				String state = cam.recording() ? "1" : "0";
				s.send("ACK", item, cmd, state);
				s.send("NTF", item, "0027", state);
				break;
			case "1/0010":
				s.send("ACK", item, cmd, cam.format() ? "0" : "-1");
				break;
			case "1/0004":
				cam.record(false);
				cam.resetSettings();
				s.send("ACK", item, cmd, "0");
				break;
			case "1/0040":
				s.send("ACK", item, cmd, cam.setClock(p0, "yyyy MM dd HH mm ss") ? "0" : "-1");
				break;
			case "1/0031":
				s.send("ACK", item, cmd, "1");
				break;
			case "1/0032":
			case "1/0046":
				if (s.player != null) s.player.halt(false);
				s.send("ACK", item, cmd, "0");
				break;
			case "1/0058":
				s.send("ACK", item, cmd, "0", p0.isEmpty() ? "0" : p0);
				break;
			case "1/0043":
				if (cam.find(p0) == null || p.length < 2) {
					s.send("ACK", item, cmd, "-1");
					break;
				}
				String mode = p.length > 2 && "1".equals(p[2]) ? "1" : "0";
				s.send("ACK", item, cmd, "0", "200000", p0, p[1], mode);
				synchronized (s) {
					if (s.sink != null) s.startPlay(p);
					else s.pending = p;
				}
				break;
			case "1/0034":
				s.send("ACK", item, cmd, "0");
				return false;
			case "2/0550":
				s.send("ACK", item, cmd, StandInCamera.FIRMWARE);
				break;
			case "2/0551":
				s.send("ACK", item, cmd, StandInCamera.PRODUCT);
				break;
			case "2/0554":
				s.send("ACK", item, cmd, cam.lock(cam.find(p0), false) ? "0" : "-1");
				break;
			case "1/0037":
			case "1/0052":
			case "1/0035":
				s.send("ACK", item, cmd, "0");
				break;
			default:
				s.send("ACK", item, cmd, "-1");
		}
		return true;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The video list of HTTP DCIMA/video_info.txt: {"file_list":[{"f","t","d","y" (1 locked),"r"}]}. */
	String videoInfo() {
		List<String> items = new ArrayList<>();
		for (Media m : cam.files(-1)) {
			if (!m.video()) continue;
			items.add("{\"f\":\"" + m.rel() + "\",\"t\":\"" + m.stem() + "\",\"d\":\"" + m.info()[3] + "\",\"y\":" + m.kind
					+ ",\"r\":8000}");
		}
		return "{\"file_list\":[" + String.join(",", items) + "]}";
	}
}
