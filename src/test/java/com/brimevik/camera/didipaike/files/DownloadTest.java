/*
 * Each download test builds a CameraFiles fixture in its mode, opens the video page and taps
 * Download on the first listed video. It then waits until the expected file exists and EventBus
 * has carried what 84, comparing bytes with the card's copy where the format is kept. setUp clears
 * the app's storage root, mounts external storage, grants storage permissions, registers Refreshes
 * and adds an idle handler that starts any queued MP4 service. tearDown undoes these in reverse
 * before closing the fixture. Two further tests drive EncodeAVIToMP4Service directly through its
 * static pendingPaths and encodeThread.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.service.EncodeAVIToMP4Service;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.qitianyong.tobus.Message2EventBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera2.FileUtil;
import config.StatusListener;

/**
 * A camera video downloads into the mode's album folder (mode 0 through the GK session with progress
 * polling, mode 1 recorded to AVI from the playback stream and converted to MP4, modes 2 and 3 over HTTP), and the
 * album's video page is told to reload (event 84).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null until a test builds it; tearDown closes it only when set.
	 */
	private CameraFiles files;
	private final Refreshes refreshes = new Refreshes();

	public static class Refreshes {
		/**
		 * A copy-on-write list, because EventBus may deliver on a background thread while the test
		 * thread reads the list.
		 */
		final List<Integer> seen = new CopyOnWriteArrayList<>();

		@Subscribe
		public void on(Message2EventBus event) {
			// Records every event's __what, duplicates included; the tests only ask whether a
			// value is present.
			seen.add(event.__what);
		}
	}

	/** Runs the MP4 conversion the download dialog starts, as the system would. */
	private final MessageQueue.IdleHandler encoder = () -> {
		// Only peeks, so a queued start of any other service stays in the queue untouched.
		Intent next = shadowOf(DidiPaiKeApp.getInstance()).peekNextStartedService();
		if (next != null && EncodeAVIToMP4Service.class.getName().equals(next.getComponent().getClassName())) {
			// getNextStartedService removes the intent just peeked, so one conversion is started
			// once, with flags 0 and start id 1.
			Robolectric.buildService(EncodeAVIToMP4Service.class, shadowOf(DidiPaiKeApp.getInstance()).getNextStartedService())
					.create().startCommand(0, 1);
		}
		// Returning true keeps the handler for every later idle until tearDown removes it.
		return true;
	};

	@Before
	public void setUp() {
		// Deleting the storage root first means a file left by an earlier test cannot satisfy
		// saved.exists().
		FileUtil.deleteRecursive(new File(StatusListener.STORAGE_ROOT));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(DidiPaiKeApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		EventBus.getDefault().register(refreshes);
		Looper.getMainLooper().getQueue().addIdleHandler(encoder);
	}

	@After
	public void tearDown() {
		// Removed first so the handler cannot start a service while the fixture's activities are
		// being destroyed.
		Looper.getMainLooper().getQueue().removeIdleHandler(encoder);
		EventBus.getDefault().unregister(refreshes);
		if (files != null) {
			files.close();
		}
	}

	/** Connects in the page mode, opens the camera's videos and downloads the newest; returns it. */
	private DPFileInfo download(int pageMode) throws Exception {
		files = new CameraFiles(tmp.newFolder("sd"), pageMode);
		RemoteFilesActivity screen = files.openVideos();
		FilePage videos = screen.filePages.get(1);
		DPFileInfo video = videos.getFileList().get(0);
		CameraFiles.operate(screen, videos.getGirdView(), video, R.id.file_download);
		return video;
	}

	private File onCard(String name) {
		// Returns the first file in DCIMA whose name starts with the given name; throws when none
		// matches.
		File[] found = new File(files.camera.sd, "DCIMA").listFiles((dir, n) -> n.startsWith(name));
		return found[0];
	}

	private void assertSaved(File saved, File original) throws Exception {
		// Both conditions must hold at once: the file is present and at least one event with what
		// 84 has been seen.
		waitFor(saved.getName(), () -> saved.exists() && refreshes.seen.contains(84));
		// A null original skips the byte comparison; the mode 1 test passes null.
		if (original != null) {
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	public void mode0DownloadsThroughTheGkSession() throws Exception {
		DPFileInfo video = download(0);
		File saved = new File(StatusListener.MODE0_NORMAL_PATH, video.getName());
		assertSaved(saved, onCard(video.getName()));
		// No file named like the saved one plus ".temp" may remain once the download is done.
		assertFalse(new File(saved.getPath() + ".temp").exists());
	}

	@Test
	public void mode0AsksBeforeReplacingADownloadedFile() throws Exception {
		files = new CameraFiles(tmp.newFolder("sd"), 0);
		RemoteFilesActivity screen = files.openVideos();
		FilePage videos = screen.filePages.get(1);
		DPFileInfo video = videos.getFileList().get(0);
		File saved = new File(StatusListener.MODE0_NORMAL_PATH, video.getName());
		// A one-byte file under the same name makes the target exist before Download is tapped.
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), new byte[] {1});
		CameraFiles.operate(screen, videos.getGirdView(), video, R.id.file_download);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A null downloadDialog shows that no download began while the question is up.
		assertNull(screen.downloadDialog);
	}

	@Test
	public void mode1RecordsThePlaybackStreamAndConvertsItToMp4() throws Exception {
		DPFileInfo video = download(1);
		// The AVI is named from the create date and must appear before its MP4 is awaited.
		File avi = new File(StatusListener.MODE1_NORMAL_PATH, video.getCreateDate() + ".avi");
		waitFor("the AVI", avi::exists);
		// No byte comparison is made because the MP4 is encoded rather than copied.
		assertSaved(new File(StatusListener.MODE1_NORMAL_PATH, video.getCreateDate() + ".mp4"), null);
	}

	@Test
	public void mode2DownloadsOverHttp() throws Exception {
		DPFileInfo video = download(2);
		// Mode 2 names carry a path, so only the part after the last slash is matched on the card.
		// The saved name is the create date plus ".TS".
		String name = video.getName().substring(video.getName().lastIndexOf('/') + 1);
		assertSaved(new File(StatusListener.HTTP_NORMAL_PATH, video.getCreateDate() + ".TS"), onCard(name));
	}

	@Test
	public void mode3DownloadsOverHttp() throws Exception {
		DPFileInfo video = download(3);
		String name = video.getPath().substring(video.getPath().lastIndexOf('/') + 1);
		// The saved name is the create time plus the card file's extension in lower case, e.g. a
		// name ending ".MP4" is saved with ".mp4".
		assertSaved(new File(StatusListener.NORMAL_VIDEO_PATH, video.getCreateTime() + name.substring(name.lastIndexOf('.')).toLowerCase()), onCard(name));
	}

	@Test
	public void aSecondStartBeforeTheConversionRunsStartsNoSecondConversion() throws Exception {
		// A path in the static pendingPaths gives the service work; an empty temporary file is
		// enough here.
		EncodeAVIToMP4Service.pendingPaths.add(tmp.newFile("a.avi").getPath());
		ServiceController<EncodeAVIToMP4Service> service = Robolectric.buildService(EncodeAVIToMP4Service.class).create();
		service.startCommand(0, 1);
		Thread first = EncodeAVIToMP4Service.encodeThread;
		// A second start while the first thread is registered must leave the same encodeThread
		// object in place.
		service.startCommand(0, 2);
		assertSame(first, EncodeAVIToMP4Service.encodeThread);
		// Waits at most five seconds so the thread does not outlive the test.
		first.join(5000);
	}

	@Test
	public void theServiceStoppedDuringAConversionEndsItCleanly() throws Exception {
		File avi = new File(tmp.getRoot(), "b.avi");
		// A pipe holds the conversion at its input until the test closes it.
		assertEquals(0, new ProcessBuilder("mkfifo", avi.getPath()).start().waitFor());
		EncodeAVIToMP4Service.pendingPaths.add(avi.getPath());
		ServiceController<EncodeAVIToMP4Service> service = Robolectric.buildService(EncodeAVIToMP4Service.class).create().startCommand(0, 1);
		Thread conversion = EncodeAVIToMP4Service.encodeThread;
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// Exceptions escaping the conversion thread are collected rather than printed, so the
		// final assertion can require none.
		conversion.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
		// Opening the pipe for writing lets the conversion's read proceed. destroy runs while the
		// writer is open, and closing the writer afterwards gives the reader end of input.
		try (FileOutputStream input = new FileOutputStream(avi)) {
			service.destroy();
		}
		// Join waits at most five seconds. The thread must then have finished with an empty error
		// list.
		conversion.join(5000);
		assertFalse(conversion.isAlive());
		assertEquals(Collections.emptyList(), errors);
	}
}
