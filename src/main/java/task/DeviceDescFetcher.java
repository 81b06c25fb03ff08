package task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.camera.DeviceClientHolder;
import app.camera2.CameraUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the connected camera's description text (DESC_FILE on its HTTP port 8080) on its own
 * thread. The callback set when the answer arrives gets it on the main thread.
 */
public class DeviceDescFetcher extends Thread {
	public static final String DESC_FILE = "dev_desc.txt";

	public interface DeviceDescCallback {
		void onSuccess(String descText);

		void onFailure(String failMsg);
	}

	private volatile DeviceDescCallback callback;

	public DeviceDescFetcher() {
		super("DeviceDescFetcher");
	}

	public void setCallback(DeviceDescCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		String address = DeviceClientHolder.getClient().getAddress();
		if (TextUtils.isEmpty(address)) {
			address = CameraUtil.deviceAddress("192.168.1.1");
		}
		String text = null;
		String error = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(CameraUtil.buildFileUrl(address, 8080, DESC_FILE)).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					text = read(connection.getInputStream());
				} else {
					error = "HTTP " + connection.getResponseCode();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = String.valueOf(e.getMessage());
		}
		final String result = text;
		final String failure = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				DeviceDescCallback c = callback;
				if (c == null) {
					return;
				}
				if (result != null) {
					c.onSuccess(result);
				} else {
					c.onFailure(failure);
				}
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
