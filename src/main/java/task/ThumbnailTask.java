package task;

import android.os.Handler;
import android.os.Looper;

import app.camera2.CameraUtil;
import app.filelist.DPFileListManager;

import com.brimevik.camera.didipaike.bean.DPFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Clears the thumbnail cache when a camera grants access: every cached cover that no file of the
 * camera's last list (DPFileListManager) points to is deleted, on this thread. The listener's
 * onFinish follows on the main thread, unless the task was stopped.
 */
public class ThumbnailTask extends Thread {
	public interface ThumbnailTaskListener {
		void onFinish();
	}

	private volatile ThumbnailTaskListener listener;
	private volatile boolean stopped;

	public ThumbnailTask() {
		super("ThumbnailTask");
	}

	public void setOnClearThumbTaskListener(ThumbnailTaskListener listener) {
		this.listener = listener;
	}

	public void stopTask() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		Set<String> kept = new HashSet<>();
		for (DPFileInfo file : new ArrayList<>(DPFileListManager.getInstance().getFileList())) {
			kept.add(CameraUtil.getCachePath(file));
		}
		File[] cached = new File(CameraUtil.getCachePath(new DPFileInfo())).getParentFile().listFiles();
		if (cached != null) {
			for (File file : cached) {
				if (stopped) {
					return;
				}
				if (file.getName().endsWith(".jpg") && !kept.contains(file.getPath())) {
					file.delete();
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ThumbnailTaskListener l = listener;
				if (!stopped && l != null) {
					l.onFinish();
				}
			}
		});
	}
}
