/*
 * Runs the camera tab in page mode 0 with an AVC decoder registered on the shadow codec. The
 * decoder counts each input buffer and copies it to the output, so the test can tell that frames
 * were decoded. setUp registers the decoder before building the tab, then creates the surface and
 * connects and previews. Tests check frame flow and buffer return, record toggling with its
 * toasts, and the photo toast with the shutter player running.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brimevik.camera.didipaike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera tab in page mode 0 (GK session): capacity, openStream and the H.264 frames into the surface's decoder,
 * the record status sync, record on and off, photo with the shutter sound.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabMode0Test {
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	/**
	 * Incremented by the decoder on every buffer it is given.
	 */
	private final AtomicInteger decoded = new AtomicInteger();
	private CameraTab t;

	@Before
	public void setUp() throws Exception {
		// Input and output buffers are each 640 * 360 = 230400 bytes; each input is copied to the
		// output unchanged.
		ShadowMediaCodec.addDecoder("Video/AVC", new ShadowMediaCodec.CodecConfig(640 * 360, 640 * 360, (in, out) -> {
			decoded.incrementAndGet();
			out.put(in);
		}));
		t = new CameraTab(0, sd.newFolder("camera-sd"));
		t.surfaceCreated();
		t.connectAndPreview();
	}

	@After
	public void tearDown() {
		t.close();
	}

	/** Frames keep flowing into the decoder, and each buffer, index 0 too, goes back to it once drawn. */
	@Test
	public void framesFlowIntoTheDecoder() {
		t.waitFor("forty decoded frames", () -> decoded.get() > 40);
		// Reads the shadow codec's inputBuffersPendingDequeue queue by reflection; index 0 must
		// come back into it, showing buffer 0 was returned.
		BlockingQueue<Integer> free = ReflectionHelpers.getField(Shadow.extract(t.tab.mSurfaceView.decoder), "inputBuffersPendingDequeue");
		t.waitFor("buffer 0 back at the decoder", () -> free.contains(0));
		assertEquals(View.GONE, t.tab.mSpinKit.getVisibility());
		// A nonzero channelId shows the stream was opened, and the spinner must be hidden.
		assertTrue(t.tab.channelId != 0);
	}

	@Test
	public void recordOnAndOffThroughTheStatusSync() {
		t.waitFor("the stream", () -> t.tab.channelId != 0);
		// The status report of the sync that the stream's start runs may come after this tap and take its toast.
		t.click(t.tab.mStartRecord);
		// Only the state is checked after the first tap; the later taps stop, then start again,
		// each checked by its toast.
		t.waitFor("the recording", () -> t.tab.recording && t.tab.mRecordTimeView.getVisibility() == View.VISIBLE);

		t.click(t.tab.mStartRecord);
		t.waitFor("the stop toast", () -> t.toasted(R.string.stop_record));
		assertEquals(View.GONE, t.tab.mRecordTimeView.getVisibility());

		t.click(t.tab.mStartRecord);
		t.waitFor("the start toast", () -> t.toasted(R.string.start_record));
		assertTrue(t.tab.recording && t.tab.mRecordTimeView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void photoSaysSoAndClicks() {
		t.click(t.tab.mTakePhoto);
		t.waitFor("the photo toast", () -> t.toasted(R.string.capture_success));
		// The shutter player must be playing after the capture toast.
		assertTrue(t.tab.shutterPlayer.isPlaying());
	}
}
