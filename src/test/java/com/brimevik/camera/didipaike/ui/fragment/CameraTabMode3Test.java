/*
 * Each test starts a CameraTab for page mode 3 that is already connected and previewing. It moves
 * the tab's screen through Robolectric's activity controller as the platform would when other
 * screens cover it. Robolectric only records started intents, so the tests build the device page
 * and the full-screen playback themselves and keep the platform's order of lifecycle calls.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.activity.DeviceSetActivity;
import com.brimevik.camera.didipaike.ui.activity.PlaybackActivity;
import com.brimevik.camera.didipaike.ui.dialog.NotifyDialog;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Camera tab in page mode 3: the live stream through the relay on tcp://127.0.0.1:6789, no record
 * button but the camera's recording with the dot and timer, photo, full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabMode3Test {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	private CameraTab t;

	@Before
	public void setUp() throws Exception {
		t = new CameraTab(3, sd.newFolder("camera-sd"));
		t.connectAndPreview();
	}

	@After
	public void tearDown() {
		t.close();
	}

	@Test
	public void liveViewShowsTheCamerasFrames() {
		t.waitFor("a frame in the player", () -> ReflectionHelpers.getField(t.tab.mRTSPPlayer, "frame") != null
				&& t.tab.mSpinKit.getVisibility() == View.GONE);
		assertEquals(View.GONE, t.tab.mNoPreview.getVisibility());
	}

	/**
	 * A screen that only pauses the main screen (a permission prompt) goes: the live view and the camera's reports come
	 * back; the camera's late answer to the open that the pause closed is dropped.
	 */
	@Test
	public void afterAPauseTheLiveViewAndTheCamerasReportsComeBack() {
		t.waitFor("the live stream", t.tab::isStreamReceiving);
		t.controller.pause().resume();
		Map<String, String> size = new HashMap<>();
		size.put("w", "320");
		size.put("h", "180");
		size.put("format", "0");
		// The late answer is built like the notices DeviceClient reads off the wire, with
		// errorType 0 and the w, h and format keys its open request sends, and it goes straight to
		// the tab's listener.
		t.tab.notifyListener.onNotify(new NotifyInfo("OPEN_RT_STREAM", 0, size));
		t.waitFor("the live stream again", t.tab::isStreamReceiving);
		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
	}

	/**
	 * The user opens the device page over the main screen and comes back: the page, stopping, starts the camera's stopped
	 * recording (DeviceSetActivity.onStop); the tab, started again, hears the camera report it.
	 */
	private void recordThroughTheDevicePage() {
		// The calls follow the platform's order when one activity opens over another and is closed
		// again: the old one pauses, the new one starts, the old one stops; on return the top one
		// pauses, the old one restarts and resumes, then the top one stops. DeviceSetActivity's
		// onStop thus runs while the tab is already resumed.
		t.controller.pause();
		ActivityController<DeviceSetActivity> page = Robolectric.buildActivity(DeviceSetActivity.class).setup();
		t.controller.stop();
		page.pause();
		t.controller.restart().resume();
		page.stop().destroy();
		t.waitFor("the record time", () -> t.tab.mRecordTimeView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void theTabHasNoRecordButtonAndShowsTheCamerasRecording() {
		assertEquals(View.INVISIBLE, t.tab.mStartRecord.getVisibility());
		recordThroughTheDevicePage();
		// The timer is read after the idle, when it must have counted exactly one second.
		Phone.idle(1200);
		assertEquals("00:01", t.tab.mRecordTime.getText().toString());
	}

	@Test
	public void photoSaysSoAndClicks() {
		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
		// shutterPlayer is the click in the test name: it must exist and still be playing right
		// after the toast.
		assertNotNull(t.tab.shutterPlayer);
		assertTrue(t.tab.shutterPlayer.isPlaying());
	}

	@Test
	public void fullScreenShowsTheLiveViewWithTheRecordDot() {
		recordThroughTheDevicePage();
		t.click(t.tab.mFullScreen);
		// The full screen is opened for a result; Robolectric only records the intent, which is
		// reused to build PlaybackActivity by hand.
		Intent intent = shadowOf(t.activity).getNextStartedActivityForResult().intent;
		assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());

		// The tab's screen is stopped before the full screen is built and started again only after
		// it is gone, as when an activity covers it and returns.
		t.controller.pause().stop();
		ActivityController<PlaybackActivity> full = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		t.waitFor("a frame in the full-screen player", () -> ReflectionHelpers.getField(full.get().mRTSPPlayer, "frame") != null);
		assertEquals(View.VISIBLE, full.get().mRecordDot.getVisibility());
		full.get().onBackPressed();
		full.pause().stop().destroy();
		t.controller.start().resume();
	}

	@Test
	public void fullScreenDestroyedWithoutBackHearsNoMoreNotices() {
		t.click(t.tab.mFullScreen);
		Intent intent = shadowOf(t.activity).getNextStartedActivityForResult().intent;
		t.controller.pause().stop();
		ActivityController<PlaybackActivity> full = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		full.pause().stop().destroy();
		t.controller.start().resume();
		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
		// Without back being pressed, the destroyed full screen must still have let go of its
		// player while the tab keeps getting answers.
		assertNull(full.get().mediaPlayer);
	}

	@Test
	public void withTheCameraGoneTheButtonsSayNotConnected() {
		Phone.leave();
		assertTrue(t.app.isEnabled());
		for (View button : new View[] {t.tab.mStartRecord, t.tab.mTakePhoto, t.tab.mFullScreen, t.tab.mRemoteFile}) {
			t.click(button);
			// Each tip is dismissed and its removal awaited, so the next lookup by the same tag
			// finds the next button's tip and not the last one.
			t.waitFor("the tip", () -> t.activity.getSupportFragmentManager().findFragmentByTag("tip") != null);
			NotifyDialog tip = (NotifyDialog) t.activity.getSupportFragmentManager().findFragmentByTag("tip");
			assertEquals(R.string.connect_device_first, tip.contentRes);
			tip.dismissDialog();
			t.waitFor("the tip to close", () -> t.activity.getSupportFragmentManager().findFragmentByTag("tip") == null);
		}
		// getNextStartedActivity gives null when nothing was started, so none of the four buttons
		// opened a screen.
		assertEquals(null, shadowOf(t.activity).getNextStartedActivity());
	}
}
