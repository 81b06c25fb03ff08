package standin.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import standin.camera.StandInCamera.Media;

/**
 * Stand-in camera, page mode 0 ("GK", the GKDevice replacement): TCP 6000. Lines are UTF-8, fields TAB-separated; the
 * first line of a connection says what it is:
 * <ul>
 * <li>{@code SESSION}: answered {@code OK TAB uuid}; then requests, one line each, answered {@code OK [TAB field]...}
 * or {@code ERR TAB reason};</li>
 * <li>{@code STREAM TAB channel}: live frames (MediaFrame, VIDEO as H.264) until closed;</li>
 * <li>{@code PLAY TAB name}: the file played as MediaFrame (INFO, H.264 VIDEO and AUDIO, END), in real time; the client
 * may send PAUSE / PLAY / STOP lines;</li>
 * <li>{@code DOWNLOAD TAB name}: {@code OK TAB size} and the file's bytes, or {@code ERR}.</li>
 * </ul>
 * Names are the card's file names ("20240101120000.AVI", photos ".JPG"); types 0 normal video, 1 event (locked) video,
 * 2 photo. Requests: CAPACITY (max channels: 1); RECSTATUS (1 recording); RECORD 0|1 (the new status; ERR without a
 * card); RECTIME (resolution 0..2, time 0..2 = 1/3/5 min); SETRECTIME r t; SYNCTIME yyyyMMddHHmmss; PHOTO (the name);
 * LIST type (OK TAB n, then n lines name TAB thumbName TAB type TAB size TAB ms); INFO name (type, size, ms); IFRAME name
 * (OK TAB length, then that many bytes: the cover JPEG); LOCK / UNLOCK / DELETE name; SENSOR, SETSENSOR 0..3 (G-sensor
 * level); VOLUME, SETVOLUME 0..2; ISP, SETISP 0..3 (image mirror/flip); AUDIO, SETAUDIO 0|1 (0 = sound recorded);
 * FIRMWARE (version); FORMAT (the card is emptied, progress runs to 100 in one second); FORMATPROGRESS (percent);
 * RESET (settings to defaults).
 */
final class Gk {
	private final StandInCamera cam;
	private final String uuid = UUID.randomUUID().toString();
	private volatile long formatStart;

	Gk(StandInCamera cam) {
		this.cam = cam;
		cam.listen(6000, this::connection);
	}

	private void connection(Socket s) {
		try {
			OutputStream out = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String[] first = String.valueOf(in.readLine()).split("\t");
			Media m = first.length > 1 ? cam.find(first[1]) : null;
			switch (first[0]) {
				case "SESSION":
					line(out, "OK", uuid);
					for (String l; (l = in.readLine()) != null; ) request(out, l.split("\t"));
					break;
				case "STREAM":
					cam.live(s, "2".equals(first.length > 1 ? first[1] : "") ? 2 : 1, true);
					return;
				case "PLAY":
					if (m != null) {
						cam.play(s, m, 0, 1, true, end -> cam.forget(s));
						return;
					}
					line(out, "ERR", "no such file");
					break;
				case "DOWNLOAD":
					if (m == null) {
						line(out, "ERR", "no such file");
						break;
					}
					byte[] data = Files.readAllBytes(m.file.toPath());
					line(out, "OK", "" + data.length);
					out.write(data);
					out.flush();
					s.shutdownOutput();
					in.read();
					break;
				default:
					line(out, "ERR", "unknown connection");
			}
		} catch (IOException ignored) {
		}
		cam.forget(s);
	}

	private static void line(OutputStream out, String... fields) throws IOException {
		out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private void request(OutputStream out, String[] r) throws IOException {
		String a = r.length > 1 ? r[1] : "", b = r.length > 2 ? r[2] : "";
		Media m = cam.find(a);
		switch (r[0]) {
			case "CAPACITY":
				line(out, "OK", "1");
				return;
			case "RECSTATUS":
				line(out, "OK", cam.recording() ? "1" : "0");
				return;
			case "RECORD":
				if (cam.record("1".equals(a))) line(out, "OK", cam.recording() ? "1" : "0");
				else line(out, "ERR", "no sd card");
				return;
			case "RECTIME":
				line(out, "OK", cam.get("gk.resolution"), cam.get("gk.time"));
				return;
			case "SETRECTIME":
				if (a.matches("[0-2]") && b.matches("[0-2]")) {
					cam.put("gk.resolution", a);
					cam.put("gk.time", b);
					line(out, "OK");
				} else {
					line(out, "ERR", "out of range");
				}
				return;
			case "SYNCTIME":
				ok(out, cam.setClock(a, "yyyyMMddHHmmss"));
				return;
			case "PHOTO":
				Media photo = cam.takePhoto();
				if (photo != null) line(out, "OK", photo.name());
				else line(out, "ERR", "no sd card");
				return;
			case "LIST":
				List<Media> list = cam.files(a.matches("[0-2]") ? Integer.parseInt(a) : 3);
				StringBuilder body = new StringBuilder("OK\t" + list.size() + "\n");
				for (Media f : list) {
					body.append(f.name()).append('\t').append(f.stem()).append("_thm.JPG\t").append(f.kind).append('\t')
							.append(f.file.length()).append('\t').append(f.info()[3] * 1000).append('\n');
				}
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
				return;
			case "INFO":
				if (m != null) line(out, "OK", "" + m.kind, "" + m.file.length(), "" + m.info()[3] * 1000);
				else line(out, "ERR", "no such file");
				return;
			case "IFRAME":
				if (m == null) {
					line(out, "ERR", "no such file");
					return;
				}
				byte[] jpeg = cam.thumbnail(m);
				line(out, "OK", "" + jpeg.length);
				out.write(jpeg);
				out.flush();
				return;
			case "LOCK":
			case "UNLOCK":
				ok(out, cam.lock(m, r[0].equals("LOCK")));
				return;
			case "DELETE":
				ok(out, m != null && m.file.delete());
				return;
			case "SENSOR":
			case "VOLUME":
			case "ISP":
			case "AUDIO":
				line(out, "OK", cam.get(key(r[0])));
				return;
			case "SETSENSOR":
			case "SETVOLUME":
			case "SETISP":
			case "SETAUDIO":
				String key = key(r[0].substring(3)), max = key.endsWith("volume") ? "2" : key.endsWith("audio") ? "1" : "3";
				boolean valid = a.matches("[0-" + max + "]");
				if (valid) cam.put(key, a);
				ok(out, valid);
				return;
			case "FIRMWARE":
				line(out, "OK", StandInCamera.FIRMWARE);
				return;
			case "FORMAT":
				formatStart = System.currentTimeMillis();
				ok(out, cam.format());
				return;
			case "FORMATPROGRESS":
				line(out, "OK", "" + Math.min(100, (System.currentTimeMillis() - formatStart) / 10));
				return;
			case "RESET":
				cam.record(false);
				cam.resetSettings();
				line(out, "OK");
				return;
			default:
				line(out, "ERR", "unknown request");
		}
	}

	private static String key(String request) {
		switch (request) {
			case "SENSOR":
				return "gk.sensor";
			case "VOLUME":
				return "gk.volume";
			case "ISP":
				return "gk.mirror";
			default:
				return "gk.audio";
		}
	}

	private static void ok(OutputStream out, boolean ok) throws IOException {
		if (ok) line(out, "OK");
		else line(out, "ERR", "failed");
	}
}
