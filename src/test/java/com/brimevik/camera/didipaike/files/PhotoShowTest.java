/*
 * Each test builds a CameraFiles fixture in a mode, waits for the photo page to list three files
 * with the static loading flag clear, and taps Open on the first photo. The test checks that the
 * started intent names PhotoShowActivity. The viewer is then opened through the fixture so close
 * destroys it, and the tests wait for a page's drawable to be wider than 100 pixels. Mode 1 also
 * compares the cached copy with the card's file. One test destroys the viewer at once and waits
 * for the fetched file to reach full length.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.PhotoShowActivity;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A camera photo opened from the remote files shows in the photo view, fetched as each page mode
 * serves it, and the view swipes to the next photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoShowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;

	@After
	public void tearDown() {
		// Every test builds files through open, and it is closed here.
		files.close();
	}

	/** Taps Open on the camera's first photo in the photo tab; returns the photo view's intent. */
	private Intent open(int pageMode) throws Exception {
		files = new CameraFiles(tmp.newFolder("sd"), pageMode);
		RemoteFilesActivity list = files.open(RemoteFilesActivity.class);
		FilePage photos = list.filePages.get(0);
		// The count and the static loading flag are awaited together, so the tap does not land
		// while a listing is still running.
		waitFor("the photos", () -> photos.getFileList().size() == 3 && !RemoteFilesActivity.loading);
		Phone.idle(100);
		CameraFiles.operate(list, photos.getGirdView(), photos.getFileList().get(0), R.id.file_open);
		// getNextStartedActivity removes the intent so it can be handed to a new controller.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the camera's first photo from the photo tab and waits until the view shows a picture. */
	private PhotoShowActivity openFirstPhoto(int pageMode) throws Exception {
		Intent intent = open(pageMode);
		// Opened through the fixture so close destroys the viewer along with the rest.
		PhotoShowActivity viewer = files.open(PhotoShowActivity.class, intent);
		waitFor("the picture", () -> shows(viewer, 0));
		return viewer;
	}

	/** A picture bigger than the placeholder stands in the page. */
	private static boolean shows(PhotoShowActivity viewer, int page) {
		ImageView view = (ImageView) viewer.pageViews.get(page);
		// A width over 100 separates a loaded picture from the placeholder, and a null drawable
		// counts as not shown.
		return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() > 100;
	}

	@Test
	public void mode0ShowsTheIFrame() throws Exception {
		PhotoShowActivity viewer = openFirstPhoto(0);
		// Page 1 must also come to show a picture once the pager moves to it.
		viewer.mViewPager.setCurrentItem(1);
		waitFor("the next picture", () -> shows(viewer, 1));
	}

	@Test
	public void mode1FetchesThePhotoOverFtp() throws Exception {
		PhotoShowActivity viewer = openFirstPhoto(1);
		DPFileInfo photo = viewer.files.get(0);
		// The FTP fetch must leave a byte-identical copy, named after the photo, in the activity's
		// cache directory.
		assertArrayEquals(Files.readAllBytes(new File(files.camera.sd, "DCIMC/" + photo.getName()).toPath()),
				Files.readAllBytes(new File(viewer.getCacheDir(), photo.getName()).toPath()));
	}

	@Test
	public void mode1LeftBeforeThePhotoArrives() throws Exception {
		// The viewer goes through setup and straight to destroy, outside the fixture's list, so
		// its fetch runs with no live activity.
		PhotoShowActivity viewer = Robolectric.buildActivity(PhotoShowActivity.class, open(1)).setup().pause().stop().destroy().get();
		File photo = new File(files.camera.sd, "DCIMC/" + viewer.files.get(0).getName());
		File fetched = new File(viewer.getCacheDir(), photo.getName());
		// Compares lengths only, waiting until the cache file is as long as the card's photo.
		waitFor("the photo's arrival", () -> fetched.length() == photo.length());
		// More idling lets work queued after the arrival run against the destroyed activity before
		// teardown.
		Phone.idle(200);
	}

	@Test
	public void mode2LoadsThePhotoFromTheCamera() throws Exception {
		// The wait inside openFirstPhoto is the whole check for this mode.
		openFirstPhoto(2);
	}

	@Test
	public void mode3LoadsThePhotoFromTheCamera() throws Exception {
		openFirstPhoto(3);
	}
}
