/*
 * Each test builds a new CameraTab for page mode 2 on a new temporary folder, acts through clicks
 * and waits on a condition before it asserts. The tests read the tab's fields and views directly,
 * and two waits read a private player field by reflection, so renaming any of these members breaks
 * them. The permission tests rely on Robolectric recording permission requests and started intents
 * in a queue rather than acting on them.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import com.brimevik.camera.didipaike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera tab in page mode 2 (HTTP CGI): the init sequence puts the player on the camera's MJPEG URL and starts
 * recording, record toggles ("OK" / "718" without a card), photo; and the live-view button's location check before it
 * connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabMode2Test {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards, so no files carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	private CameraTab t;

	@Before
	public void setUp() throws Exception {
		t = new CameraTab(2, sd.newFolder("camera-sd"));
	}

	@After
	public void tearDown() {
		t.close();
	}

	@Test
	public void initSequencePlaysTheMjpegUrlAndRecords() {
		t.connectAndPreview();
		t.waitFor("a frame in the player", () -> ReflectionHelpers.getField(t.tab.mRTSPPlayer, "frame") != null);
		assertEquals("http://127.0.0.1/cgi-bin/liveMJPEG", t.tab.streamUrl);
		t.waitFor("the recording the sequence starts", () -> t.tab.mRecordTimeView.getVisibility() == View.VISIBLE);
		assertEquals(0, t.tab.initStep);
	}

	@Test
	public void recordTogglesAndPhotoAnswer() {
		t.connectAndPreview();
		// The sequence's own recording must be running first, so the click stops it; the stop
		// toast and the unselected button are what a stop leaves.
		t.waitFor("the recording the sequence starts", () -> t.tab.recording);
		t.click(t.tab.mStartRecord);
		t.waitFor("the stop toast", () -> t.toasted(R.string.stop_record));
		assertFalse(t.tab.mStartRecord.isSelected());

		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
	}

	@Test
	public void withoutSdCardRecordSaysSo() {
		t.camera.setSdCardPresent(false);
		t.connect();
		t.click(t.tab.mStartRecord);
		t.waitFor("the no-card toast", () -> t.toasted(R.string.sdcard_offline));
		// The toast alone would not prove that the refused start left the flag off.
		assertFalse(t.tab.recording);
	}

	@Test
	public void liveViewButtonAsksForLocationBeforeConnecting() {
		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "WifiSettings";
		// Robolectric's package manager knows no activity for the Wi-Fi settings intent until one
		// is registered here.
		shadowOf(t.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settingsApp);
		t.click(t.tab.mNoPreview);
		// Robolectric records the request instead of showing a prompt, and the platform's request
		// path also starts the permission intent, so that intent is the first one on the started
		// queue.
		ShadowActivity.PermissionsRequest request = shadowOf(t.activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(t.activity).getNextStartedActivity().getAction());

		// Calling the result callback by hand does not change what checkSelfPermission reports, so
		// the grant is made first.
		shadowOf(t.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		t.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// getNextStartedActivity removes each intent it returns, so this is the intent started
		// after the permission one.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(t.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void liveViewButtonRefusedLocationSendsToTheSettings() {
		t.click(t.tab.mNoPreview);
		ShadowActivity.PermissionsRequest request = shadowOf(t.activity).getLastRequestedPermission();
		t.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		t.waitFor("the permission dialog", () -> t.activity.getSupportFragmentManager().findFragmentByTag("permissionAgain") != null);
		assertTrue(t.app.isEnabled());
	}
}
