package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.camera.StandInCamera.Media;

/**
 * Stand-in camera: its HTTP servers (the JDK's HttpServer).
 *
 * <p>Port 8080 (modes 1 and 3): {@code /vermatch.txt} {"product_type","match_app_type","firmware_version",
 * "match_android_version"}; {@code /DCIMA/video_info.txt} the dv12 video list (see Dv12); {@code /media_list.json} the
 * CTP media list (see Ctp); {@code /dev_desc.txt} {"product_type","firmware_version","net_mode"} (net mode 1: the app
 * listens for live streams, 0: it connects to 2229); any other path is a file of the SD card ({@code /DCIMA/x.AVI}).
 *
 * <p>Port 80 (mode 2): {@code /cgi-bin/Config.cgi?action=get|set|del|dir&property=P[&value=V]...}. Answers are lines:
 * "0\nOK\n" then, for get, "Key=value" lines; errors "718\n???\n" (no SD card), "723\n???\n" (no such file),
 * "704\n???\n" (unknown property or value).
 * <ul>
 * <li>get Camera.Preview.RTSP.av: "Camera.Preview.RTSP.av=0" (no RTSP: the app takes {@code /cgi-bin/liveMJPEG});
 * get Camera.Menu.*: Videores, LoopingVideo (1MIN|2MIN|3MIN|5MIN), GSensor (OFF|LEVEL0..3), SoundRecord (ON|OFF),
 * FWversion; get Camera.Preview.MJPEG.status.*: Camera.Preview.MJPEG.status.record=Recording|Standby and
 * Camera.Preview.MJPEG.status.mode=Videomode;</li>
 * <li>set Video=record toggles recording, Video=capture takes a photo, TimeSettings=yyyy$MM$dd$HH$mm$ss$, Playback=
 * enter|exit|heartbeat, Videores, LoopingVideo, Camera.Menu.GSensor, SoundRecord, SD0=format (also sends the UDP line
 * "SD0.format.status=0" (or 1) to the client's address, port 9000), FactoryReset=Camera, Net.Dev.1.Type=AP with
 * Net=reset;</li>
 * <li>del property=$SD$DCIMA$name.AVI (the file's name with '/' written '$') deletes it;</li>
 * <li>dir (NodeQuery's request) property=Photo|Normal|Event, count=N, from=K: XML
 * {@code <DCIM><file><name>/SD/DCIMC/x.JPG</name><format>jpg</format><size>bytes</size>
 * <time>yyyy-MM-dd HH:mm:ss</time></file>...<amount>files here</amount><total>files of the type</total></DCIM>},
 * newest first, entries K to K+N-1; the listing is complete when K + amount reaches total.</li>
 * </ul>
 * Also on 80: {@code /SD/DCIMA/x.AVI} (or without /SD) the file, {@code /thumb/DCIMA/x.AVI} its cover (JPEG),
 * {@code /cgi-bin/liveMJPEG} the live view as multipart/x-mixed-replace;boundary=frame JPEG parts at 10 fps.
 */
final class Web {
	static final int STATUS_PORT = 9000;
	private final StandInCamera cam;

	Web(StandInCamera cam) {
		this.cam = cam;
		serve(8080, this::device);
		serve(80, this::cgi);
	}

	private interface Handler {
		void handle(HttpExchange x, String path) throws IOException;
	}

	private void serve(int port, Handler h) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> StandInCamera.daemon(r, "camera-http-" + port)));
			server.createContext("/", x -> {
				try {
					h.handle(x, x.getRequestURI().getPath());
				} catch (IOException | RuntimeException e) {
					StandInCamera.log("HTTP " + x.getRequestURI() + ": " + e);
				} finally {
					x.close();
				}
			});
			server.start();
			cam.keep(() -> server.stop(0));
		} catch (IOException e) {
			StandInCamera.log("port " + port + " not bound: " + e.getMessage());
		}
	}

	private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) x.getResponseBody().write(body);
	}

	private static void text(HttpExchange x, String body) throws IOException {
		reply(x, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the card by its path below the card ("DCIMA/x.AVI"), or 404. */
	private void file(HttpExchange x, String rel, boolean cover) throws IOException {
		Media m = rel.contains("..") ? null : cam.find(rel);
		if (m == null) {
			reply(x, 404, "text/plain", new byte[0]);
			return;
		}
		boolean jpeg = cover || !m.video();
		reply(x, 200, jpeg ? "image/jpeg" : "video/avi", cover ? cam.thumbnail(m) : Files.readAllBytes(m.file.toPath()));
	}

	private void device(HttpExchange x, String path) throws IOException {
		switch (path) {
			case "/vermatch.txt":
				text(x, "{\"product_type\":\"" + StandInCamera.PRODUCT + "\",\"match_app_type\":\"[\\\"" + StandInCamera.PRODUCT
						+ "\\\"]\",\"firmware_version\":\"" + StandInCamera.FIRMWARE
						+ "\",\"match_android_version\":\"[\\\"1.0\\\"]\"}");
				break;
			case "/DCIMA/video_info.txt":
				if (cam.sdCardPresent()) text(x, cam.dv12.videoInfo());
				else reply(x, 404, "text/plain", new byte[0]);
				break;
			case "/media_list.json":
				text(x, cam.ctp.mediaList());
				break;
			case "/dev_desc.txt":
				text(x, "{\"product_type\":\"" + StandInCamera.PRODUCT + "\",\"firmware_version\":\"" + StandInCamera.FIRMWARE
						+ "\",\"net_mode\":\"" + cam.get("netMode") + "\"}");
				break;
			default:
				file(x, path.substring(1), false);
		}
	}

	private void cgi(HttpExchange x, String path) throws IOException {
		if (path.equals("/cgi-bin/liveMJPEG")) {
			live(x);
		} else if (path.startsWith("/thumb/")) {
			file(x, path.substring(7), true);
		} else if (!path.equals("/cgi-bin/Config.cgi")) {
			file(x, path.startsWith("/SD/") ? path.substring(4) : path.substring(1), false);
		} else {
			String raw = x.getRequestURI().getRawQuery();
			List<String[]> q = new ArrayList<>();
			for (String kv : StandInCamera.split(raw, "&")) {
				int eq = kv.indexOf('=');
				q.add(eq < 0 ? new String[] {kv, ""} : new String[] {kv.substring(0, eq), Dv12.dec(kv.substring(eq + 1))});
			}
			text(x, config(x, q));
		}
	}

	private static final String OK = "0\nOK\n", NO_SD = "718\n???\n", NO_FILE = "723\n???\n", BAD = "704\n???\n";

	private String config(HttpExchange x, List<String[]> q) {
		Map<String, String> p = new LinkedHashMap<>();
		List<String> props = new ArrayList<>();
		for (int i = 0; i < q.size(); i++) {
			if (q.get(i)[0].equals("property")) {
				props.add(q.get(i)[1]);
				p.put(q.get(i)[1], i + 1 < q.size() && q.get(i + 1)[0].equals("value") ? q.get(i + 1)[1] : "");
			} else if (!q.get(i)[0].equals("value")) {
				p.put("." + q.get(i)[0], q.get(i)[1]);
			}
		}
		String action = p.getOrDefault(".action", ""), prop = props.isEmpty() ? "" : props.get(0), value = p.get(prop);
		switch (action) {
			case "get":
				switch (prop) {
					case "Camera.Preview.RTSP.av":
						return OK + "Camera.Preview.RTSP.av=0\n";
					case "Camera.Menu.*":
						return OK + "Videores=" + cam.get("cgi.Videores") + "\nLoopingVideo=" + cam.get("cgi.LoopingVideo")
								+ "\nGSensor=" + cam.get("cgi.GSensor") + "\nSoundRecord=" + cam.get("cgi.SoundRecord")
								+ "\nFWversion=" + StandInCamera.FIRMWARE + "\n";
					case "Camera.Preview.MJPEG.status.*":
						return OK + "Camera.Preview.MJPEG.status.record=" + (cam.recording() ? "Recording" : "Standby")
								+ "\nCamera.Preview.MJPEG.status.mode=Videomode\n";
					default:
						return BAD;
				}
			case "del": {
				Media m = cam.find(prop.replace('$', '/'));
				return m != null && m.file.delete() ? OK : NO_FILE;
			}
			case "dir":
				return dir(prop, p.get(".count"), p.get(".from"));
			case "set":
				break;
			default:
				return BAD;
		}
		switch (prop) {
			case "Video":
				if (value.equals("record")) return cam.record(!cam.recording()) ? OK : NO_SD;
				if (value.equals("capture")) return cam.takePhoto() != null ? OK : NO_SD;
				return BAD;
			case "TimeSettings":
				return cam.setClock(value, "yyyy$MM$dd$HH$mm$ss$") ? OK : BAD;
			case "Playback":
				return Arrays.asList("enter", "exit", "heartbeat").contains(value) ? OK : BAD;
			case "Videores":
				return store("cgi.Videores", value, "1080P30fps", "720P30fps", "720P60fps", "VGA");
			case "LoopingVideo":
				return store("cgi.LoopingVideo", value, "1MIN", "2MIN", "3MIN", "5MIN");
			case "Camera.Menu.GSensor":
				return store("cgi.GSensor", value, "OFF", "LEVEL0", "LEVEL1", "LEVEL2", "LEVEL3");
			case "SoundRecord":
				return store("cgi.SoundRecord", value, "ON", "OFF");
			case "SD0":
				if (!value.equals("format")) return BAD;
				boolean done = cam.format();
				byte[] line = ("SD0.format.status=" + (done ? 0 : 1) + "\n").getBytes(StandardCharsets.UTF_8);
				try (DatagramSocket udp = new DatagramSocket()) {
					udp.send(new DatagramPacket(line, line.length, x.getRemoteAddress().getAddress(), STATUS_PORT));
				} catch (IOException e) {
					StandInCamera.log("status line not sent: " + e);
				}
				return done ? OK : NO_SD;
			case "FactoryReset":
				if (!value.equals("Camera")) return BAD;
				cam.record(false);
				cam.resetSettings();
				return OK;
			case "Net.Dev.1.Type":
				return OK;
			default:
				return BAD;
		}
	}

	private String store(String key, String value, String... allowed) {
		if (!Arrays.asList(allowed).contains(value)) return BAD;
		cam.put(key, value);
		return OK;
	}

	private String dir(String type, String count, String from) {
		int kind = type.equals("Photo") ? 2 : type.equals("Event") ? 1 : type.equals("Normal") ? 0 : -2;
		if (kind == -2) return BAD;
		List<Media> all = cam.files(kind);
		int k = from != null && from.matches("\\d+") ? Integer.parseInt(from) : 0;
		int n = count != null && count.matches("\\d+") ? Integer.parseInt(count) : 16;
		List<Media> page = all.subList(Math.min(k, all.size()), Math.min(k + n, all.size()));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
		for (Media m : page) {
			b.append("<file><name>/SD/").append(m.rel()).append("</name><format>").append(m.video() ? "avi" : "jpg")
					.append("</format><size>").append(m.file.length()).append("</size><time>")
					.append(f.format(new java.util.Date(m.time()))).append("</time></file>\n");
		}
		return b.append("<amount>").append(page.size()).append("</amount>\n<total>").append(all.size())
				.append("</total>\n</DCIM>\n").toString();
	}

	private void live(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		try {
			for (long start = System.currentTimeMillis(), i = 0; ; i++) {
			byte[] jpeg = StandInCamera.jpeg(cam.picture(StandInCamera.W, StandInCamera.H, 0, cam.now()));
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			StandInCamera.sleep(Math.max(1, start + (i + 1) * 1000 / StandInCamera.FPS - System.currentTimeMillis()));
			}
		} catch (IOException closed) {
			// the player went away
		}
	}
}
