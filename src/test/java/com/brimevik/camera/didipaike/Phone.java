/*
 * Simulates the phone around the app through Robolectric shadows: Wi-Fi, location, connectivity
 * and the system's network broadcasts. It also lets time pass on the main looper. switchOn readies
 * the radios, and inRange sets what a scan finds. join and leave set the connection info and send
 * the broadcasts. joinRequested joins whichever network the app last enabled. idle and waitUntil
 * alternate between running the main looper and sleeping the test thread, so camera threads
 * answering in real time and the looper's clock both move forward.
 */
package com.brimevik.camera.didipaike;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app in tests and in the start host: Wi-Fi, location, the camera networks in range, joining and
 * leaving them (the system's broadcasts), and time passing on the main looper while the camera answers on its threads.
 */
public final class Phone {
	private Phone() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static WifiManager wifi() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Wi-Fi and location on, on no network yet; the DHCP gateway is this machine.
	 */
	public static void switchOn() {
		wifi().setWifiEnabled(true);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi()).setDhcpInfo(dhcp);
	}

	/**
	 * The networks a scan finds, all WPA-protected.
	 */
	public static void inRange(String... ssids) {
		// Every result gets the same WPA2 capability string, and the scan list is replaced, not
		// added to.
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			results.add(result);
		}
		shadowOf(wifi()).setScanResults(results);
	}

	/**
	 * The phone is on the network: its connection info, the active network and the system's broadcasts.
	 */
	public static void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi()).setConnectionInfo(info);
		broadcast(NetworkInfo.DetailedState.CONNECTED);
	}

	/**
	 * Joins the network the app last asked the system to enable; returns its SSID, or null when it asked for none.
	 */
	public static String joinRequested() {
		Pair<Integer, Boolean> last = shadowOf(wifi()).getLastEnabledNetwork();
		// last is null before the app has enabled any network. An id the shadow has no
		// configuration for also gives null, and in both cases nothing is joined.
		WifiConfiguration config = last == null ? null : shadowOf(wifi()).getWifiConfiguration(last.first);
		if (config == null) {
			return null;
		}
		// The quotes WifiConfiguration keeps around SSIDs are removed, so the joined SSID reads
		// like the scan results.
		String ssid = config.SSID.replace("\"", "");
		join(ssid);
		return ssid;
	}

	/**
	 * The phone drops off Wi-Fi.
	 */
	public static void leave() {
		// An empty connection info stands for being on no network.
		shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
		broadcast(NetworkInfo.DetailedState.DISCONNECTED);
	}

	private static void broadcast(NetworkInfo.DetailedState state) {
		boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// The active network is set only while connected, so a connectivity check after leaving
		// sees no network.
		shadowOf(connectivity()).setActiveNetworkInfo(connected ? network : null);
		// Both the Wi-Fi network-state broadcast and the general connectivity broadcast are sent.
		// The 100 ms idle then gives their receivers time to run.
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
	}

	/**
	 * Lets ms of real time pass while the main looper runs what is due, its clock kept with the real one.
	 */
	public static void idle(long ms) {
		// Both the real start time and the looper's start time are recorded, so the drift between
		// the two clocks can be measured.
		long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
		do {
			step();
			// behind is real time passed minus looper time passed. For example, if 27 ms of real
			// time went by while the looper moved 20 ms, the looper is moved 7 ms more, so delayed
			// posts fire when they are due in real time. The do-while runs at least one step even
			// when ms is 0.
			long behind = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clock);
			if (behind > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
			}
		} while (System.currentTimeMillis() < start + ms);
	}

	/**
	 * Idles until the condition holds or ms pass; returns the condition.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so it is read one last time when time runs
		// out. Each step advances the looper and sleeps about 20 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	private static void step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The looper's clock moves 20 ms ahead and runs what is due. The test thread then sleeps
		// 20 ms, so other threads can progress.
		looper.idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so code further up the stack can still see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
