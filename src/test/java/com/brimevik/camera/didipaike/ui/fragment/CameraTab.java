/*
 * Builds a MainActivity around a CameraWorld for one page mode and gives tests its camera, app,
 * controller and preview fragment. Order matters in the constructor: the shared MJpegView data is
 * cleared and the world is created before the activity is set up, so the activity starts against
 * this test's camera. Tests then call surfaceCreated and connect, or connectAndPreview, and tap
 * through click so that toasts are counted from each tap. close must always be called; it tears
 * down the activity before the world even when teardown fails.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.brimevik.camera.didipaike.CameraWorld;
import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.view.MJpegView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import androidx.lifecycle.Lifecycle;
import standin.camera.StandInCamera;

/**
 * The main screen with its camera tab in one page mode, against the stand-in camera; the services the app starts run as
 * the system would run them.
 */
final class CameraTab {
	final int pageMode;
	final CameraWorld world;
	final StandInCamera camera;
	final DidiPaiKeApp app = DidiPaiKeApp.getInstance();
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final CameraPreviewFragment tab;

	CameraTab(int pageMode, File sd) throws IOException {
		this.pageMode = pageMode;
		// The shared bitmap is static, so clearing it keeps a frame from an earlier test from
		// satisfying a wait for a new one.
		MJpegView.setSharedBitmapData(null);
		world = new CameraWorld(sd, pageMode);
		camera = world.camera;
		// The notification stream's volume is set to 5 before the activity starts.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Every media source reports a 50 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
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
		// Both the home network and this mode's camera SSID are in range; modes 0 and 1 wait for
		// the app's own join request, while modes 2 and 3 have the phone join the camera network
		// directly.
		Phone.inRange("HomeNetwork", CameraWorld.SSIDS[pageMode]);
		click(tab.mNoPreview);
		if (pageMode < 2) {
			Phone.joinRequested();
		} else {
			Phone.join(CameraWorld.SSIDS[pageMode]);
		}
		// Returns only once the world reports the app connected.
		world.awaitConnected();
	}

	/** The system creates the live view's surface (page modes 0 and 1 draw on it). */
	void surfaceCreated() {
		SurfaceHolder holder = tab.mSurfaceView.getHolder();
		// Each callback registered on the fake holder gets surfaceCreated with the view's holder.
		for (SurfaceHolder.Callback callback : shadowOf(tab.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Connects, then taps the live-view button again. */
	void connectAndPreview() {
		connect();
		click(tab.mNoPreview);
	}

	/** A tap, after what is due on the main looper (the views take one tap per frame); toasts count from here. */
	void click(android.view.View view) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		view.performClick();
	}

	void waitFor(String what, BooleanSupplier condition) {
		CameraWorld.waitFor(what, condition);
	}

	/** A toast since the last tap says this. */
	boolean toasted(int resId) {
		return ShadowToast.showedToast(app.getString(resId));
	}

	/**
	 * world.close sits in finally so the camera is shut down even when tearing down the activity
	 * throws.
	 */
	void close() {
		try {
			// A test that failed behind the full-screen view leaves the main screen paused and stopped.
			if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				controller.pause();
			}
			controller.stop().destroy();
		} finally {
			world.close();
		}
	}
}
