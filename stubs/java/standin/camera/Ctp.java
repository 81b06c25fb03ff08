package standin.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera.Media;

/**
 * Stand-in camera, page mode 3 ("CTP", the DeviceClient replacement): TCP 3333, one session at a time.
 *
 * <pre>
 * Wire format: one message per line, UTF-8, fields separated by TAB, values URL-encoded (UTF-8):
 *   app to camera:  PUT TAB topic [TAB key=value]...
 *   camera to app:  NTF TAB topic TAB errorType TAB [key=value]...      (errorType 0 = ok; becomes a NotifyInfo)
 * </pre>
 * 300 ms after a connection the camera greets it, unless a dv12 session of the same address is open (page mode 1 opens
 * both; the CTP side then stays silent) or a dv12 or CTP session of another address is open (APP_ACCESS error 3,
 * closed; a CTP session of the same address is replaced). The greeting:
 * UUID {uuid}, APP_ACCESS, KEEP_ALIVE_INTERVAL {timeout=30}, VIDEO_PARAM {w,h,format=0 (JPEG),fps,rate}, SD_STATUS
 * {online 1/0; sent again when the card goes in or out}, TF_CAP {left,total} (MB), VIDEO_CTRL {status 1/0},
 * VIDEO_DATE {dat}, VIDEO_PAR_CAR {par}, VIDEO_MIC {mic}, BOARD_VOICE {bvo}, VIDEO_LOOP {cyc minutes}; then
 * CTP_KEEP_ALIVE every 5 s.
 * Requests (PUT topic, params) and their notifications:
 * <ul>
 * <li>DATE_TIME {date yyyyMMddHHmmss} sets the clock;</li>
 * <li>OPEN_RT_STREAM / OPEN_PULL_RT_STREAM {w,h,format,fps}: front (channel 1) / rear (channel 2) live stream on a
 * connection the app makes to 2229 (net mode 0), else the camera connects to the app's 2224 / 2225 (net mode 1); the
 * same topic {w=320,h=180,format=0,fps=10,rate=8000} comes first, then the camera waits up to 5 s for either;
 * CLOSE_RT_STREAM / CLOSE_PULL_RT_STREAM: stops it, {status=1};</li>
 * <li>VIDEO_CTRL {status 1 start / 0 stop}: VIDEO_CTRL {status,path}; a stop that saved a clip adds VIDEO_FINISH
 * {status=0, desc = its media-list entry with escaped quotes}; error 2 without a card;</li>
 * <li>PHOTO_CTRL: PHOTO_CTRL {desc = the new photo's entry}; error 2 without a card;</li>
 * <li>FORMAT: FORMAT (error 2 without a card), TF_CAP; FACTORY_RESET: FACTORY_RESET, then the setting topics;</li>
 * <li>MEDIA_FILES_LIST {type 1 front / 2 rear}: FORWARD_ / BEHIND_MEDIA_FILES_LIST {type "1" files or "0" none,
 * path=/media_list.json}. HTTP 8080 serves that path as {"file_list":[{"y" 1 normal / 2 locked / 0 photo,
 * "f" "/DCIMA/name.AVI", "t" and "e" yyyyMMddHHmmss, "d" s, "h", "w", "p" fps, "c" "0" front, "s" bytes}]};</li>
 * <li>MULTI_COVER_FIGURE {paths, newline-separated}: {status "0"} (then 2226 serves those covers, see
 * StandInCamera; {status "1"} after the last), {status "1"} when none exists;</li>
 * <li>FILES_DELETE {paths}: {status=1, count}, error 1 when none was deleted;</li>
 * <li>TIME_AXIS_PLAY {path, offset s}: {status=1, path} (the next 2223 connection plays it), error 1 if unknown;</li>
 * <li>VIDEO_DATE {dat}, VIDEO_PAR_CAR {par}, VIDEO_MIC {mic}, BOARD_VOICE {bvo} (1/0): the same topic with the stored value.</li>
 * </ul>
 * Any other topic gets error 1.
 */
final class Ctp {
	private final StandInCamera cam;
	private final String uuid = UUID.randomUUID().toString();
	private volatile Session active;
	private volatile Socket waiting;

	Ctp(StandInCamera cam) {
		this.cam = cam;
		cam.listen(3333, this::session);
		cam.listen(2229, s -> waiting = s);
		cam.timer.scheduleAtFixedRate(() -> {
			Session a = active;
			if (a != null) a.send("CTP_KEEP_ALIVE", 0);
		}, 5, 5, TimeUnit.SECONDS);
	}

	private final class Session {
		final Socket socket;
		OutputStream out;
		String play;
		int playOffset;
		List<String> covers = new ArrayList<>();
		final StandInCamera.Pusher[] live = new StandInCamera.Pusher[3];

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String topic, int error, String... kv) {
			StringBuilder b = new StringBuilder("NTF\t").append(topic).append('\t').append(error);
			for (int i = 0; i + 1 < kv.length; i += 2) b.append('\t').append(kv[i]).append('=').append(Dv12.enc(kv[i + 1]));
			try {
				out.write((b + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				cam.forget(socket);
			}
		}
	}

	void sdChanged() {
		Session a = active;
		if (a == null) return;
		a.send("SD_STATUS", 0, "online", cam.sdCardPresent() ? "1" : "0");
		capacity(a);
	}

	private Session of(Socket s) {
		Session a = active;
		return a != null && a.socket.getInetAddress().equals(s.getInetAddress()) ? a : null;
	}

	/** Serves a 2223 connection when a TIME_AXIS_PLAY of its address is pending. */
	boolean servePlayback(Socket s) {
		Session a = of(s);
		Media m = a == null || a.play == null ? null : cam.find(a.play);
		if (m == null) return false;
		a.play = null;
		cam.play(s, m, a.playOffset, 1, false, end -> cam.forget(s));
		return true;
	}

	/** Serves a 2226 connection when covers of its address are pending. */
	boolean serveThumbnails(Socket s) {
		Session a = of(s);
		if (a == null || a.covers.isEmpty()) return false;
		List<String> list = a.covers;
		a.covers = new ArrayList<>();
		cam.thumbnails(s, list);
		a.send("MULTI_COVER_FIGURE", 0, "status", "1");
		return true;
	}

	private void session(Socket socket) {
		Session s = new Session(socket);
		try {
			s.out = socket.getOutputStream();
			StandInCamera.sleep(300);
			boolean quiet = cam.dv12.holds(socket.getInetAddress());
			Session old = active;
			if (cam.dv12.busyWithOther(socket.getInetAddress())) {
				s.send("APP_ACCESS", 3);
				return;
			}
			if (!quiet && old != null && !old.socket.isClosed()) {
				if (!old.socket.getInetAddress().equals(socket.getInetAddress())) {
					s.send("APP_ACCESS", 3);
					return;
				}
				cam.forget(old.socket);
			}
			if (!quiet) {
				active = s;
				s.send("UUID", 0, "uuid", uuid);
				s.send("APP_ACCESS", 0);
				s.send("KEEP_ALIVE_INTERVAL", 0, "timeout", "30");
				s.send("VIDEO_PARAM", 0, "w", "" + StandInCamera.W, "h", "" + StandInCamera.H, "format", "0", "fps", "5",
						"rate", "8000");
				s.send("SD_STATUS", 0, "online", cam.sdCardPresent() ? "1" : "0");
				capacity(s);
				s.send("VIDEO_CTRL", 0, "status", cam.recording() ? "1" : "0");
				settings(s);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split("\t");
				if (quiet || f.length < 2 || !"PUT".equals(f[0])) continue;
				Map<String, String> p = new LinkedHashMap<>();
				for (int i = 2; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					if (eq > 0) p.put(f[i].substring(0, eq), Dv12.dec(f[i].substring(eq + 1)));
				}
				handle(s, f[1], p);
			}
		} catch (IOException ignored) {
		} finally {
			if (active == s) active = null;
			for (StandInCamera.Pusher l : s.live) if (l != null) l.halt(true);
			cam.forget(socket);
		}
	}

	private void capacity(Session s) {
		long used = 0;
		for (Media m : cam.files(-1)) used += m.file.length();
		int total = cam.sdCardPresent() ? 32768 : 0;
		s.send("TF_CAP", 0, "left", "" + Math.max(0, total - (int) ((used + 1048575) >> 20)), "total", "" + total);
	}

	private void settings(Session s) {
		s.send("VIDEO_DATE", 0, "dat", cam.get("ctp.dat"));
		s.send("VIDEO_PAR_CAR", 0, "par", cam.get("ctp.par"));
		s.send("VIDEO_MIC", 0, "mic", cam.get("ctp.mic"));
		s.send("BOARD_VOICE", 0, "bvo", cam.get("ctp.bvo"));
		s.send("VIDEO_LOOP", 0, "cyc", cam.get("ctp.cyc"));
	}

	private void handle(Session s, String topic, Map<String, String> p) {
		switch (topic) {
			case "DATE_TIME":
				s.send(topic, cam.setClock(p.get("date"), "yyyyMMddHHmmss") ? 0 : 1, "date", p.get("date"));
				break;
			case "OPEN_RT_STREAM":
			case "OPEN_PULL_RT_STREAM": {
				int ch = topic.startsWith("OPEN_PULL") ? 2 : 1;
				if (s.live[ch] != null) s.live[ch].halt(true);
				s.send(topic, 0, "w", "" + StandInCamera.W, "h", "" + StandInCamera.H, "format", "0", "fps",
						"" + StandInCamera.FPS, "rate", "8000");
				cam.spawn("camera-live", () -> {
					for (int i = 0; i < 25 && !s.socket.isClosed(); i++) {
						Socket w = waiting, to = null;
						if (w != null && !w.isClosed() && w.getInetAddress().equals(s.socket.getInetAddress())) {
							waiting = null;
							to = w;
						}
						if (to == null) to = cam.connect(s.socket.getInetAddress(), ch == 1 ? 2224 : 2225, 1);
						if (to != null) {
							s.live[ch] = cam.live(to, ch, false);
							return;
						}
						StandInCamera.sleep(100);
					}
					StandInCamera.log("the app made no live stream connection");
				});
				break;
			}
			case "CLOSE_RT_STREAM":
			case "CLOSE_PULL_RT_STREAM": {
				int ch = topic.startsWith("CLOSE_PULL") ? 2 : 1;
				if (s.live[ch] != null) s.live[ch].halt(true);
				s.live[ch] = null;
				s.send(topic, 0, "status", "1");
				break;
			}
			case "VIDEO_CTRL": {
				cam.lastClip = null;
				if (!cam.record("1".equals(p.get("status")))) {
					s.send(topic, 2);
					break;
				}
				Media clip = cam.lastClip;
				s.send(topic, 0, "status", cam.recording() ? "1" : "0", "path", clip == null ? "" : "/" + clip.rel());
				if (clip != null) s.send("VIDEO_FINISH", 0, "status", "0", "desc", entry(clip).replace("\"", "\\\""));
				break;
			}
			case "PHOTO_CTRL": {
				Media m = cam.takePhoto();
				if (m == null) s.send(topic, 2);
				else s.send(topic, 0, "desc", entry(m).replace("\"", "\\\""));
				break;
			}
			case "FORMAT":
				s.send(topic, cam.format() ? 0 : 2);
				capacity(s);
				break;
			case "FACTORY_RESET":
				cam.record(false);
				cam.resetSettings();
				s.send(topic, 0);
				settings(s);
				break;
			case "MEDIA_FILES_LIST": {
				boolean rear = "2".equals(p.get("type"));
				boolean any = !rear && !cam.files(-1).isEmpty();
				s.send(rear ? "BEHIND_MEDIA_FILES_LIST" : "FORWARD_MEDIA_FILES_LIST", 0, "type", any ? "1" : "0", "path",
						"/media_list.json");
				break;
			}
			case "MULTI_COVER_FIGURE": {
				List<String> found = new ArrayList<>();
				for (String path : StandInCamera.split(p.get("paths"), "\n")) if (cam.find(path) != null) found.add(path);
				s.covers = found;
				s.send(topic, 0, "status", found.isEmpty() ? "1" : "0");
				break;
			}
			case "FILES_DELETE": {
				int n = 0;
				for (String path : StandInCamera.split(p.get("paths"), "\n")) {
					Media m = cam.find(path);
					if (m != null && m.file.delete()) n++;
				}
				s.send(topic, n > 0 ? 0 : 1, "status", "1", "count", "" + n);
				break;
			}
			case "TIME_AXIS_PLAY": {
				String path = p.get("path");
				boolean known = cam.find(path) != null;
				s.play = known ? path : null;
				String off = p.get("offset");
				s.playOffset = off != null && off.matches("\\d+") ? Integer.parseInt(off) : 0;
				s.send(topic, known ? 0 : 1, "status", "1", "path", path);
				break;
			}
			case "VIDEO_DATE":
			case "VIDEO_PAR_CAR":
			case "VIDEO_MIC":
			case "BOARD_VOICE": {
				String key = topic.equals("VIDEO_DATE") ? "dat" : topic.equals("VIDEO_PAR_CAR") ? "par"
						: topic.equals("VIDEO_MIC") ? "mic" : "bvo";
				String v = p.get(key);
				if ("1".equals(v) || "0".equals(v)) cam.put("ctp." + key, v);
				s.send(topic, 0, key, cam.get("ctp." + key));
				break;
			}
			default:
				s.send(topic, 1);
		}
	}

	/** One media-list entry (JSON object) of a file. */
	String entry(Media m) {
		int[] i = m.info();
		return "{\"y\":" + (m.kind == 2 ? 0 : m.kind + 1) + ",\"f\":\"/" + m.rel() + "\",\"t\":\"" + m.stem()
				+ "\",\"e\":\"" + StandInCamera.stamp(m.time() + i[3] * 1000L) + "\",\"d\":" + i[3] + ",\"h\":" + i[1]
				+ ",\"w\":" + i[0] + ",\"p\":" + i[2] + ",\"c\":\"0\",\"s\":" + m.file.length() + "}";
	}

	String mediaList() {
		List<String> items = new ArrayList<>();
		for (Media m : cam.files(-1)) items.add(entry(m));
		return "{\"file_list\":[" + String.join(",", items) + "]}";
	}
}
