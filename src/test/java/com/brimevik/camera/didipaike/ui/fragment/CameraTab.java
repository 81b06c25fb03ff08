package com.brimevik.camera.didipaike.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.SurfaceHolder;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.view.MJpegView;
import com.qitianyong.selfclass.GKDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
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
 * The main screen with its camera tab in one page mode, against the stand-in camera; the services the app starts run as
 * the system would run them.
 */
final class CameraTab {
	static final String[] SSIDS = {"DVR_WIFI_01", "168CarDVR-01", "CarDVR_01", "168CarDVR-03"};
	final int pageMode;
	final StandInCamera camera;
	final DidiPaiKeApp app = DidiPaiKeApp.getInstance();
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final CameraPreviewFragment tab;
	private ServiceController<CommunicationService> service;

	private final MessageQueue.IdleHandler serviceStarter = () -> {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(CommunicationService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		return true;
	};

	CameraTab(int pageMode, File sd) throws IOException {
		this.pageMode = pageMode;
		ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		ControlManager.instance = null;
		DeviceClientHolder.client = null;
		RealtimeStreamHolder.stream = null;
		MJpegView.setSharedBitmapData(null);
		camera = StandInCamera.start(sd);
		Phone.switchOn();
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
		ShadowToast.reset();
		Looper.getMainLooper().getQueue().addIdleHandler(serviceStarter);
		PreferenceUtils.putInt(app, "camera_type", pageMode);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		tab = activity.previewFragment;
	}

	/**
	 * The user taps the tab's live-view button while not connected (location granted) and joins the camera's network;
	 * the app says it is connected.
	 */
	void connect() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Phone.inRange("HomeNetwork", SSIDS[pageMode]);
		click(tab.mNoPreview);
		if (pageMode < 2) {
			Phone.joinRequested();
		} else {
			Phone.join(SSIDS[pageMode]);
		}
		waitFor("the connected toast", () -> ShadowToast.showedToast(app.getString(R.string.connect_success)));
	}

	/** The system creates the live view's surface (page modes 0 and 1 draw on it). */
	void surfaceCreated() {
		SurfaceHolder holder = tab.mSurfaceView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(tab.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Connects, then taps the live-view button again. */
	void connectAndPreview() {
		connect();
		click(tab.mNoPreview);
	}

	/** A tap, after what is due on the main looper (the views take one tap per frame). */
	void click(android.view.View view) {
		shadowOf(Looper.getMainLooper()).idle();
		view.performClick();
	}

	void waitFor(String what, BooleanSupplier condition) {
		assertTrue("Timed out waiting for " + what, Phone.waitUntil(condition, 15000));
	}

	/** The latest toast says this. */
	boolean toasted(int resId) {
		return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	void close() {
		Looper.getMainLooper().getQueue().removeIdleHandler(serviceStarter);
		controller.pause().stop().destroy();
		if (service != null) {
			service.destroy();
		}
		GKDevice.getInstance().setConnected(false);
		ControlManager.getInstance().disconnect();
		DeviceClientHolder.releaseClient();
		camera.stop();
	}
}
