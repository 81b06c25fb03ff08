/*
 * Drives the remote files screen in page mode 2, where the card also holds 20 photos, more than
 * one page of the camera's list. Tests open the screen through CameraFiles and wait for each
 * page's list together with the static RemoteFilesActivity.loading flag being false. They then
 * change the card directly through files.camera.sd and refresh, or delete through a cell's menu.
 * Each test checks both the list and the files on the card.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Page mode 2: playback-mode entry, the file list in pages of 16, video thumbnails from /thumb, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesMode2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;

	@Before
	public void setUp() throws Exception {
		File sd = tmp.newFolder("sd");
		files = new CameraFiles(sd, 2);
		// 20 photos in all, more than one page of the camera's list.
		CameraFiles.addPhotos(sd);
	}

	@After
	public void tearDown() {
		files.close();
	}

	/** Copies the first file of the card's folder under a new name. */
	private void addToCard(String folder, String name) throws IOException {
		// listFiles()[0] needs the folder to exist and hold at least one file; copying it gives a
		// new file that differs only by name.
		File first = new File(files.camera.sd, folder).listFiles()[0];
		Files.copy(first.toPath(), new File(first.getParentFile(), name).toPath());
	}

	@Test
	public void pullToRefreshReloadsTheVideosAndThenThePhotos() throws IOException {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		FilePage photos = screen.filePages.get(0);
		// loading must also be false, so the next step does not start while a page fetch is still
		// running.
		waitFor("all photos", () -> photos.getFileList().size() == 20 && !RemoteFilesActivity.loading);
		screen.mViewPager.setCurrentItem(1);
		FilePage videos = screen.filePages.get(1);
		waitFor("the normal videos", () -> videos.getFileList().size() == 3 && !RemoteFilesActivity.loading);

		addToCard("DCIMA", "20190101080000.AVI");
		// onRefresh is called directly with the video page's layout rather than through a drag;
		// only the added video should raise the count from 3 to 4.
		screen.onRefresh(videos.getRefreshLayout());
		waitFor("the new video", () -> videos.getFileList().size() == 4 && !RemoteFilesActivity.loading);

		// The tab moves back to photos before that page's refresh, which must then list 21
		// entries, all type 2.
		screen.mViewPager.setCurrentItem(0);
		addToCard("DCIMC", "20190101080030.JPG");
		screen.onRefresh(photos.getRefreshLayout());
		waitFor("the new photo", () -> photos.getFileList().size() == 21 && !RemoteFilesActivity.loading);
		assertTrue(photos.getFileList().stream().allMatch(f -> f.getType() == 2));
	}

	@Test
	public void listsInPagesShowsThumbnailsAndDeletes() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		FilePage photos = screen.filePages.get(0);
		waitFor("all photos", () -> photos.getFileList().size() == 20 && !RemoteFilesActivity.loading);
		assertTrue(photos.getFileList().stream().allMatch(f -> f.getType() == 2 && f.getPath().startsWith("http://127.0.0.1/SD/DCIMC/")));

		screen.mViewPager.setCurrentItem(1);
		FilePage videos = screen.filePages.get(1);
		waitFor("the normal videos", () -> videos.getFileList().size() == 3 && !RemoteFilesActivity.loading);
		DPFileInfo doomed = videos.getFileList().get(0);
		assertEquals(0, doomed.getType());
		// cellOf can be null until the grid has drawn that row, so it is checked before its
		// ViewHolder tag is read for the thumbnail.
		waitFor("a video thumbnail", () -> CameraFiles.cellOf(videos.getGirdView(), doomed) != null
				&& ((FileAdapter.ViewHolder) CameraFiles.cellOf(videos.getGirdView(), doomed).getTag()).thumbBitmap != null);

		CameraFiles.operate(screen, videos.getGirdView(), doomed, R.id.file_delete);
		waitFor("the delete", () -> videos.getFileList().size() == 2);
		// Video names begin with /SD/; cutting that prefix gives the file's path under the card
		// folder, which must be gone after the delete.
		assertFalse(new File(files.camera.sd, doomed.getName().substring("/SD/".length())).exists());
	}
}
