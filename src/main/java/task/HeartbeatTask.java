package task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.camera.DeviceClientHolder;

import com.jieli.lib.stream.util.Dbug;

/**
 * Watchdog of the page-mode-3 session. Each CTP_KEEP_ALIVE from the camera calls refresh(); when
 * count ticks of the given seconds pass without one, the camera is taken as gone and the
 * DeviceClient session is closed.
 */
public class HeartbeatTask extends Thread {
	private static final String TAG = "HeartbeatTask";
	private volatile int seconds = 5;
	private volatile int count = 6;
	private volatile int missed;
	private volatile boolean running;

	public HeartbeatTask(Context context) {
		super(TAG);
	}

	/**
	 * A tick of at least one second, and at least one tick.
	 */
	public void setInterval(int seconds, int count) {
		this.seconds = Math.max(1, seconds);
		this.count = Math.max(1, count);
	}

	public void refresh() {
		missed = 0;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}

	public void stopTask() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(seconds * 1000L);
			} catch (InterruptedException e) {
				break;
			}
			if (running && ++missed >= count) {
				running = false;
				Dbug.w(TAG, "No keep-alive from the camera for " + seconds * count + " s");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DeviceClientHolder.getClient().disconnect();
					}
				});
			}
		}
		running = false;
	}
}
