/*
 * Runs the remote files screen under Robolectric in page mode 1, with a card folder made fresh for
 * each test by CameraFiles. Each test opens RemoteFilesActivity through the CameraFiles helper.
 * Because the screen's lists fill off the test thread, the tests then poll with waitFor until each
 * page's file list reaches its expected size. tearDown closes the helper after every test. The
 * FTP-login test also puts back the static ParseHelper.ftpAccount it changes, so no state carries
 * into the next test.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.ParseHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import android.content.Intent;
import android.view.View;

/**
 * Page mode 1: photos listed over FTP, videos through 0041 and the camera's video list, unlock with 0554.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesMode1Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;
	private File sd;

	@Before
	public void setUp() throws Exception {
		// The card folder is kept in a field because the unlock test later looks for the moved
		// video directly under it.
		sd = tmp.newFolder("sd");
		files = new CameraFiles(sd, 1);
	}

	@After
	public void tearDown() {
		files.close();
	}

	@Test
	public void listsPhotosAndVideosAndUnlocks() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		// filePages index 0 is the photo page, 1 the normal videos and 2 the locked videos, as the
		// tab switches below use them.
		FilePage photos = screen.filePages.get(0);
		// Three entries, all type 2 with .JPG names, mark a finished photo listing; the progress
		// dialog must be closed by then.
		waitFor("the FTP photos", () -> photos.getFileList().size() == 3);
		assertTrue(photos.getFileList().stream().allMatch(f -> f.getType() == 2 && f.getName().endsWith(".JPG")));
		// The cast reaches BaseActivity's progressDialog field.
		assertFalse(((BaseActivity) screen).progressDialog.isShowing());
		// Drawn: the grid holds the photos' rows and the "no photos" text is gone.
		assertEquals(View.GONE, photos.getNoFileView().getVisibility());
		assertTrue(photos.getGirdView().getCount() > 0);

		// The videos are awaited only after the switch to tab 1, and both video pages are polled
		// in one condition.
		screen.mViewPager.setCurrentItem(1);
		FilePage normal = screen.filePages.get(1);
		FilePage locked = screen.filePages.get(2);
		waitFor("the videos", () -> normal.getFileList().size() == 3 && locked.getFileList().size() == 2);

		screen.mViewPager.setCurrentItem(2);
		DPFileInfo video = locked.getFileList().get(0);
		assertEquals(1, video.getType());
		// Unlocking must move the file between pages: locked goes from 2 to 1 and normal from 3 to
		// 4, and the file must then exist under DCIMA on the card.
		CameraFiles.operate(screen, locked.getGirdView(), video, R.id.file_unlock);
		waitFor("the unlock", () -> locked.getFileList().size() == 1 && normal.getFileList().size() == 4);
		assertTrue(new File(sd, "DCIMA/" + video.getName()).exists());
	}

	@Test
	public void aPlaybackAnswerWithNoFramePeriodLeavesTheScreenUp() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		// A 0043 answer is built by hand and sent as the broadcast the screen listens for, with
		// the StateInfo under the special_state extra.
		StateInfo answer = new StateInfo();
		answer.setCmdNumber("0043");
		answer.setParam(new String[] {"0", "0", "/DCIMA/clip.AVI", "0", "1"});
		screen.sendBroadcast(new Intent("com.brimevik.camera.didipaike_special_data").putExtra("special_state", answer));
		// Gives the broadcast 100 ms to be handled before checking that the screen is still open.
		Phone.idle(100);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void refusedFtpLoginEndsTheWaitWithNoPhotos() {
		// ftpAccount is static, so it is saved here and restored in finally; otherwise the refused
		// login would reach later tests in the same run.
		String account = ParseHelper.ftpAccount;
		ParseHelper.ftpAccount = "nobody";
		try {
			RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
			// With the login refused there is no list to wait for, so the test waits for the
			// dialog to close, then idles 200 ms so the empty page and the connect_failed toast
			// have been shown.
			waitFor("the end of the wait", () -> !((BaseActivity) screen).progressDialog.isShowing());
			Phone.idle(200);
			assertEquals(0, screen.filePages.get(0).getFileList().size());
			assertEquals(View.VISIBLE, screen.filePages.get(0).getNoFileView().getVisibility());
			assertTrue(ShadowToast.showedToast(screen.getString(R.string.connect_failed)));
		} finally {
			ParseHelper.ftpAccount = account;
		}
	}

	@Test
	public void videoListUploadLeavesNoThreadBehind() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		screen.mViewPager.setCurrentItem(1);
		waitFor("the videos", () -> screen.filePages.get(1).getFileList().size() == 3);
		// Scans every live thread; the wait ends only once no VideoOrderUploader remains, so an
		// upload thread that never ends fails the wait.
		waitFor("the end of the order file's upload", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof ParseHelper.VideoOrderUploader));
	}

	@Test
	public void videoWithoutTimeDoesNotStopTheSort() throws Exception {
		// b.AVI has no t field; the parse must not throw and must still put a.AVI's time first.
		String[] times = ParseHelper.parseVideoList(new JSONArray("[{\"f\":\"DCIMA/a.AVI\",\"t\":\"20190101080000\",\"d\":\"4\"},"
				+ "{\"f\":\"DCIMA/b.AVI\",\"d\":\"4\"},{\"f\":\"DCIMA/c.AVI\",\"t\":\"20190101090000\",\"d\":\"4\"}]"));
		assertEquals("20190101080000", times[0]);
	}
}
