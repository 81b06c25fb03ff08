package com.jieli.lib.dv.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in (stubs/) for the camera SDK's control client of page mode 3: a TCP client of the camera's CTP channel
 * (port 3333; wire format and topics in the stand-in camera's {@code standin.camera.Ctp}). It connects and writes on its
 * own threads; the connection states (see {@link OnConnectStateListener}), notifications and send results are delivered
 * on the main looper. It counts as connected (state 0) once the camera has greeted it, so a camera that keeps quiet
 * (page mode 1, where the dv12 channel is in session) never replaces the dv12 channel in ControlManager.
 * Each tryTo... request ends with {@code onResponse(1)} when it was sent, 0 when it was not.
 */
public class DeviceClient {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "device-client");
		t.setDaemon(true);
		return t;
	});
	private final List<OnNotifyListener> notifyListeners = new CopyOnWriteArrayList<>();
	private final List<OnConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
	private volatile Socket socket;
	private volatile boolean connected;
	private volatile String address = "";

	public DeviceClient(Context context) {
	}

	public boolean create(String ip, int port) {
		return connect(ip, port);
	}

	public boolean connect(final String ip, final int port) {
		close(false);
		address = ip == null ? "" : ip;
		final Socket s = new Socket();
		socket = s;
		Thread t = new Thread(() -> run(s, ip, port), "device-client-reader");
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void run(Socket s, String ip, int port) {
		try {
			s.connect(new InetSocketAddress(ip, port), 5000);
		} catch (IOException | IllegalArgumentException e) {
			if (socket == s) state(3);
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split("\t");
				if (f.length < 3 || !"NTF".equals(f[0])) continue;
				Map<String, String> params = new LinkedHashMap<>();
				for (int i = 3; i < f.length; i++) {
					int eq = f[i].indexOf('=');
					if (eq > 0) params.put(f[i].substring(0, eq), decode(f[i].substring(eq + 1)));
				}
				final NotifyInfo info = new NotifyInfo(f[1], parse(f[2]), params);
				if (!connected && socket == s) {
					connected = true;
					state(0);
				}
				main.post(() -> {
					for (OnNotifyListener l : notifyListeners) l.onNotify(info);
				});
			}
		} catch (IOException ignored) {
		}
		if (socket == s) {
			boolean was = connected;
			connected = false;
			socket = null;
			state(was ? 4 : 3);
		}
	}

	private void close(boolean report) {
		Socket s = socket;
		socket = null;
		boolean was = connected;
		connected = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		if (report && was) state(1);
	}

	public void disconnect() {
		close(true);
	}

	public void release() {
		close(true);
		state(-1);
		writer.shutdown();
	}

	public boolean isConnected() {
		return connected;
	}

	public String getAddress() {
		return address;
	}

	public void registerNotifyListener(OnNotifyListener l) {
		if (l != null && !notifyListeners.contains(l)) notifyListeners.add(l);
	}

	public void unregisterNotifyListener(OnNotifyListener l) {
		notifyListeners.remove(l);
	}

	public void registerConnectStateListener(OnConnectStateListener l) {
		if (l != null && !stateListeners.contains(l)) stateListeners.add(l);
	}

	public void unregisterConnectStateListener(OnConnectStateListener l) {
		stateListeners.remove(l);
	}

	private void state(final int state) {
		main.post(() -> {
			for (OnConnectStateListener l : stateListeners) l.onStateChanged(state);
		});
	}

	/** Sends "PUT topic key=value..." on the writer thread and reports the outcome. */
	private void put(final SendResponse response, final String topic, final String... kv) {
		StringBuilder b = new StringBuilder("PUT\t").append(topic);
		for (int i = 0; i + 1 < kv.length; i += 2) b.append('\t').append(kv[i]).append('=').append(encode(kv[i + 1]));
		final byte[] line = (b + "\n").getBytes(StandardCharsets.UTF_8);
		final Socket s = socket;
		Runnable send = () -> {
			int code = 0;
			try {
				if (connected && s != null) {
					OutputStream out = s.getOutputStream();
					out.write(line);
					out.flush();
					code = 1;
				}
			} catch (IOException ignored) {
			}
			final int result = code;
			if (response != null) main.post(() -> response.onResponse(result));
		};
		if (writer.isShutdown()) send.run();
		else writer.execute(send);
	}

	public void tryToSyncDevDate(String date, SendResponse response) {
		put(response, "DATE_TIME", "date", date);
	}

	public void tryToOpenRTStream(int cameraType, int codec, int width, int height, int fps, SendResponse response) {
		put(response, cameraType == 2 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM", "w", "" + width, "h", "" + height,
				"format", "" + codec, "fps", "" + fps);
	}

	public void tryToCloseRTStream(int cameraType, SendResponse response) {
		put(response, cameraType == 2 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM");
	}

	public void tryToRecordVideo(boolean start, SendResponse response) {
		put(response, "VIDEO_CTRL", "status", start ? "1" : "0");
	}

	public void tryToTakePhoto(SendResponse response) {
		put(response, "PHOTO_CTRL");
	}

	public void tryToFormatTFCard(SendResponse response) {
		put(response, "FORMAT");
	}

	public void tryToFactoryReset(SendResponse response) {
		put(response, "FACTORY_RESET");
	}

	/** type: 1 front camera, 2 rear camera. */
	public void tryToRequestMediaFiles(int type, SendResponse response) {
		put(response, "MEDIA_FILES_LIST", "type", "" + type);
	}

	public void tryToRequestVideoCover(List<String> paths, SendResponse response) {
		put(response, "MULTI_COVER_FIGURE", "paths", String.join("\n", paths));
	}

	public void tryToDeleteFile(List<String> paths, SendResponse response) {
		put(response, "FILES_DELETE", "paths", String.join("\n", paths));
	}

	public void tryToStartPlayback(String path, int offset, SendResponse response) {
		put(response, "TIME_AXIS_PLAY", "path", path, "offset", "" + offset);
	}

	public void tryToSetTimeWatermark(boolean on, SendResponse response) {
		put(response, "VIDEO_DATE", "dat", on ? "1" : "0");
	}

	public void tryToSetVideoParkCar(int on, SendResponse response) {
		put(response, "VIDEO_PAR_CAR", "par", "" + on);
	}

	public void tryToSetVideoMic(boolean on, SendResponse response) {
		put(response, "VIDEO_MIC", "mic", on ? "1" : "0");
	}

	public void tryToToggleBootSound(boolean on, SendResponse response) {
		put(response, "BOARD_VOICE", "bvo", on ? "1" : "0");
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
