/*
 * Opens the first normal video from the camera's files in each page mode and drives the player
 * that the screen starts. open builds CameraFiles for the mode, taps Open, and checks which
 * activity the next started intent names; play then launches that player with the same intent. The
 * shared assertions read the mm:ss clock, wait for it to pass one second, toggle pause and check
 * that it stands still. Where the clip ends, they then toggle again and wait for the player to
 * finish with the play_complete toast. The mode 1 tests also leave the player at different points
 * of the stream's start.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.LocalPlayerActivity;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.brimevik.camera.didipaike.ui.activity.RemotePlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A camera video opened from the camera files plays: modes 0 and 1 in the remote player (GK session
 * commands with progress polling; the playback stream with the dv12 commands), modes 2 and 3 in the local player (HTTP;
 * TIME_AXIS_PLAY relayed to the player on 127.0.0.1:5678). Each plays and pauses; all but mode 1 (whose clock stops
 * when the stream completes) end with the end-of-file message.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;

	@After
	public void tearDown() {
		// files is still null if a test failed before open created it.
		if (files != null) {
			files.close();
		}
	}

	/** Connects in the page mode and taps Open on the camera's newest normal video; returns the player's intent. */
	private Intent open(int pageMode, Class<? extends Activity> player) throws Exception {
		files = new CameraFiles(tmp.newFolder("sd"), pageMode);
		RemoteFilesActivity screen = files.openVideos();
		FilePage videos = screen.filePages.get(1);
		CameraFiles.operate(screen, videos.getGirdView(), videos.getFileList().get(0), R.id.file_open);
		// The started intent is read back from the shadow; its component must name the expected
		// player class.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(player.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> T play(int pageMode, Class<T> player) throws Exception {
		Intent intent = open(pageMode, player);
		return files.open(player, intent);
	}

	private static int seconds(TextView time) {
		// Parses mm:ss, e.g. 01:05 gives 65; text without a colon throws.
		String[] mmss = time.getText().toString().split(":");
		return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
	}

	/** The clock runs and stands while paused. */
	private static void assertPlaysAndPauses(TextView clock, Runnable pauseOrPlay) {
		waitFor("the clock", () -> seconds(clock) >= 1);
		pauseOrPlay.run();
		// The first 1200 ms lets the pause take effect before the value is taken; the clock must
		// then stay the same over 1500 ms more.
		Phone.idle(1200);
		int paused = seconds(clock);
		Phone.idle(1500);
		assertEquals(paused, seconds(clock));
	}

	/** Then it runs again, and the player leaves at the end with the message. */
	private static void assertPlaysPausesAndEnds(Activity player, TextView clock, Runnable pauseOrPlay) {
		assertPlaysAndPauses(clock, pauseOrPlay);
		// The second toggle resumes; the player must then finish by itself with the play_complete
		// toast.
		pauseOrPlay.run();
		waitFor("the end", player::isFinishing);
		assertTrue(ShadowToast.showedToast(player.getString(R.string.play_complete)));
	}

	@Test
	public void mode0PlaysThroughTheGkSession() throws Exception {
		RemotePlayerActivity player = play(0, RemotePlayerActivity.class);
		// sessionId is nonzero once the session is open; the total reads 00:04 and the play button
		// starts checked.
		waitFor("the session", () -> player.sessionId != 0);
		assertEquals("00:04", player.mTotalTime.getText().toString());
		assertTrue(player.mPlayPause.isChecked());
		assertPlaysPausesAndEnds(player, player.mPlayTime, player.mPlayPause::performClick);
	}

	@Test
	public void mode1PlaysThePlaybackStream() throws Exception {
		RemotePlayerActivity player = play(1, RemotePlayerActivity.class);
		waitFor("the stream", () -> player.playing);
		assertEquals("00:04", player.mTotalTime.getText().toString());
		long start = System.currentTimeMillis();
		waitFor("two seconds", () -> seconds(player.mPlayTime) >= 2);
		// Two clock seconds must take more than 1.5 s of wall time, so a clock that jumps ahead
		// fails.
		assertTrue("the clock runs at one second a second", System.currentTimeMillis() - start > 1500);
		assertPlaysAndPauses(player.mPlayTime, player.mPlayPause::performClick);
		// Mode 1 is left paused: the button must be unchecked and the video is not resumed to its
		// end.
		assertFalse(player.mPlayPause.isChecked());
	}

	@Test
	public void mode1PlayerLeftAsTheStreamConnects() throws Exception {
		RemotePlayerActivity player = play(1, RemotePlayerActivity.class);
		waitFor("the stream player", () -> player.player != null);
		// The 300 ms sleep lets the connect get under way before releaseResources; playing must
		// then be false after 300 ms of idle.
		Thread.sleep(300);
		player.releaseResources();
		Phone.idle(300);
		assertFalse(player.playing);
	}

	@Test
	public void mode1LeftWithinASecondConnectsNoPlayer() throws Exception {
		ActivityController<RemotePlayerActivity> player = Robolectric.buildActivity(RemotePlayerActivity.class,
				open(1, RemotePlayerActivity.class)).setup();
		player.pause().stop().destroy();
		Phone.idle(1500);
		assertNull(player.get().player);
	}

	@Test
	public void mode1VideoUnderASecondPlaysToItsEnd() throws Exception {
		Intent intent = open(1, RemotePlayerActivity.class);
		((DPFileInfo) intent.getSerializableExtra("file_info")).setDuration(0);
		RemotePlayerActivity player = files.open(RemotePlayerActivity.class, intent);
		waitFor("the end", player::isFinishing);
		assertTrue(ShadowToast.showedToast(player.getString(R.string.play_complete)));
	}

	@Test
	public void mode2PlaysOverHttp() throws Exception {
		LocalPlayerActivity player = play(2, LocalPlayerActivity.class);
		waitFor("the video", () -> player.mVideoView.isPlaying());
		// The shown file name must contain no slash.
		assertFalse(player.mFileName.getText().toString().contains("/"));
		assertPlaysPausesAndEnds(player, player.mPlayTime, () -> player.findViewById(R.id.img_play_status).performClick());
	}

	@Test
	public void mode3PlaysThroughThePlaybackRelay() throws Exception {
		LocalPlayerActivity player = play(3, LocalPlayerActivity.class);
		waitFor("the relayed video", () -> player.mVideoView.isPlaying());
		assertEquals("00:04", player.mTotalTime.getText().toString());
		assertPlaysPausesAndEnds(player, player.mPlayTime, () -> player.findViewById(R.id.img_play_status).performClick());
	}
}
