package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.dialog.DeviceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import prefs.PreferenceUtils;

/**
 * Joining a camera's Wi-Fi connects the app to the stand-in camera in each page mode and
 * says so; leaving it says "disconnected"; scanning lists the camera networks in range.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	private CameraWorld world;
	private DidiPaiKeApp app;
	private ActivityController<MainActivity> controller;
	private BaseActivity activity;

	@Before
	public void setUp() throws Exception {
		// The world starts in mode 0, and open overwrites that stored mode before building the
		// activity.
		world = new CameraWorld(sd.newFolder("camera-sd"), 0);
		app = world.app;
	}

	/**
	 * Closing the world is in finally, so the camera always stops even when destroying the
	 * activity throws.
	 */
	@After
	public void tearDown() {
		try {
			if (controller != null) {
				controller.pause().stop().destroy();
			}
		} finally {
			world.close();
		}
	}

	private void open(int pageMode) {
		// The preference is written before setup, so the activity is created under this mode.
		PreferenceUtils.putInt(app, "camera_type", pageMode);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void waitFor(String what, BooleanSupplier condition) {
		CameraWorld.waitFor(what, condition);
	}

	/** Modes 0 and 1 find the camera and ask to join it; in modes 2 and 3 the user joins in the system settings. */
	private void assertConnectsAndLoses(int pageMode, String ssid) {
		open(pageMode);
		// In modes 0 and 1 the scan shows the camera next to another network. joinRequested reads
		// the network the app enabled, joins it, and returns its SSID for the comparison.
		if (pageMode < 2) {
			Phone.inRange("HomeNetwork", ssid);
			activity.connectToCamera();
			assertEquals(ssid, Phone.joinRequested());
		} else {
			Phone.join(ssid);
		}
		waitFor("the connected toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_success)));
		// While connected the app must report isEnabled false, and after the loss it must report
		// true again.
		assertFalse(app.isEnabled());

		// Half a second of real time passes connected. After leave, the disconnect toast is
		// checked at once, since leave already idles for 100 ms.
		Phone.idle(500);
		Phone.leave();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.device_disconnected)));
		assertTrue(app.isEnabled());
	}

	@Test
	public void mode0ConnectsThroughTheGkSession() {
		assertConnectsAndLoses(0, "DVR_WIFI_01");
	}

	@Test
	public void mode1ConnectsThroughTheDv12Handshake() {
		assertConnectsAndLoses(1, "168CarDVR-01");
	}

	@Test
	public void mode2ConnectsOnJoiningTheNetwork() {
		assertConnectsAndLoses(2, "CarDVR_01");
	}

	@Test
	public void mode3ConnectsThroughTheCtpSession() {
		assertConnectsAndLoses(3, "168CarDVR-03");
	}

	@Test
	public void mode1CameraBusyWithAnotherPhoneRefuses() throws Exception {
		// A socket bound to a second loopback address connects first to port 2222, so another
		// client already holds the camera when the app tries mode 1. The app must then show
		// connect_failed and never connect_success.
		Socket otherPhone = new Socket();
		otherPhone.bind(new InetSocketAddress("127.0.0.2", 0));
		otherPhone.connect(new InetSocketAddress("127.0.0.1", 2222));
		try {
			open(1);
			Phone.join("168CarDVR-01");
			waitFor("the refusal toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_failed)));
			assertTrue(app.isEnabled());
			assertFalse(ShadowToast.showedToast(app.getString(R.string.connect_success)));
		} finally {
			// The socket is closed in finally, so the camera is released for the following tests
			// even when an assertion fails.
			otherPhone.close();
		}
	}

	@Test
	public void twoCamerasInRangeAreListedToChooseFrom() {
		open(1);
		// Two of the three networks carry camera-style names. The dialog must list exactly those
		// two, not the home network.
		Phone.inRange("168CarDVR-A1", "HomeNetwork", "168CarDVR-B2");
		activity.connectToCamera();
		waitFor("the device dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("DeviceDialog") != null);
		DeviceDialog dialog = (DeviceDialog) activity.getSupportFragmentManager().findFragmentByTag("DeviceDialog");
		assertEquals(2, dialog.mListView.getAdapter().getCount());
		assertTrue(dialog.ssids.contains("168CarDVR-A1") && dialog.ssids.contains("168CarDVR-B2"));
	}

	@Test
	public void noCameraInRangeSaysSo() {
		open(0);
		Phone.inRange("HomeNetwork");
		activity.connectToCamera();
		// With no camera network in range, the no_camera_device toast must already be the latest
		// toast right after the call, with no waiting.
		assertEquals(app.getString(R.string.no_camera_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongCameraPasswordGoesBackToThePreviousNetwork() {
		WifiManager wifiManager = app.getSystemService(WifiManager.class);
		// The home network is added and joined first, so the app has a previous network to go back
		// to. Its id is what the last enabled network must equal at the end.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNetwork\"";
		int homeId = wifiManager.addNetwork(home);
		open(0);
		Phone.join("HomeNetwork");
		Phone.inRange("DVR_WIFI_01");
		activity.connectToCamera();
		// WifiConfiguration keeps SSIDs in quotes, so the camera network the app enabled is
		// compared with its quoted name.
		assertEquals("\"DVR_WIFI_01\"", shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).getLastEnabledNetwork().first).SSID);

		// The supplicant reports an authentication error as it disconnects. Within 100 ms the app
		// must have enabled the home network again and be enabled.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		Phone.idle(100);
		assertEquals(homeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
		assertTrue(app.isEnabled());
	}
}
