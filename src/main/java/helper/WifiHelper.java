/*
 * One application-wide helper around WifiManager. Joining builds a WifiConfiguration, reuses the
 * network id of a network already configured under the same SSID, then disconnects and switches to
 * it. Forgetting matches configured SSIDs against prefixes after stripping their quotes. The
 * remembered previous SSID and the camera passwords go through PreferenceUtils.
 */
package helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.camera2.WifiPrefixUtil;
import logging.Logger;
import prefs.PreferenceUtils;

/**
 * Scans for, joins and forgets the cameras' Wi-Fi networks. Joining a camera remembers the network the phone was on
 * ("current_wifi_ssid") so that a failed join can go back to it, and keeps the camera's password under its SSID.
 */
public final class WifiHelper {
	/**
	 * Created by the first getInstance call; later calls ignore the context they pass.
	 */
	private static WifiHelper instance;
	private final Context context;
	private final WifiManager wifiManager;

	public enum WifiSecurity {
		NONE, WPA
	}

	private WifiHelper(Context context) {
		// The application context is kept, so the singleton holds no activity.
		this.context = context.getApplicationContext();
		// May be null; only some methods check for that.
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WifiHelper(context);
		}
		return instance;
	}

	public boolean isWifiEnabled() {
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	/**
	 * Whether a network of the given ConnectivityManager type (0 mobile, 1 Wi-Fi) is connected.
	 */
	public static boolean isNetworkConnected(Context context, int type) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	/**
	 * The networks in range whose SSID starts with prefix, one entry per SSID; never null.
	 */
	public List<ScanResult> getScanResults(String prefix) {
		// seen keeps the first result of each SSID, in scan order.
		List<ScanResult> matches = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Results with a null SSID are skipped.
				if (result.SSID != null && result.SSID.startsWith(prefix) && !seen.contains(result.SSID)) {
					seen.add(result.SSID);
					matches.add(result);
				}
			}
		}
		return matches;
	}

	/**
	 * Adds the network (or updates it when it is known) and switches to it.
	 */
	public void addNetworkAndConnect(String ssid, String password, WifiSecurity security) {
		// The previous network is stored only if it has a name and is not the camera being joined,
		// so joining the same camera twice keeps the earlier value.
		String current = WifiPrefixUtil.getCurrentSsid(context);
		if (!TextUtils.isEmpty(current) && !current.equals(ssid)) {
			PreferenceUtils.putString(context, "current_wifi_ssid", current);
		}
		// The password is stored with the SSID itself as the key.
		PreferenceUtils.putString(context, ssid, password);
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID and key in double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (security == WifiSecurity.NONE) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		WifiConfiguration known = findConfiguredNetwork(ssid);
		int netId;
		// Updating keeps the existing network id instead of adding a second entry for the same
		// SSID.
		if (known != null) {
			config.networkId = known.networkId;
			netId = wifiManager.updateNetwork(config);
		} else {
			netId = wifiManager.addNetwork(config);
		}
		Logger.info("WifiHelper join %s, netId %d", ssid, netId);
		// Disconnects first, then enables the new network with disableOthers set to true, then
		// reconnects, so the phone moves onto the camera network.
		wifiManager.disconnect();
		wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();
	}

	public void connectToSavedNetwork(String ssid) {
		WifiConfiguration known = findConfiguredNetwork(ssid);
		if (known != null) {
			wifiManager.enableNetwork(known.networkId, true);
			wifiManager.reconnect();
		}
	}

	public void removeNetwork(int netId) {
		// Negative ids are skipped, and the configuration is saved only after a removal succeeds.
		if (netId >= 0 && wifiManager.removeNetwork(netId)) {
			wifiManager.saveConfiguration();
		}
	}

	/**
	 * Forgets every configured network whose SSID starts with one of the comma-separated prefixes.
	 */
	public void removeNetworks(String prefixes) {
		// Nothing happens when WifiManager returns no list.
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured == null) {
			return;
		}
		for (WifiConfiguration config : configured) {
			// Quotes are stripped so prefixes can be plain text.
			String ssid = config.SSID == null ? "" : config.SSID.replace("\"", "");
			// "A,B" matches SSIDs starting with A or with B; a leading or middle empty part, as in
			// ",A", matches every network.
			for (String prefix : prefixes.split(",")) {
				if (ssid.startsWith(prefix)) {
					removeNetwork(config.networkId);
					break;
				}
			}
		}
	}

	/**
	 * A Wi-Fi connection came up: it is logged.
	 */
	public void onWifiConnected(WifiInfo wifiInfo) {
		// The SSID is logged with its quotes removed.
		String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
		Logger.info("WifiHelper connected to %s", ssid);
	}

	/**
	 * 61168 no network info, 61169 Wi-Fi off with another network up, 61171 wrong camera password, 61172 Wi-Fi off and
	 * no network.
	 */
	public void reportErrorCode(int code) {
		Logger.error("WifiHelper error code %d", code);
	}

	private WifiConfiguration findConfiguredNetwork(String ssid) {
		// Compares against the quoted form, so a network stored with an unquoted SSID does not
		// match.
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured != null) {
			for (WifiConfiguration config : configured) {
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}
}
