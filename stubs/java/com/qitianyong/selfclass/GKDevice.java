package com.qitianyong.selfclass;

import android.os.Looper;

import com.gknetsdk.GKAudioInfo;
import com.gknetsdk.GKCapacity;
import com.gknetsdk.GKChannel;
import com.gknetsdk.GKFileInfo;
import com.gknetsdk.GKFireware;
import com.gknetsdk.GKFrameHead;
import com.gknetsdk.GKISPInfo;
import com.gknetsdk.GKNetSDK;
import com.gknetsdk.GKRecordStatus;
import com.gknetsdk.GKRecordTime;
import com.gknetsdk.GKSensor;
import com.qitianyong.tobus.Message2EventBus;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.camera2.CameraUtil;
import standin.camera.MediaFrame;

/**
 * Stand-in (stubs/) for the GK camera SDK's device of page mode 0: a TCP client of the stand-in camera's GK session
 * (camera address via CameraUtil.deviceAddress, port 6000; wire format in {@code standin.camera.Gk}).
 *
 * <p>{@link #setConnected(boolean)} may be called on the main thread: true connects on a worker thread and posts
 * {@code Message2EventBus{__what=13}} on {@code EventBus.getDefault()} when the session is open, 12 when the connection
 * fails or is lost later (a check every 3 s); false disconnects quietly and is harmless when not connected.
 * {@link #setCallBack} chooses who receives the frames of the open streams. {@link #setAudioInfo} and
 * {@link #setISPInfo} called on the main thread are sent on a worker thread (result true = queued).
 *
 * <p>Every other method blocks until the camera answers (call it off the main thread, e.g. in DeviceCommandApi's
 * Observables on Schedulers.io()) and reports failure as null, false, 0 or -1 as said:
 * <ul>
 * <li>{@code GKCapacity getCapacity()}; {@code long openStream(GKChannel)} live stream id (0 failed), frames go to the
 * callback: {@code stream_callback(head.__type, data, head)}, __type 1 H.264 access unit, 2 PCM 8000 Hz mono 16-bit;
 * {@code boolean closeStream(long)};</li>
 * <li>{@code GKRecordStatus getRecordStatus()}; {@code int setRecord(int 1 start / 0 stop)} the new status, -1
 * failed (no SD card); {@code GKRecordTime getRecordTime()}; {@code boolean setRecordTime(GKRecordTime)};
 * {@code boolean syncTime()} sets the camera's clock to the phone's; {@code boolean takePhoto()};</li>
 * <li>{@code List<GKFileInfo> listFiles(int type)} (0 normal videos, 1 event videos, 2 photos; null failed), newest
 * first; {@code boolean queryFileInfo(GKFileInfo)} fills __type, __size, __total_time (ms) by __name;
 * {@code byte[] getIFrame(GKFileInfo)} the file's cover as JPEG; {@code boolean lockFile / unlockFile /
 * deleteFile(GKFileInfo)};</li>
 * <li>{@code long startDownload(GKFileInfo, String dir)} id (0 failed): writes {@code dir/<name>.temp}, renamed to
 * {@code dir/<name>} when complete (NUL characters in dir are dropped); {@code int getDownloadProgress(long)} 0..100,
 * -1 failed or unknown; {@code boolean stopDownload(long)} stops it and deletes the .temp file;</li>
 * <li>{@code long startPlayback(GKFileInfo)} playback id (0 failed), frames go to the callback;
 * {@code boolean playbackCommand(long, int)} 0x2001 stop, 0x2002 pause, 0x2003 resume;
 * {@code int getPlaybackPosition(long)} position in ms (the file's length once it ended), -1 unknown;</li>
 * <li>{@code GKSensor getSensor()} / {@code boolean setSensor(GKSensor)}; {@code int getVolume()} 0..2 /
 * {@code boolean setVolume(int)}; {@code GKISPInfo getISPInfo()} / {@code setISPInfo}; {@code GKAudioInfo
 * getAudioInfo()} / {@code setAudioInfo}; {@code GKFireware getFirmware()}; {@code boolean startFormat()},
 * {@code int getFormatProgress()} 0..100; {@code boolean reset()} (factory settings).</li>
 * </ul>
 */
public final class GKDevice {
	private static final GKDevice INSTANCE = new GKDevice();
	private static final int PORT = 6000;
	private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "gk-device");
		t.setDaemon(true);
		return t;
	});
	private final AtomicLong ids = new AtomicLong();
	private final Map<Long, Socket> streams = new ConcurrentHashMap<>();
	private final Map<Long, int[]> positions = new ConcurrentHashMap<>();
	private final Map<Long, Download> downloads = new ConcurrentHashMap<>();
	private volatile GKNetSDK.callback callback;
	private Socket session;
	private DataInputStream in;
	private volatile boolean wanted;
	private volatile int generation;

	private GKDevice() {
	}

	public static GKDevice getInstance() {
		return INSTANCE;
	}

	public boolean setConnected(boolean on) {
		wanted = on;
		worker.execute(on ? this::open : this::close);
		return true;
	}

	private void open() {
		synchronized (this) {
			if (session == null) {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host(), PORT), 5000);
					session = s;
					in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					if (!"OK".equals(call("SESSION")[0])) throw new IOException("refused");
				} catch (IOException | RuntimeException e) {
					close();
					post(12);
					return;
				}
				final int gen = ++generation;
				worker.execute(() -> watch(gen));
			}
		}
		post(13);
	}

	/** Checks the session every 3 s while it is wanted; a lost session posts 12. */
	private void watch(int gen) {
		while (true) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			if (!wanted || gen != generation) return;
			if (request("CAPACITY") == null && !isConnected()) {
				if (wanted && gen == generation) post(12);
				return;
			}
		}
	}

	public synchronized boolean isConnected() {
		return session != null;
	}

	public void setCallBack(GKNetSDK.callback cb) {
		callback = cb;
	}

	private static String host() {
		return CameraUtil.deviceAddress("192.168.1.1");
	}

	private static void post(int what) {
		Message2EventBus m = new Message2EventBus();
		m.__what = what;
		EventBus.getDefault().post(m);
	}

	private synchronized void close() {
		if (session != null) {
			try {
				session.close();
			} catch (IOException ignored) {
			}
		}
		session = null;
		in = null;
	}

	/** Sends one request line and reads the answer's fields; throws when the session breaks. */
	private synchronized String[] call(String line) throws IOException {
		if (session == null) throw new IOException("not connected");
		OutputStream out = session.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return readLine(in).split("\t", -1);
	}

	/** The answer's fields after "OK", or null on ERR or a broken session (which is closed). */
	private synchronized String[] request(String... fields) {
		try {
			String[] r = call(String.join("\t", fields));
			return "OK".equals(r[0]) ? r : null;
		} catch (IOException e) {
			close();
			return null;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) throw new IOException("closed");
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private int number(String... fields) {
		String[] r = request(fields);
		return r == null || r.length < 2 ? -1 : Integer.parseInt(r[1]);
	}

	private boolean ok(String... fields) {
		return request(fields) != null;
	}

	private static String name(GKFileInfo f) {
		return f == null || f.__name == null ? "" : new String(f.__name, StandardCharsets.UTF_8).trim();
	}

	// ---- streams ----

	/** Opens a media connection ("STREAM n" or "PLAY name") and hands its frames to the callback. */
	private long media(String first, boolean playback) {
		final long id = ids.incrementAndGet();
		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host(), PORT), 5000);
			s.getOutputStream().write((first + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return 0;
		}
		streams.put(id, s);
		if (playback) positions.put(id, new int[] {0});
		worker.execute(() -> {
			try {
				DataInputStream d = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				for (MediaFrame f; (f = MediaFrame.read(d)) != null; ) {
					int[] pos = positions.get(id);
					if (pos != null && f.type != MediaFrame.INFO) pos[0] = f.time;
					GKNetSDK.callback cb = callback;
					if (cb != null && (f.type == MediaFrame.VIDEO || f.type == MediaFrame.AUDIO)) {
						GKFrameHead head = new GKFrameHead();
						head.__type = f.type == MediaFrame.AUDIO ? 2 : 1;
						cb.stream_callback(head.__type, f.data, head);
					}
				}
			} catch (IOException ignored) {
			}
			streams.remove(id);
		});
		return id;
	}

	public GKCapacity getCapacity() {
		int n = number("CAPACITY");
		if (n < 0) return null;
		GKCapacity c = new GKCapacity();
		c.__max_channel = n;
		return c;
	}

	public long openStream(GKChannel channel) {
		return isConnected() ? media("STREAM\t" + (channel == null ? 1 : channel.__no), false) : 0;
	}

	public boolean closeStream(long id) {
		Socket s = streams.remove(id);
		positions.remove(id);
		if (s == null) return false;
		try {
			s.close();
		} catch (IOException ignored) {
		}
		return true;
	}

	public long startPlayback(GKFileInfo file) {
		return isConnected() ? media("PLAY\t" + name(file), true) : 0;
	}

	public boolean playbackCommand(long id, int cmd) {
		Socket s = streams.get(id);
		if (cmd == 0x2001) return closeStream(id);
		if (s == null || (cmd != 0x2002 && cmd != 0x2003)) return false;
		try {
			s.getOutputStream().write((cmd == 0x2002 ? "PAUSE\n" : "PLAY\n").getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int getPlaybackPosition(long id) {
		int[] pos = positions.get(id);
		return pos == null ? -1 : pos[0];
	}

	// ---- recording, photos, time ----

	public GKRecordStatus getRecordStatus() {
		int n = number("RECSTATUS");
		if (n < 0) return null;
		GKRecordStatus s = new GKRecordStatus();
		s.__status = n;
		return s;
	}

	public int setRecord(int on) {
		return number("RECORD", on == 1 ? "1" : "0");
	}

	public GKRecordTime getRecordTime() {
		String[] r = request("RECTIME");
		if (r == null || r.length < 3) return null;
		GKRecordTime t = new GKRecordTime();
		t.__resolution = Integer.parseInt(r[1]);
		t.__time = Integer.parseInt(r[2]);
		return t;
	}

	public boolean setRecordTime(GKRecordTime t) {
		return t != null && ok("SETRECTIME", "" + t.__resolution, "" + t.__time);
	}

	public boolean syncTime() {
		return ok("SYNCTIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
	}

	public boolean takePhoto() {
		return ok("PHOTO");
	}

	// ---- files ----

	public synchronized List<GKFileInfo> listFiles(int type) {
		String[] r = request("LIST", "" + type);
		if (r == null) return null;
		List<GKFileInfo> list = new ArrayList<>();
		try {
			for (int i = Integer.parseInt(r[1]); i > 0; i--) {
				String[] f = readLine(in).split("\t");
				GKFileInfo info = new GKFileInfo();
				info.__name = f[0].getBytes(StandardCharsets.UTF_8);
				info.__thum_name = f[1].getBytes(StandardCharsets.UTF_8);
				info.__type = Integer.parseInt(f[2]);
				info.__size = Long.parseLong(f[3]);
				info.__total_time = Integer.parseInt(f[4]);
				list.add(info);
			}
		} catch (IOException e) {
			close();
			return null;
		}
		return list;
	}

	public boolean queryFileInfo(GKFileInfo file) {
		String[] r = request("INFO", name(file));
		if (r == null || r.length < 4) return false;
		file.__type = Integer.parseInt(r[1]);
		file.__size = Long.parseLong(r[2]);
		file.__total_time = Integer.parseInt(r[3]);
		return true;
	}

	public synchronized byte[] getIFrame(GKFileInfo file) {
		String[] r = request("IFRAME", name(file));
		if (r == null) return null;
		try {
			byte[] data = new byte[Integer.parseInt(r[1])];
			in.readFully(data);
			return data;
		} catch (IOException e) {
			close();
			return null;
		}
	}

	public boolean lockFile(GKFileInfo file) {
		return ok("LOCK", name(file));
	}

	public boolean unlockFile(GKFileInfo file) {
		return ok("UNLOCK", name(file));
	}

	public boolean deleteFile(GKFileInfo file) {
		return ok("DELETE", name(file));
	}

	// ---- downloads ----

	private static final class Download {
		volatile int progress;
		volatile boolean cancelled;
		File temp;
	}

	public long startDownload(GKFileInfo file, String dir) {
		final String name = name(file);
		final File folder = new File(dir == null ? "" : dir.replace("\0", ""));
		final Socket s = new Socket();
		final long size;
		final DataInputStream d;
		try {
			s.connect(new InetSocketAddress(host(), PORT), 5000);
			s.getOutputStream().write(("DOWNLOAD\t" + name + "\n").getBytes(StandardCharsets.UTF_8));
			d = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			String[] r = readLine(d).split("\t");
			if (!"OK".equals(r[0])) throw new IOException(r.length > 1 ? r[1] : "refused");
			size = Long.parseLong(r[1]);
		} catch (IOException | RuntimeException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			return 0;
		}
		final long id = ids.incrementAndGet();
		final Download dl = new Download();
		folder.mkdirs();
		dl.temp = new File(folder, name + ".temp");
		downloads.put(id, dl);
		worker.execute(() -> {
			long got = 0;
			try (FileOutputStream out = new FileOutputStream(dl.temp)) {
				byte[] buf = new byte[8192];
				for (int n; got < size && !dl.cancelled && (n = d.read(buf, 0, (int) Math.min(buf.length, size - got))) > 0; ) {
					out.write(buf, 0, n);
					got += n;
					dl.progress = (int) (got * 99 / Math.max(1, size));
				}
			} catch (IOException ignored) {
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
			if (!dl.cancelled && got == size && dl.temp.renameTo(new File(folder, name))) dl.progress = 100;
			else if (!dl.cancelled) dl.progress = -1;
			if (dl.cancelled) dl.temp.delete();
		});
		return id;
	}

	public int getDownloadProgress(long id) {
		Download dl = downloads.get(id);
		return dl == null ? -1 : dl.progress;
	}

	public boolean stopDownload(long id) {
		Download dl = downloads.remove(id);
		if (dl == null) return false;
		dl.cancelled = true;
		dl.temp.delete();
		return true;
	}

	// ---- settings ----

	public GKSensor getSensor() {
		int n = number("SENSOR");
		if (n < 0) return null;
		GKSensor s = new GKSensor();
		s.__lever = n;
		return s;
	}

	public boolean setSensor(GKSensor s) {
		return s != null && ok("SETSENSOR", "" + s.__lever);
	}

	public int getVolume() {
		return number("VOLUME");
	}

	public boolean setVolume(int volume) {
		return ok("SETVOLUME", "" + volume);
	}

	public GKISPInfo getISPInfo() {
		int n = number("ISP");
		if (n < 0) return null;
		GKISPInfo i = new GKISPInfo();
		i.__image_mir = n;
		return i;
	}

	public boolean setISPInfo(GKISPInfo info) {
		return info != null && offMain("SETISP", "" + info.__image_mir);
	}

	public GKAudioInfo getAudioInfo() {
		int n = number("AUDIO");
		if (n < 0) return null;
		GKAudioInfo a = new GKAudioInfo();
		a.__record_status = n;
		return a;
	}

	public boolean setAudioInfo(GKAudioInfo info) {
		return info != null && offMain("SETAUDIO", "" + info.__record_status);
	}

	/** Sends at once off the main thread; on the main thread queues it and answers true. */
	private boolean offMain(final String... fields) {
		if (Looper.myLooper() != Looper.getMainLooper()) return ok(fields);
		worker.execute(() -> ok(fields));
		return true;
	}

	public GKFireware getFirmware() {
		String[] r = request("FIRMWARE");
		if (r == null) return null;
		GKFireware f = new GKFireware();
		f.__version = (r[1] + "\0").getBytes(StandardCharsets.UTF_8);
		return f;
	}

	public boolean startFormat() {
		return ok("FORMAT");
	}

	public int getFormatProgress() {
		return number("FORMATPROGRESS");
	}

	public boolean reset() {
		return ok("RESET");
	}
}
