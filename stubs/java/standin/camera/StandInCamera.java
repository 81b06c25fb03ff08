package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Stand-in camera (stubs/, a plain stand-in for the dash camera, a device): one small pure-JDK program that answers all
 * four camera families on 127.0.0.1 at the ports the app's code gives. Start it in-process with
 * {@code StandInCamera cam = StandInCamera.start(sdDir); ... cam.stop();} or standalone with
 * {@code mvn -q -o compile exec:java -Dexec.mainClass=standin.camera.StandInCamera -Dexec.args=<sdDir>} (default
 * ./camera-sd; it runs until stopped).
 *
 * <p>State: the folder given is its SD card, {@code DCIMA/} normal videos, {@code DCIMB/} locked (event) videos,
 * {@code DCIMC/} photos, named {@code yyyyMMddHHmmss.AVI|JPG} by the camera's clock (set by the app's time sync). Videos
 * are MJPEG AVI files (see {@link Avi}), photos JPEG. An empty card gets three normal and two locked four-second clips and
 * three photos spread over two days. A stopped recording is saved as one clip of its length (at most 10 s), a photo as
 * one JPEG; format empties the card, reset restores the settings; {@link #setSdCardPresent(boolean)} takes the card
 * out for tests. Settings live in {@link #settings} (keys and ranges in each family's class).
 *
 * <p>Ports (TCP unless said otherwise; "camera" = this program listens, "app" = the app listens and the camera connects
 * to the address of the app's control session):
 * <ul>
 * <li>2222 camera: page mode 1 dv12 command channel ({@link Dv12});</li>
 * <li>3333 camera: page mode 3 CTP command channel ({@link Ctp}); silent for an address that holds a dv12 session,
 * refusing while another address holds one;</li>
 * <li>2223 camera: playback stream. It serves a pending CTP TIME_AXIS_PLAY of that address, else it waits as the sink of
 * the dv12 session's next "0043";</li>
 * <li>2226 camera: mode 3 thumbnails when a MULTI_COVER_FIGURE request of that address is pending, else the dv12
 * playback sink (browsing mode 2);</li>
 * <li>2224 / 2225 app: live front / rear stream. The camera connects there after dv12 "0050" (mode 1 AVPlayer) or CTP
 * OPEN_RT_STREAM / OPEN_PULL_RT_STREAM (mode 3 RealtimeStream net mode 1);</li>
 * <li>2229 camera: mode 3 live stream for RealtimeStream net mode 0; a connection made there (before or up to 5 s after
 * the open request) is used instead of connecting out;</li>
 * <li>8080 camera: HTTP of modes 1 and 3 ({@link Web}); 80 camera: mode 2 {@code /cgi-bin/Config.cgi} ({@link Web});
 * UDP 9000 app: mode 2 status lines; 21 camera: FTP ({@link Ftp}); 6000 camera: mode 0 GK session ({@link Gk}).</li>
 * </ul>
 * Frames on every media stream: {@link MediaFrame}. Ports below 1024 need the right to bind them; a port that cannot be
 * bound is reported and the other families still run.
 */
public final class StandInCamera {
	public static final String NORMAL = "DCIMA", LOCKED = "DCIMB", PHOTOS = "DCIMC";
	public static final int W = 320, H = 180, FPS = 10;
	static final String FIRMWARE = "V2.1.0-standin", PRODUCT = "RCC-24";

	public final File sd;
	public final Map<String, String> settings = new LinkedHashMap<>();
	final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> daemon(r, "camera-timer"));
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;
	private boolean sdPresent = true, recording;
	private long recordStart, clockOffset;
	Dv12 dv12;
	Ctp ctp;

	private StandInCamera(File sd) {
		this.sd = sd;
	}

	public static StandInCamera start(File sdDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StandInCamera cam = new StandInCamera(sdDir);
		cam.resetSettings();
		for (String d : new String[] {NORMAL, LOCKED, PHOTOS}) new File(sdDir, d).mkdirs();
		if (cam.files(-1).isEmpty()) cam.createSamples();
		cam.dv12 = new Dv12(cam);
		cam.ctp = new Ctp(cam);
		cam.listen(2223, s -> {
			if (!cam.ctp.servePlayback(s)) cam.dv12.attachSink(s);
		});
		cam.listen(2226, s -> {
			if (!cam.ctp.serveThumbnails(s)) cam.dv12.attachSink(s);
		});
		new Web(cam);
		new Gk(cam);
		try {
			cam.open.add(Ftp.start(cam));
		} catch (Exception | LinkageError e) {
			log("FTP on 21 not started: " + e);
		}
		return cam;
	}

	public static void main(String[] args) throws Exception {
		StandInCamera cam = start(new File(args.length > 0 ? args[0] : "camera-sd"));
		log("running, SD card " + cam.sd.getAbsolutePath());
		Runtime.getRuntime().addShutdownHook(new Thread(cam::stop));
		Thread.currentThread().join();
	}

	public void stop() {
		running = false;
		for (Closeable c : open) quiet(c);
		open.clear();
		timer.shutdownNow();
	}

	static void log(String s) {
		System.out.println("[stand-in camera] " + s);
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	void spawn(String name, Runnable r) {
		daemon(r, name).start();
	}

	/** Keeps a socket, server or stream to close at stop. */
	<T extends Closeable> T keep(T c) {
		open.add(c);
		return c;
	}

	void forget(Closeable c) {
		open.remove(c);
		quiet(c);
	}

	static void quiet(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException | RuntimeException ignored) {
		}
	}

	/** Accepts connections on 127.0.0.1:port, each handled on its own thread. */
	void listen(int port, Consumer<Socket> handler) {
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			keep(server);
			spawn("camera-" + port, () -> {
				while (running) {
					try {
						Socket s = server.accept();
						keep(s);
						s.setTcpNoDelay(true);
						spawn("camera-" + port + "-conn", () -> handler.accept(s));
					} catch (IOException e) {
						return;
					}
				}
			});
		} catch (IOException e) {
			log("port " + port + " not bound: " + e.getMessage());
		}
	}

	/** Connects to the app (live streams the app listens for), trying every 100 ms. */
	Socket connect(InetAddress host, int port, int tries) {
		for (int i = 0; i < tries && running; i++) {
			try {
				Socket s = keep(new Socket(host, port));
				s.setTcpNoDelay(true);
				return s;
			} catch (IOException e) {
				sleep(100);
			}
		}
		return null;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- settings, clock, recording ----

	synchronized void resetSettings() {
		settings.clear();
		String[] defaults = {"gk.resolution", "0", "gk.time", "1", "gk.sensor", "2", "gk.volume", "1", "gk.mirror", "0",
				"gk.audio", "0", "dv.2000", "0", "dv.2002", "2", "dv.2009", "1", "dv.3101", "1", "cgi.Videores", "1080P30fps",
				"cgi.LoopingVideo", "3MIN", "cgi.GSensor", "LEVEL1", "cgi.SoundRecord", "ON", "ctp.dat", "1", "ctp.par", "0",
				"ctp.mic", "1", "ctp.bvo", "1", "ctp.cyc", "3", "netMode", "1"};
		for (int i = 0; i < defaults.length; i += 2) settings.put(defaults[i], defaults[i + 1]);
	}

	synchronized String get(String key) {
		return settings.get(key);
	}

	synchronized void put(String key, String value) {
		settings.put(key, value);
	}

	/** Puts the card in or takes it out; an open dv12 or CTP session is told (NTF 0011 / SD_STATUS and TF_CAP). */
	public void setSdCardPresent(boolean present) {
		synchronized (this) {
			sdPresent = present;
		}
		dv12.sdChanged();
		ctp.sdChanged();
	}

	public synchronized boolean sdCardPresent() {
		return sdPresent;
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** Sets the camera's clock from the app's time text in the given pattern; false if it does not parse. */
	boolean setClock(String text, String pattern) {
		try {
			clockOffset = new SimpleDateFormat(pattern, Locale.US).parse(text).getTime() - System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	synchronized boolean recording() {
		return recording;
	}

	/** Starts or stops recording; false without an SD card. A stop saves the clip and returns it via {@link #lastClip}. */
	synchronized boolean record(boolean on) {
		if (on && !sdPresent) return false;
		if (on && !recording) recordStart = now();
		if (!on && recording) {
			int seconds = (int) Math.max(1, Math.min(10, (now() - recordStart) / 1000));
			lastClip = createVideo(new File(sd, NORMAL), recordStart, seconds, 2);
		}
		recording = on;
		return true;
	}

	Media lastClip;

	/** Takes a photo; null without an SD card. */
	synchronized Media takePhoto() {
		if (!sdPresent) return null;
		long t = now();
		while (new File(new File(sd, PHOTOS), stamp(t) + ".JPG").exists()) t += 1000;
		File f = new File(new File(sd, PHOTOS), stamp(t) + ".JPG");
		try {
			java.nio.file.Files.write(f.toPath(), jpeg(picture(640, 360, 3, t)));
			f.setLastModified(t);
			return new Media(f);
		} catch (IOException e) {
			return null;
		}
	}

	synchronized boolean format() {
		if (!sdPresent) return false;
		for (Media m : files(-1)) m.file.delete();
		return true;
	}

	/** Moves a video between the normal and the locked folder. */
	synchronized boolean lock(Media m, boolean lock) {
		if (m == null || m.kind == 2 || (m.kind == 1) == lock) return false;
		File to = new File(new File(sd, lock ? LOCKED : NORMAL), m.file.getName());
		return m.file.renameTo(to);
	}

	// ---- the card's files ----

	/** A file on the card: kind 0 normal video, 1 locked video, 2 photo. */
	static final class Media {
		final File file;
		final int kind;

		Media(File file) {
			this.file = file;
			String dir = file.getParentFile().getName();
			kind = dir.equals(PHOTOS) ? 2 : dir.equals(LOCKED) ? 1 : 0;
		}

		String name() {
			return file.getName();
		}

		String stem() {
			String n = name();
			return n.substring(0, n.lastIndexOf('.'));
		}

		/** Folder and name, e.g. "DCIMA/20240101120000.AVI". */
		String rel() {
			return file.getParentFile().getName() + "/" + name();
		}

		long time() {
			try {
				return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stem()).getTime();
			} catch (Exception e) {
				return file.lastModified();
			}
		}

		boolean video() {
			return kind != 2;
		}

		/** {width, height, fps, duration in s}. */
		int[] info() {
			if (video()) {
				Avi a = Avi.info(file);
				return a == null ? new int[] {W, H, 5, 0} : new int[] {a.width, a.height, a.fps, a.durationMs() / 1000};
			}
			try (javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(file)) {
				javax.imageio.ImageReader r = ImageIO.getImageReaders(in).next();
				r.setInput(in);
				return new int[] {r.getWidth(0), r.getHeight(0), 0, 0};
			} catch (Exception e) {
				return new int[] {640, 360, 0, 0};
			}
		}
	}

	/** Files of one kind (-1 all), newest first; none without an SD card. */
	synchronized List<Media> files(int kind) {
		List<Media> list = new ArrayList<>();
		if (!sdPresent) return list;
		for (String d : new String[] {NORMAL, LOCKED, PHOTOS}) {
			File[] fs = new File(sd, d).listFiles(f -> f.isFile() && f.getName().matches("\\d{14}\\.(AVI|JPG)"));
			if (fs == null) continue;
			for (File f : fs) {
				Media m = new Media(f);
				if (kind < 0 || m.kind == kind) list.add(m);
			}
		}
		list.sort((a, b) -> b.name().compareTo(a.name()));
		return list;
	}

	/** Finds a file by any path that ends in its folder and name, or by its bare name or stem. */
	synchronized Media find(String path) {
		if (path == null) return null;
		String p = path.replace('\\', '/');
		for (Media m : files(-1)) {
			if (p.endsWith("/" + m.rel()) || p.equals(m.rel()) || p.equals(m.name()) || p.equals(m.stem())) return m;
		}
		return null;
	}

	static String stamp(long t) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(t));
	}

	private void createSamples() throws IOException {
		long day = 24 * 3600 * 1000L, t = now();
		long[] normal = {t - day - 2 * 3600_000, t - day - 3600_000, t - 2 * 3600_000};
		long[] locked = {t - day - 1800_000, t - 3600_000};
		long[] photos = {t - day - 3 * 3600_000, t - 3 * 3600_000, t - 1800_000};
		for (long n : normal) createVideo(new File(sd, NORMAL), n, 4, 0);
		for (long n : locked) createVideo(new File(sd, LOCKED), n, 4, 1);
		for (long n : photos) {
			File f = new File(new File(sd, PHOTOS), stamp(n) + ".JPG");
			java.nio.file.Files.write(f.toPath(), jpeg(picture(640, 360, 3, n)));
			f.setLastModified(n);
		}
	}

	private Media createVideo(File dir, long start, int seconds, int look) {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < seconds * 5; i++) frames.add(jpeg(picture(W, H, look, start + i * 200)));
		File f = new File(dir, stamp(start) + ".AVI");
		try {
			Avi.write(f, W, H, 5, frames, pcm(seconds * 1000, 0));
			f.setLastModified(start);
			return new Media(f);
		} catch (IOException e) {
			log("cannot write " + f + ": " + e);
			return null;
		}
	}

	// ---- pictures and sound ----

	private static final Color[] LOOKS = {new Color(20, 40, 110), new Color(20, 100, 40), new Color(110, 30, 30),
			new Color(60, 120, 170)};

	/** A generated picture: a background per look, a bar moving with the time, a red dot while recording. */
	BufferedImage picture(int w, int h, int look, long t) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setColor(LOOKS[look % LOOKS.length]);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect((int) (t / 25 % w), h / 4, w / 20, h / 2);
		g.setColor(Color.YELLOW);
		long s = t / 1000;
		for (int i = 0; i < 6; i++) if ((s >> i & 1) != 0) g.fillRect(w - (i + 2) * w / 20, h - h / 8, w / 30, h / 12);
		if (look < 2 && recording()) {
			g.setColor(Color.RED);
			g.fillOval(w / 30, h / 20, w / 20, w / 20);
		}
		g.dispose();
		return img;
	}

	static byte[] jpeg(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static BufferedImage scale(byte[] jpeg, int w, int h) throws IOException {
		BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return img;
	}

	/** A 440 Hz tone, 8000 Hz mono 16-bit little-endian, starting at sample position from ms. */
	static byte[] pcm(int ms, long fromMs) {
		byte[] b = new byte[ms * 16];
		long first = fromMs * 8;
		for (int i = 0; i < ms * 8; i++) {
			int v = (int) (3000 * Math.sin(2 * Math.PI * 440 * (first + i) / 8000.0));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	/** The cover of a file: a photo scaled to 160x90, a video's first frame. */
	byte[] thumbnail(Media m) throws IOException {
		if (m.video()) {
			Avi a = Avi.read(m.file);
			return a.video.isEmpty() ? jpeg(picture(W, H, m.kind, m.time())) : a.video.get(0);
		}
		return jpeg(scale(java.nio.file.Files.readAllBytes(m.file.toPath()), 160, 90));
	}

	// ---- streaming ----

	/** A thread pushing frames to one socket until halted or the peer goes. */
	final class Pusher extends Thread {
		final Socket socket;
		volatile boolean halted, paused;

		Pusher(Socket socket, Runnable body) {
			super(body, "camera-push");
			setDaemon(true);
			this.socket = socket;
		}

		/** Stops pushing; close also closes the socket (live streams), else it stays for the next play. */
		void halt(boolean close) {
			halted = true;
			if (close) forget(socket);
			if (Thread.currentThread() != this) {
				try {
					join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		boolean alive() {
			return running && !halted && !socket.isClosed();
		}

		/** Reads control lines the client may send: "PAUSE", "PLAY", "STOP". */
		void control() throws IOException {
			InputStream in = socket.getInputStream();
			StringBuilder line = new StringBuilder();
			while (in.available() > 0) {
				int c = in.read();
				if (c < 0) throw new IOException("closed");
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				String cmd = line.toString().trim();
				line.setLength(0);
				if (cmd.equals("PAUSE")) paused = true;
				else if (cmd.equals("PLAY")) paused = false;
				else if (cmd.equals("STOP")) halted = true;
			}
		}
	}

	/** Live frames of a channel (1 front, 2 rear): video at 10 fps and 100 ms of audio per frame. */
	Pusher live(Socket s, int channel, boolean h264) {
		Pusher[] self = new Pusher[1];
		self[0] = new Pusher(s, () -> {
			long start = System.currentTimeMillis();
			try {
				OutputStream out = s.getOutputStream();
				for (int seq = 0; self[0].alive(); seq++) {
					int t = (int) (System.currentTimeMillis() - start);
					BufferedImage img = picture(W, H, channel - 1, now());
					new MediaFrame(MediaFrame.VIDEO, h264 ? MediaFrame.H264 : MediaFrame.JPEG, channel, W, H, seq, t,
							h264 ? H264.encode(img) : jpeg(img)).write(out);
					new MediaFrame(MediaFrame.AUDIO, MediaFrame.PCM, channel, 8000, 1, seq, t, pcm(1000 / FPS, t)).write(out);
					long next = start + (seq + 1) * 1000L / FPS;
					sleep(Math.max(1, next - System.currentTimeMillis()));
				}
			} catch (IOException ignored) {
			} finally {
				forget(s);
			}
		});
		self[0].start();
		return self[0];
	}

	/**
	 * Plays a video from offset seconds: INFO, its frames at their positions (speed 1 real time, 4 for downloads),
	 * END; then calls done with true when the end was reached. Photos play as one PHOTO frame.
	 */
	Pusher play(Socket s, Media m, int offsetS, int speed, boolean h264, Consumer<Boolean> done) {
		Pusher[] self = new Pusher[1];
		self[0] = new Pusher(s, () -> {
			boolean end = false;
			try {
				OutputStream out = s.getOutputStream();
				int[] info = m.info();
				MediaFrame.info("path=" + m.rel() + "\nduration=" + info[3] + "\nfps=" + info[2] + "\nrate=8000\nwidth="
						+ info[0] + "\nheight=" + info[1]).write(out);
				if (!m.video()) {
					new MediaFrame(MediaFrame.PHOTO, MediaFrame.JPEG, 1, info[0], info[1], 0, 0,
							java.nio.file.Files.readAllBytes(m.file.toPath())).write(out);
				} else {
					Avi a = Avi.read(m.file);
					int fps = Math.max(1, a.fps), first = Math.max(0, Math.min(offsetS * fps, a.video.size()));
					long clock = System.currentTimeMillis();
					for (int i = first; i < a.video.size() && self[0].alive(); i++) {
						self[0].control();
						while (self[0].paused && self[0].alive()) {
							sleep(50);
							self[0].control();
							clock = System.currentTimeMillis();
						}
						int t = i * 1000 / fps;
						byte[] v = a.video.get(i);
						byte[] video = h264 ? H264.encode(ImageIO.read(new java.io.ByteArrayInputStream(v))) : v;
						new MediaFrame(MediaFrame.VIDEO, h264 ? MediaFrame.H264 : MediaFrame.JPEG, 1, a.width, a.height, i, t,
								video).write(out);
						if (i < a.audio.size()) {
							new MediaFrame(MediaFrame.AUDIO, MediaFrame.PCM, 1, 8000, 1, i, t, a.audio.get(i)).write(out);
						}
						clock += 1000 / fps / speed;
						sleep(Math.max(1, clock - System.currentTimeMillis()));
					}
				}
				if (self[0].alive()) {
					MediaFrame.end(m.info()[3] * 1000).write(out);
					end = true;
				}
			} catch (IOException ignored) {
			} finally {
				if (done != null) done.accept(end);
			}
		});
		self[0].start();
		return self[0];
	}

	/** Sends the covers of the given paths (INFO path, THUMB) and END; closes the socket. */
	void thumbnails(Socket s, List<String> paths) {
		try {
			OutputStream out = s.getOutputStream();
			int seq = 0;
			for (String p : paths) {
				Media m = find(p);
				if (m == null) continue;
				byte[] jpeg = thumbnail(m);
				BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
				MediaFrame.info("path=" + p).write(out);
				new MediaFrame(MediaFrame.THUMB, MediaFrame.JPEG, 1, img.getWidth(), img.getHeight(), seq++, 0, jpeg).write(out);
			}
			MediaFrame.end(0).write(out);
			s.shutdownOutput();
			s.setSoTimeout(5000);
			new DataInputStream(s.getInputStream()).read();
		} catch (IOException ignored) {
		} finally {
			forget(s);
		}
	}

	static List<String> split(String s, String sep) {
		return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(sep)));
	}
}
