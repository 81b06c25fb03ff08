package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;

import com.brimevik.camera.didipaike.service.CommunicationService;
import com.qitianyong.selfclass.GKDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera2.RealtimeStreamHolder;
import butterknife.internal.DebouncingOnClickListener;
import helper.WifiHelper;
import prefs.PreferenceUtils;
import standin.camera.StandInCamera;

/**
 * What the app's tests stand in: the stand-in camera on this machine, the phone switched on with its storage mounted, the
 * page mode picked, and the services the app starts run as the system runs them (on one instance, when the main
 * looper is idle). Closing it tears the sessions down and stops the camera.
 */
public final class CameraWorld implements AutoCloseable {
	/** A camera network of each page mode. */
	public static final String[] SSIDS = {"DVR_WIFI_01", "168CarDVR-01", "CarDVR_01", "168CarDVR-03"};

	public final StandInCamera camera;
	public final DidiPaiKeApp app = DidiPaiKeApp.getInstance();
	/**
	 * Created by serviceStarter from the first start intent and reused for every later one, so the
	 * service is created once per world. It stays null if the app never starts the service, which
	 * is why close checks it.
	 */
	private ServiceController<CommunicationService> service;

	/**
	 * Returning true keeps the handler registered, so it checks again every time the main looper
	 * goes idle. The loop drains every queued start request in one pass. Each is delivered with
	 * flags 0 and start id 1.
	 */
	private final MessageQueue.IdleHandler serviceStarter = () -> {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(CommunicationService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		return true;
	};

	public CameraWorld(File sd, int pageMode) throws IOException {
		// Process-wide singletons of one test must not leak into the next.
		ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
		// ButterKnife takes one click at a time until its main-thread post runs; a test that ended first leaves it shut.
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		// The app's static session holders are dropped before the new camera starts, so nothing
		// from the last test's session is reused.
		ControlManager.instance = null;
		DeviceClientHolder.client = null;
		RealtimeStreamHolder.stream = null;
		camera = StandInCamera.start(sd);
		Phone.switchOn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		Looper.getMainLooper().getQueue().addIdleHandler(serviceStarter);
		// The mode is stored before any activity opens. ConnectTest.open writes it again for its
		// own mode.
		PreferenceUtils.putInt(app, "camera_type", pageMode);
	}

	/**
	 * Fails the test with the given description if the condition is still false after 20 seconds
	 * of real time. Meanwhile Phone keeps running the main looper.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		assertTrue("Timed out waiting for " + what, Phone.waitUntil(condition, 20000));
	}

	/** Waits for the app to say it is connected. */
	public void awaitConnected() {
		waitFor("the connected toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_success)));
	}

	@Override
	public void close() {
		// The idle handler is removed first, so no service is created or started while the
		// sessions are being torn down.
		Looper.getMainLooper().getQueue().removeIdleHandler(serviceStarter);
		try {
			if (service != null) {
				service.destroy();
			}
			// These run even when no service was created. They mark the device and the control
			// manager disconnected and release the client before the camera is stopped.
			GKDevice.getInstance().setConnected(false);
			ControlManager.getInstance().disconnect();
			DeviceClientHolder.releaseClient();
		} finally {
			// A camera left running would answer the next test on its ports.
			camera.stop();
		}
	}
}
