/*
 * Exercises the remote files screen in page mode 3 against a card holding 20 photos. The photo
 * page first shows 18 photos under day headers, and a long upward drag loads the remaining 2. The
 * video pages are checked for covers, for delete and, on the locked page, for a download that
 * waits for the storage permission. One test feeds parseFileData text that is not JSON. While it
 * runs, a default uncaught-exception handler collects anything thrown on other threads, and the
 * system handler is put back afterwards.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.brimevik.camera.didipaike.widget.pulltorefresh.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera2.CameraUtil;
import app.filelist.DPFileListManager;
import config.StatusListener;

/**
 * Page mode 3: the camera's files by day in the photo / video / locked tabs, 18 at a time with pull-up for
 * more, video covers, delete; list text that is not JSON fails the load.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesMode3Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;

	@Before
	public void setUp() throws Exception {
		File sd = tmp.newFolder("sd");
		files = new CameraFiles(sd, 3);
		CameraFiles.addPhotos(sd);
	}

	@After
	public void tearDown() {
		files.close();
	}

	@Test
	public void listsByDayLoadsMoreCoversAndDeletes() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		FilePage photos = screen.filePages.get(0);
		waitFor("the first photos", () -> photos.getFileList().size() == 18);
		// One header row a day.
		long days = photos.getFileList().stream().map(f -> f.getCreateTime().substring(0, 8)).distinct().count();
		assertTrue(days >= 2);
		// Rows whose second value is 0 are counted as headers and must match the number of
		// distinct days.
		assertEquals(days, photos.getGirdView().rowAdapter.rows.stream().filter(r -> r[1] == 0).count());

		pullUp(photos);
		waitFor("the other photos", () -> photos.getFileList().size() == 20);
		// After the last page is in, canPullUp is false.
		assertFalse(photos.getGirdView().canPullUp);

		screen.mViewPager.setCurrentItem(1);
		FilePage videos = screen.filePages.get(1);
		waitFor("the normal videos", () -> videos.getFileList().size() == 3);
		for (DPFileInfo video : videos.getFileList()) {
			assertEquals(1, video.getType());
			// Every normal video must be type 1, and a file must appear at its getCachePath.
			waitFor("the cover of " + video.getName(), () -> CameraUtil.exists(video.getCachePath()));
		}

		DPFileInfo doomed = videos.getFileList().get(0);
		// Idles 100 ms before the cell's menu is used.
		Phone.idle(100);
		CameraFiles.operate(screen, videos.getGirdView(), doomed, R.id.file_delete);
		waitFor("the delete", () -> videos.getFileList().size() == 2);
		// The deleted video's getPath, resolved under the card folder, must no longer exist.
		assertFalse(new File(files.camera.sd, doomed.getPath()).exists());

		screen.mViewPager.setCurrentItem(2);
		List<DPFileInfo> locked = screen.filePages.get(2).getFileList();
		waitFor("the locked videos", () -> locked.size() == 2);
		// On the locked page every entry is type 2.
		assertTrue(locked.stream().allMatch(f -> f.getType() == 2));
	}

	@Test
	public void listTextThatIsNotJsonFailsTheLoadWithoutCrashing() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		waitFor("the list", () -> screen.filePages.get(0).getFileList().size() == 18);
		// On a phone, what a thread throws and none catches ends the app.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// The current handler is saved so finally can restore it even when the wait fails.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// Collects throwables from any thread instead of passing them to the saved handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			screen.parseFileData("<html>404 Not Found</html>");
			// The failed load shows as an empty list in DPFileListManager's instance; the 200 ms
			// idle then gives late work on other threads time to throw.
			waitFor("the failed load", () -> DPFileListManager.getInstance().getFileList().isEmpty());
			Phone.idle(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
		// The collected throwables are the failure message, so a failure shows what was thrown.
		assertTrue(uncaught.toString(), uncaught.isEmpty());
	}

	/** One long drag upwards: the grid scrolls to its end, then the page pulls up past the footer. */
	private static void pullUp(FilePage page) {
		PullToRefreshLayout layout = page.getRefreshLayout();
		long t = SystemClock.uptimeMillis();
		// Down at y 370, then a move every 16 ms of event time from 360 to -1200 in steps of 10,
		// which is 157 moves; idling 20 ms after each lets the grid scroll before the next.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 370, 0));
		for (int y = 360; y >= -1200; y -= 10) {
			t += 16;
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
			Phone.idle(20);
		}
		// The up event reuses the last event time and position, ending the drag where the last
		// move was.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -1200, 0));
	}

	@Test
	public void lockedVideoDownloadsIntoTheLockedAlbumOnceStorageIsAllowed() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		waitFor("the list", () -> screen.filePages.get(0).getFileList().size() == 18);
		screen.mViewPager.setCurrentItem(2);
		FilePage locked = screen.filePages.get(2);
		waitFor("the locked videos", () -> locked.getFileList().size() == 2);
		DPFileInfo video = locked.getFileList().get(0);
		Phone.idle(100);
		// The download first asks for storage: the test reads the request from the shadow, grants
		// it and delivers the result with the same request code.
		CameraFiles.operate(screen, locked.getGirdView(), video, R.id.file_download);
		// The system asks; the user allows.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(screen.getApplication()).grantPermissions(asked);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// The copy is named from the create time plus .avi in EVENT_VIDEO_PATH; equal lengths with
		// the card file show the download is complete.
		File saved = new File(StatusListener.EVENT_VIDEO_PATH, video.getCreateTime() + ".avi");
		waitFor("the download", () -> saved.length() == new File(files.camera.sd, video.getPath()).length());
	}
}

