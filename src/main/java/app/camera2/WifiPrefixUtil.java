/*
 * Reads the connection info from the application context's WifiManager.
 */
package app.camera2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The SSID of the Wi-Fi network the phone is on.
 */
public final class WifiPrefixUtil {

	private WifiPrefixUtil() {
	}

	/**
	 * The current SSID without the quotes Android puts around it; "" when there is none.
	 */
	public static String getCurrentSsid(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager == null ? null : manager.getConnectionInfo();
		// A missing service, missing info or the platform's unknown-SSID marker all give the empty
		// string.
		if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
			return "";
		}
		// Removes every double quote, not only the outer pair; for example, "Cam" in quotes gives
		// Cam.
		return info.getSSID().replace("\"", "");
	}
}
