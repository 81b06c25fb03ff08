/*
 * Static helpers the screens share, keeping no state except the time of the last click. They work
 * out where thumbnails and the cached file list live under StatusListener.STORAGE_ROOT and form
 * camera file URLs and preference keys. They also map between resolution levels and pixel sizes,
 * read the active camera's settings from the application object, and parse the camera's
 * description JSON.
 */
package app.camera2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.DeviceDesc;
import com.brimevik.camera.didipaike.bean.DeviceSettingInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.filelist.DPFileListManager;
import config.StatusListener;

/**
 * Camera paths, URLs, keys and small checks shared by the screens.
 */
public final class CameraUtil {
	/** Width and height of resolution levels 0 (VGA), 1 (720P) and 2 (1080P). */
	private static final int[][] RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}};
	/**
	 * Elapsed-realtime milliseconds of the last isFastClick call, 0 before the first. Every caller
	 * shares it, so a tap on one button can make a tap on another count as fast.
	 */
	private static long lastClickTime;

	private CameraUtil() {
	}

	/**
	 * The camera's address. Every site that names the camera's fixed address or the Wi-Fi gateway passes it here as the
	 * fallback; the system property "camera.address" points them all at another host (the stand-in camera on 127.0.0.1).
	 */
	public static String deviceAddress(String fallback) {
		// System.getProperty returns the fallback when the property is unset, so normally every
		// caller gets its own address unchanged.
		return System.getProperty("camera.address", fallback);
	}

	/**
	 * The root of the app's own folders: the local album and the thumbnail cache.
	 */
	public static String getStoragePath(Context context) {
		return StatusListener.STORAGE_ROOT;
	}

	/**
	 * True when no process of this app is in the foreground, i.e. the user left the app rather than moved to another of
	 * its screens.
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing ActivityManager or process list counts as background, as does failing to find
		// this package's process below.
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())) {
				// The first process whose name equals the package decides. Anything other than
				// exactly IMPORTANCE_FOREGROUND, including a visible process, counts as
				// background.
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty version instead of an exception.
			return "";
		}
	}

	/**
	 * Where the thumbnail of a camera file is kept on the phone: one file per camera path.
	 */
	public static String getCachePath(DPFileInfo fileInfo) {
		// Slashes in the camera path become underscores, so the whole path is one file name under
		// .thumb. For example, /DCIM/A.MP4 gives STORAGE_ROOT/.thumb/_DCIM_A.MP4.jpg; a null path
		// becomes null.jpg through String.valueOf.
		return StatusListener.STORAGE_ROOT + "/.thumb/" + String.valueOf(fileInfo.getPath()).replace('/', '_') + ".jpg";
	}

	public static boolean saveThumb(byte[] data, String path) {
		// Null data or an empty path fails at once. Otherwise a missing parent folder is created
		// first, and a failure there or in the write returns false.
		if (data == null || TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return false;
		}
		// try-with-resources closes the stream on both paths, and an existing file at the path is
		// overwritten.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean exists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/**
	 * Keeps the camera's last file list on the phone, as the list's JSON.
	 */
	public static void cacheFileList(List<DPFileInfo> files) {
		// Kept in the same .thumb folder as the thumbnails and overwritten on each call. Failures
		// are printed, not returned.
		File file = new File(StatusListener.STORAGE_ROOT + "/.thumb/file_list.json");
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The list's JSON text is written as UTF-8 bytes.
			out.write(DPFileListManager.toJSonString(files).getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * http://address:port/path, the address of a file that the camera serves.
	 */
	public static String buildFileUrl(String address, int port, String path) {
		// String.valueOf turns a null path into the text null. A slash is added only when the path
		// lacks one, so host cam, port 80 and either a.jpg or /a.jpg give the same URL ending in
		// :80/a.jpg.
		String filePath = String.valueOf(path);
		return "http://" + address + ":" + port + (filePath.startsWith("/") ? "" : "/") + filePath;
	}

	/**
	 * The preference key that marks, per camera session, that the rear (pull) stream is open.
	 */
	public static String getPullStreamKey(String sessionToken) {
		// The token is appended as it is, so each session gets its own key; for example, token abc
		// gives pull_stream_abc.
		return "pull_stream_" + sessionToken;
	}

	/**
	 * The resolution level of a width and height: 0 VGA, 1 720P, 2 1080P.
	 */
	public static int getResolutionLevel(int width, int height) {
		// Either side alone is enough to reach a level, so 1280x480 gives 1 and 800x1080 gives 2.
		// Only sizes under 1280 wide and under 720 high give 0.
		if (width >= 1920 || height >= 1080) {
			return 2;
		}
		return width >= 1280 || height >= 720 ? 1 : 0;
	}

	/**
	 * The resolution level of the camera in use (front or rear), as its video parameters reported it.
	 */
	public static int getResolutionLevel() {
		DeviceSettingInfo info = DidiPaiKeApp.getInstance().getDeviceSettingInfo();
		// Camera type 2 selects the rear values; any other type reads the front ones.
		return info.getCameraType() == 2 ? info.getRearLevel() : info.getFrontLevel();
	}

	/**
	 * {width, height} of a resolution level; an unknown level gives VGA.
	 */
	public static int[] getResolution(int level) {
		// Levels out of range, such as -1 or 3, fall back to index 0. clone() hands out a copy, so
		// callers can't change the shared table.
		return RESOLUTIONS[level >= 0 && level < RESOLUTIONS.length ? level : 0].clone();
	}

	/**
	 * The stream format of the camera in use, as its video parameters reported it (1 is H.264).
	 */
	public static int getCodecType() {
		DeviceSettingInfo info = DidiPaiKeApp.getInstance().getDeviceSettingInfo();
		// As in getResolutionLevel, camera type 2 reads the rear format and any other type reads
		// the front one.
		return info.getCameraType() == 2 ? info.getRearFormat() : info.getFrontFormat();
	}

	/**
	 * True when the previous call came less than interval ms ago; every call counts as a click.
	 */
	public static synchronized boolean isFastClick(long interval) {
		long now = SystemClock.elapsedRealtime();
		// The first call is never fast, because lastClickTime starts at 0. The time is updated
		// even when the call is fast, so with an interval of 500, taps 300 ms apart keep returning
		// true.
		boolean fast = lastClickTime != 0 && now - lastClickTime < interval;
		lastClickTime = now;
		return fast;
	}

	/**
	 * The description text the camera serves; empty when there is none.
	 */
	public static String parseDescText(String descText) {
		// Null becomes empty; otherwise only the surrounding whitespace is removed.
		return descText == null ? "" : descText.trim();
	}

	/**
	 * The camera's description from its JSON text: "firmware_version", "product_type", "net_mode". Null when the text
	 * is not such JSON.
	 */
	public static DeviceDesc parseDeviceDesc(String text) {
		try {
			// optString gives an empty string and optInt gives -1 for a missing key. A JSON object
			// without these keys still yields a DeviceDesc; only text that fails to parse as a
			// JSON object returns null.
			JSONObject json = new JSONObject(text);
			DeviceDesc desc = new DeviceDesc();
			desc.setFirmware_version(json.optString("firmware_version"));
			desc.setProduct_type(json.optString("product_type"));
			desc.setNetMode(json.optInt("net_mode", -1));
			return desc;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Shows the app in the camera's language, given as the camera's language code.
	 */
	public static void switchLanguage(Context context, String code) {
		// The locale is set both as the JVM default and on this context's resource configuration.
		// Strings loaded through this context and locale-aware formatting then follow it.
		Locale locale = LocaleUtil.parseLocale(code);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
