/*
 * Converts queued AVI files to MP4 on a background thread through an ffmpeg entry point. Callers
 * add paths to the static pendingPaths list and start the service. Each start command launches one
 * EncodeThread, unless a run is already active or the queue is empty. The thread takes paths from
 * the head of the queue and broadcasts start and end actions for each file. On success it renames
 * the output using outputName; on a non-zero exit code it deletes the source. The static
 * isEncoding flag is shared by the service and the thread, and onDestroy clears the queue and
 * resets it, ending the loop after the current file.
 */
package com.brimevik.camera.didipaike.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.camera2.FileUtil;

import com.leixiaohua1020.sffmpegandroidtranscoder.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EncodeAVIToMP4Service extends Service {
	public static String outputName;
	public static boolean isEncoding;
	public String logTag = EncodeAVIToMP4Service.class.getSimpleName();
	public static List<String> pendingPaths = Collections.synchronizedList(new ArrayList<>());
	public static EncodeThread encodeThread = null;

	public final void sendEncodeSuccessBroadcast() {
		sendBroadcast(new Intent("action_encording_success"));
		Log.i(logTag, "--------sendEncordSuccessBroadcast-----");
	}

	public final void startEncoding() {
		// Returns early while a run is active, so that thread picks up paths added in the
		// meantime; an empty queue starts nothing.
		if (isEncoding || pendingPaths.size() <= 0) {
			return;
		}
		// Set before the thread starts, so a second start command finds the run active.
		isEncoding = true;
		encodeThread = new EncodeThread();
		encodeThread.start();
		Log.i(logTag, "------Encode-----end");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isEncoding = false;
		Log.i(logTag, "------onCreate-----");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pendingPaths != null) {
			pendingPaths.clear();
		}
		isEncoding = false;
		Log.i(logTag, "------onDestroy-----");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(logTag, "------onStartCommand-----");
		startEncoding();
		// START_STICKY asks the system to recreate the service after it is killed; the static
		// queue survives only while the process does.
		return START_STICKY;
	}

	public final void broadcastCurrentPath(String path, String action) {
		final Intent intent = new Intent(action);
		// The path is stored as an extra keyed by the action string itself.
		intent.putExtra(action, path);
		sendBroadcast(intent);
		Log.i(logTag, "--------sendEncordCurrentSuccessBroadcast-----"
			+ "current_path:" + path + "---" + "action:" + action);
	}

	public final boolean isFileExisting(String filepath) {
		File file = new File(filepath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public final void encodeQueue() {
		// Clearing isEncoding from another thread stops the loop before the next path.
		while (pendingPaths.size() > 0 && isEncoding) {
			String avi_path = pendingPaths.get(0);
			if (!isFileExisting(avi_path)) {
				// A missing file is dropped without any start or end broadcast.
				pendingPaths.remove(avi_path);
				continue;
			}
			broadcastCurrentPath(avi_path, "action_encording_current_start");
			// Example: /sd/DCIM/a.avi gives mp4PathTmp /sd/DCIM/a.mp4 and mp4Dir /sd/DCIM. The
			// path needs a '.' after its last '/'.
			int point = avi_path.lastIndexOf(".");
			int slash = avi_path.lastIndexOf("/");
			String mp4PathTmp = avi_path.substring(0, slash + 1) +
				avi_path.substring(slash + 1, point) + ".mp4";
			Log.i(logTag, "-------avimp4_path:" + avi_path.substring(slash, point));
			String mp4Dir = avi_path.substring(0, slash);
			Log.i(logTag, "-------mp4_dir:" + mp4Dir);

			//ffmpeg命令
			String ffmpegcommand = "ffmpeg -i " + avi_path + " -c:v libx264 -preset ultrafast -crf 29 -r 25 -s 1280*720 " + mp4PathTmp;

			Log.i(logTag, "-------ffpegcode:" + ffmpegcommand);
			// Arguments are split on single spaces, so each path must contain none to stay one
			// argument.
			String[] commands = ffmpegcommand.split(" ");
			int argc = commands.length;
			try {
				int code = MainActivity.ffmpegcore(argc, commands);
				if (code == 0) {
					// The temporary MP4 is renamed within its own directory to outputName plus
					// .mp4; outputName is static and the same for every file in the run.
					FileUtil.renameFile(mp4PathTmp, mp4Dir, outputName + ".mp4");
					Log.i(logTag, "-----renameFile----success------");
				} else {
					// A non-zero exit code deletes the source AVI, and the end broadcast below
					// still fires.
					FileUtil.deleteFileTree(new File(avi_path));
				}
			} catch (Exception e) {
				// On an exception the path is dropped and no end broadcast is sent.
				pendingPaths.remove(avi_path);
				continue;
			}
			pendingPaths.remove(avi_path);
			broadcastCurrentPath(avi_path, "action_encording_current_end");
		}
		Log.i(logTag, "-----post----mIsEncoding------" + isEncoding);
		// The loop can only exit with isEncoding still true once the queue is empty, so the
		// success broadcast is skipped when the run was stopped.
		if (isEncoding) {
			sendEncodeSuccessBroadcast();
		}
		// Clears any leftover paths and resets the flag so the next start command can begin a new
		// run.
		pendingPaths.clear();
		isEncoding = false;
	}

	public class EncodeThread extends Thread {
		@Override
		public void run() {
			encodeQueue();
		}
	}
}
