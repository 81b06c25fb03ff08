/*
 * Thin wrappers that write to the application context's default shared preferences. Each call
 * opens its own editor and commits one change with apply, which updates memory at once and writes
 * to disk in the background. The putInt overload that takes a file name writes to that private
 * named file through the application instance instead. It needs no Context, but the application
 * must already exist.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brimevik.camera.didipaike.DidiPaiKeApp;

/**
 * Reads and writes the app's default shared preferences, or a named preference file.
 */
public final class PreferenceUtils {

	private PreferenceUtils() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// Several puts in a row mean several separate editors and apply calls, not one batch.
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * Writes to the preference file named prefsName, through the application context.
	 */
	public static void putInt(String prefsName, String key, int value) {
		DidiPaiKeApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}

	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}
}
