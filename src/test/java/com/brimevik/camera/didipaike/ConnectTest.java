package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.activity.AboutUsActivity;
import com.brimevik.camera.didipaike.ui.dialog.DeviceDialog;
import com.qitianyong.selfclass.GKDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import helper.WifiHelper;
import prefs.PreferenceUtils;
import standin.camera.StandInCamera;

/**
 * Issue 4: joining a camera's Wi-Fi connects the app to the stand-in camera in each page mode and
 * says so; leaving it says "disconnected"; scanning lists the camera networks in range.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	private StandInCamera camera;
	private DidiPaiKeApp app;
	private ActivityController<AboutUsActivity> controller;
	private BaseActivity activity;
	private ServiceController<CommunicationService> service;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
		ControlManager.instance = null;
		DeviceClientHolder.client = null;
		camera = StandInCamera.start(sd.newFolder("camera-sd"));
		app = DidiPaiKeApp.getInstance();
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowToast.reset();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		GKDevice.getInstance().setConnected(false);
		ControlManager.getInstance().disconnect();
		DeviceClientHolder.releaseClient();
		camera.stop();
	}

	private void open(int pageMode) {
		PreferenceUtils.putInt(app, "camera_type", pageMode);
		controller = Robolectric.buildActivity(AboutUsActivity.class).setup();
		activity = controller.get();
	}

	/** The phone's Wi-Fi joins (or, with null, leaves) a network, as the system reports it. */
	private void wifi(String ssid) {
		boolean up = ssid != null;
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(up ? ssid : "<unknown ssid>");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? network : null);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		idleUntil("Wi-Fi broadcast", () -> true);
	}

	/** Runs the service commands the app started, as the system would, on one service instance. */
	private void runService() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(CommunicationService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	private void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runService();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void assertConnectsAndLoses(int pageMode, String ssid) {
		open(pageMode);
		wifi(ssid);
		idleUntil("the connected toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_success)));
		assertFalse(app.isEnabled());

		wifi(null);
		assertEquals(app.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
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
		Socket otherPhone = new Socket();
		otherPhone.bind(new InetSocketAddress("127.0.0.2", 0));
		otherPhone.connect(new InetSocketAddress("127.0.0.1", 2222));
		try {
			open(1);
			wifi("168CarDVR-01");
			idleUntil("the refusal toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_failed)));
			assertTrue(app.isEnabled());
			assertFalse(ShadowToast.showedToast(app.getString(R.string.connect_success)));
		} finally {
			otherPhone.close();
		}
	}

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		}
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
	}

	@Test
	public void twoCamerasInRangeAreListedToChooseFrom() {
		open(1);
		scan("168CarDVR-A1", "HomeNetwork", "168CarDVR-B2");
		activity.connectToCamera();
		idleUntil("the device dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("DeviceDialog") != null);
		DeviceDialog dialog = (DeviceDialog) activity.getSupportFragmentManager().findFragmentByTag("DeviceDialog");
		assertEquals(2, dialog.mListView.getAdapter().getCount());
		assertTrue(dialog.ssids.contains("168CarDVR-A1") && dialog.ssids.contains("168CarDVR-B2"));
	}

	@Test
	public void noCameraInRangeSaysSo() {
		open(0);
		scan("HomeNetwork");
		activity.connectToCamera();
		assertEquals(app.getString(R.string.no_camera_device), ShadowToast.getTextOfLatestToast());
	}
}
