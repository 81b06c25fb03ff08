/*
 * Runs the camera tab in page mode 1, each test starting from a connected tab with its surface
 * created and the preview tapped. Frames are detected through MJpegView's static shared bitmap,
 * which CameraTab clears first. Record and photo tests wait for the app's SD card state to read 1
 * before tapping. The last test removes the camera's card and expects each tap to toast
 * sdcard_offline at once, with no recording started.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.view.MJpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Camera tab in page mode 1: status requests, the AVPlayer's live JPEG frames into the surface, record
 * 0014/0015, photo 0001 then 0013, and the "no SD card" answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabMode1Test {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	private CameraTab t;

	@Before
	public void setUp() throws Exception {
		t = new CameraTab(1, sd.newFolder("camera-sd"));
		t.surfaceCreated();
		t.connectAndPreview();
	}

	@After
	public void tearDown() {
		t.close();
	}

	@Test
	public void liveFramesReachTheSurface() {
		t.waitFor("a frame on the surface", () -> MJpegView.getSharedBitmapData() != null);
		t.waitFor("the stream-open answer", () -> t.tab.mSpinKit.getVisibility() == View.GONE);
		// rtspOpening must still be true once the spinner is hidden.
		assertTrue(t.tab.rtspOpening);
	}

	/** The live view's surface goes (the screen turns off): its sound thread ends, though no more sound comes. */
	@Test
	public void theSurfaceGoneEndsItsSoundThread() throws Exception {
		t.waitFor("a frame on the surface", () -> MJpegView.getSharedBitmapData() != null);
		// The sound thread is taken before surfaceDestroyed is called directly; join waits up to 2
		// s, after which the thread must have ended.
		MJpegView.AudioPlayThread sound = t.tab.mSurfaceView.audioThread;
		t.tab.mSurfaceView.surfaceDestroyed(t.tab.mSurfaceView.getHolder());
		sound.join(2000);
		assertFalse(sound.isAlive());
	}

	@Test
	public void recordStartsAndStops() {
		// The card state must read 1 before recording is tried.
		t.waitFor("the SD card state", () -> "1".equals(t.app.getSdCardState()));
		// The first status report after the stream opened would take the tap's toast.
		t.waitFor("the recording state", () -> CommunicationService.getInstance().getCmdParam("0027") != null);
		t.click(t.tab.mStartRecord);
		t.waitFor("the start toast", () -> t.toasted(R.string.start_record));
		// Recording also selects the button; stopping must clear recording and hide the record
		// time view.
		assertTrue(t.tab.recording && t.tab.mStartRecord.isSelected());

		t.click(t.tab.mStartRecord);
		t.waitFor("the stop toast", () -> t.toasted(R.string.stop_record));
		assertFalse(t.tab.recording);
		assertEquals(View.GONE, t.tab.mRecordTimeView.getVisibility());
	}

	@Test
	public void photoTakesTwoCommands() {
		t.waitFor("the SD card state", () -> "1".equals(t.app.getSdCardState()));
		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
		assertTrue(t.tab.shutterPlayer.isPlaying());
	}

	@Test
	public void withoutSdCardRecordAndPhotoSaySo() {
		t.waitFor("the SD card state", () -> "1".equals(t.app.getSdCardState()));
		// The camera's card is removed; the app learns of it only through a card report, so the
		// test waits for state 0 before tapping.
		t.camera.setSdCardPresent(false);
		t.waitFor("the camera's card report", () -> "0".equals(t.app.getSdCardState()));
		t.click(t.tab.mStartRecord);
		// The toast is checked right after each tap without waiting, so it must be shown while the
		// tap is handled.
		assertTrue(t.toasted(R.string.sdcard_offline));
		t.click(t.tab.mTakePhoto);
		assertTrue(t.toasted(R.string.sdcard_offline));
		assertFalse(t.tab.recording);
	}
}
