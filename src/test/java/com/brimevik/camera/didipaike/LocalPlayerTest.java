/*
 * Plays a short AVI clip in LocalPlayerActivity and checks the player from start to end. clip
 * records the same JPEG frame repeatedly through AVIStreamer into a temporary folder, taking the
 * file path from the onStart callback. The test wraps that file in a DPFileInfo extra and builds
 * the activity. It then drives the player with clicks, seek bar callbacks and Phone's real-time
 * idling until the activity finishes on its own.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.ui.activity.LocalPlayerActivity;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import prefs.PreferenceUtils;

/**
 * A video from the album plays in the local player: times, seek bar, pause and play, and at its end the
 * end-of-file message and back to the album.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A clip of the given seconds at 10 frames a second, recorded as the download dialog records one. */
	private File clip(int seconds) throws Exception {
		// One black frame is encoded once, and its bytes are written for every frame.
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// A one-slot array holds the path, because the listener cannot assign a local variable.
		// The streamer picks the file name and reports it only through onStart.
		final String[] path = new String[1];
		AVIStreamer avi = new AVIStreamer();
		avi.configureVideo(64, 36, 100);
		avi.setOnRecordListener(new OnRecordListener() {
			@Override
			public void onStart(String filePath) {
				path[0] = filePath;
			}

			@Override
			public void onCompletion(String filePath, boolean success, boolean needEncode) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});
		avi.setFilePath(tmp.getRoot().getPath());
		avi.startRecording();
		// The loop writes seconds times 10 frames. For 3 seconds that is 30 frames, which the test
		// expects to play as 3000 ms: "00:03" and a seek bar maximum of 3000.
		for (int i = 0; i < seconds * 10; i++) {
			avi.addData(AVIStreamer.TYPE_AVI_VIDEO, jpeg.toByteArray(), jpeg.size());
		}
		avi.stopRecording();
		avi.release();
		return new File(path[0]);
	}

	@Test
	public void albumVideoPlaysPausesSeeksAndEnds() throws Exception {
		// A ButterKnife click re-enables clicks from a message on the main looper; a test that ends right after a click
		// leaves clicks disabled for the next one.
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		PreferenceUtils.putInt(DidiPaiKeApp.getInstance(), "camera_type", 0);
		// Earlier toasts are cleared, so the final check sees only this player's toast.
		ShadowToast.reset();
		DPFileInfo info = new DPFileInfo();
		File file = clip(3);
		info.setPath(file.getPath());
		info.setName(file.getName());
		// Type 5 is the type the album's video entries carry.
		info.setType(5);
		Intent intent = new Intent(DidiPaiKeApp.getInstance(), LocalPlayerActivity.class).putExtra("file_info", info);
		ActivityController<LocalPlayerActivity> controller = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
		LocalPlayerActivity player = controller.get();

		// Playback starts asynchronously, so the test waits up to 5 seconds of real time for it.
		assertTrue(Phone.waitUntil(() -> player.mVideoView.isPlaying(), 5000));
		Phone.idle(100);
		assertEquals("00:03", player.mTotalTime.getText().toString());
		assertEquals(3000, player.mSeekBar.getMax());

		// The first click on the play status image pauses. The position is read after 150 ms and
		// must not move during a further 400 ms. The second click resumes.
		player.findViewById(R.id.img_play_status).performClick();
		assertFalse(player.mVideoView.isPlaying());
		Phone.idle(150);
		int paused = player.mVideoView.getCurrentPosition();
		Phone.idle(400);
		assertEquals(paused, player.mVideoView.getCurrentPosition());
		player.findViewById(R.id.img_play_status).performClick();
		assertTrue(player.mVideoView.isPlaying());

		// Setting the progress alone does not seek. The listener's onStopTrackingTouch is called
		// as a finger lift would call it. After 600 ms the play time must read "00:02", and the
		// progress must not have gone back below 2000.
		player.mSeekBar.setProgress(2000);
		shadowOf(player.mSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.mSeekBar);
		Phone.idle(600);
		assertEquals("00:02", player.mPlayTime.getText().toString());
		assertTrue(player.mSeekBar.getProgress() >= 2000);

		// Tapping the cover hides the title bar.
		player.findViewById(R.id.player_cover).performClick();
		assertEquals(View.GONE, player.mTitleBar.getVisibility());

		// From about the 2-second mark the rest of the clip plays out in real time. The activity
		// must then finish by itself, with play_complete as the latest toast.
		assertTrue(Phone.waitUntil(player::isFinishing, 5000));
		assertEquals(player.getString(R.string.play_complete), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
