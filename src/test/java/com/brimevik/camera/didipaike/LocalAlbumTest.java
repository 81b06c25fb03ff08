/*
 * Exercises the album tab of MainActivity on files written straight into the app's storage folders
 * for page mode 2. setUp clears the storage root, writes dated photos and clips plus one photo
 * with no date in its name, grants storage permissions, opens the activity and switches to the
 * album tab. page() flips the view pager and idles, so the chosen page loads its list. The tests
 * read the FilePage lists, post an event on the bus, tap grid items to open the file dialog, and
 * check started intents and the files on disk. tearDown idles briefly, so posted work runs before
 * the activity is destroyed.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.LocalPlayerActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.PhotoShowActivity;
import com.brimevik.camera.didipaike.ui.dialog.FileOperateDialog;
import com.brimevik.camera.didipaike.ui.fragment.LocalAlbumFragment;
import com.qitianyong.tobus.Message2EventBus;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import config.StatusListener;
import prefs.PreferenceUtils;
import app.camera2.FileUtil;

/**
 * The album tab lists the current page mode's photos, videos and locked videos by day, newest first; files
 * with names that are no dates are removed; a file opens or is deleted from the file dialog; a download's event
 * reloads its page. Photos open in the photo view (swiping to the next), videos in the local player.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private LocalAlbumFragment album;
	private File badPhoto;

	@Before
	public void setUp() throws Exception {
		// A ButterKnife click re-enables clicks from a message on the main looper; a test that ends right after a click
		// leaves clicks disabled for the next one.
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		DidiPaiKeApp app = DidiPaiKeApp.getInstance();
		PreferenceUtils.putInt(app, "camera_type", 2);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The storage root is shared between tests, so it is deleted first. Every test then starts
		// from the same seven files.
		FileUtil.deleteRecursive(new File(StatusListener.STORAGE_ROOT));
		// Three photos and three clips over two days, and one photo whose name is no date.
		place(StatusListener.PHOTO_DIR_2, "20240501083000.JPG", "20240502090000.JPG", "20240502181500.JPG", "holiday.JPG");
		place(StatusListener.VIDEO_DIR_2, "20240501080000.AVI", "20240502100000.AVI", "20240502170000.AVI");
		// The locked-video folder exists but stays empty, which gives the tests an empty page.
		new File(StatusListener.LOCK_VIDEO_DIR_2).mkdirs();
		// Kept so a test can check that the album deleted it from the phone.
		badPhoto = new File(StatusListener.PHOTO_DIR_2, "holiday.JPG");

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Checking the album tab and idling lets the fragment attach before tabs[1] is read.
		activity.mRadioGroup.check(R.id.main_tab_album);
		Phone.idle(100);
		album = (LocalAlbumFragment) activity.tabs[1];
	}

	@After
	public void tearDown() {
		Phone.idle(50);
		controller.pause().stop().destroy();
	}

	/** Files with a picture in them (the album looks only at names; the photo view shows the picture). */
	private static void place(String dir, String... names) throws Exception {
		// The folder is created first, because ImageIO cannot write into a missing directory.
		new File(dir).mkdirs();
		for (String name : names) {
			// Every file is a real 320x180 JPEG, so the photo viewer can decode it. The viewer
			// check needs a width above 100.
			ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
		}
	}

	private FilePage page(int index) {
		// Passing false switches pages without a smooth scroll. The 50 ms idle lets the page load
		// its list before it is read.
		album.mViewPager.setCurrentItem(index, false);
		Phone.idle(50);
		return album.filePages.get(index);
	}

	@Test
	public void pagesListTheModesFilesByDayNewestFirst() {
		FilePage photos = page(0);
		// Loading the photo page removes the undated photo, which leaves three dated photos in the
		// list.
		assertFalse("a name that is no date is removed from the phone", badPhoto.exists());
		List<DPFileInfo> list = photos.getFileList();
		assertEquals(3, list.size());
		// Newest first means the first entry's create date compares greater than the second's.
		assertTrue(list.get(0).getCreateDate().compareTo(list.get(1).getCreateDate()) > 0);
		assertEquals(View.GONE, photos.getNoFileView().getVisibility());
		// Two days, two sticky headers: the first two photos share the newest day.
		assertEquals(photos.getAdapter().getItemDateKey(0), photos.getAdapter().getItemDateKey(1));
		assertTrue(photos.getAdapter().getItemDateKey(1) != photos.getAdapter().getItemDateKey(2));

		// The video page also lists three clips, and its entries carry type 5, the same type
		// LocalPlayerTest gives a video.
		assertEquals(3, page(1).getFileList().size());
		assertEquals(5, page(1).getFileList().get(0).getType());

		FilePage locked = page(2);
		// The empty locked page shows its no-file view with the no_video text instead of a grid.
		assertEquals(0, locked.getFileList().size());
		assertEquals(View.VISIBLE, locked.getNoFileView().getVisibility());
		assertEquals(activity.getString(R.string.no_video), locked.getNoFileView().getText().toString());
	}

	@Test
	public void downloadEventReloadsItsPage() throws Exception {
		// The locked page is made current and loaded empty before the new clip lands, so only the
		// event can make it appear.
		page(2);
		place(StatusListener.LOCK_VIDEO_DIR_2, "20240503120000.AVI");
		Message2EventBus event = new Message2EventBus();
		event.__what = 85;
		// The message is posted on the default bus, and 50 ms of idling let the locked page reload
		// from disk: one file, and the no-file view hidden.
		EventBus.getDefault().post(event);
		Phone.idle(50);
		assertEquals(1, album.filePages.get(2).getFileList().size());
		assertEquals(View.GONE, album.filePages.get(2).getNoFileView().getVisibility());
	}

	private FileOperateDialog tap(int page, int position) {
		FilePage p = page(page);
		// The item click is performed with no view and with the position as its id. The album must
		// answer by showing the fileOperate dialog.
		p.getGirdView().performItemClick(null, position, position);
		Phone.idle(50);
		FileOperateDialog dialog = (FileOperateDialog) activity.getSupportFragmentManager().findFragmentByTag("fileOperate");
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void tappedFilesOpenInTheViewerOrThePlayer() {
		// Opening photo 1 starts PhotoShowActivity with position 1. The app also keeps the page's
		// three photos in the static dpFileList for the viewer.
		tap(0, 1).getView().findViewById(R.id.file_open).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("position", -1));
		assertEquals(3, DidiPaiKeApp.dpFileList.size());
		ActivityController<PhotoShowActivity> viewer = Robolectric.buildActivity(PhotoShowActivity.class, intent).setup();
		assertEquals(1, viewer.get().mViewPager.getCurrentItem());
		// Moving to photo 2 must load a drawable more than 100 pixels wide within 5 seconds of
		// real time. The decoded 320-pixel image passes, while null or a smaller drawable fails.
		viewer.get().mViewPager.setCurrentItem(2);
		assertTrue("the next photo shows", Phone.waitUntil(() -> {
			Drawable picture = ((ImageView) viewer.get().pageViews.get(2)).getDrawable();
			return picture != null && picture.getIntrinsicWidth() > 100;
		}, 5000));
		viewer.pause().stop().destroy();

		// The first video opens LocalPlayerActivity with that entry's DPFileInfo as a serializable
		// extra.
		tap(1, 0).getView().findViewById(R.id.file_open).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalPlayerActivity.class.getName(), intent.getComponent().getClassName());
		DPFileInfo video = (DPFileInfo) intent.getSerializableExtra("file_info");
		assertEquals(album.filePages.get(1).getFileList().get(0).getPath(), video.getPath());
	}

	@Test
	public void deleteRemovesTheFileFromThePhoneAndThePage() {
		// The path is taken before deleting, because the list is reloaded without that entry.
		File first = new File(page(1).getFileList().get(0).getPath());
		tap(1, 0).getView().findViewById(R.id.file_delete).performClick();
		Phone.idle(50);
		assertFalse(first.exists());
		assertEquals(2, album.filePages.get(1).getFileList().size());
		// Two clips remain, and the new first entry must not be the deleted file.
		assertFalse(first.getPath().equals(album.filePages.get(1).getFileList().get(0).getPath()));
	}

	@Test
	public void storageGateAsksBeforeReading() {
		// Permissions are revoked before switching pages, so the album asks again. The request is
		// answered with two denials, which is what -1 means in a permission result.
		shadowOf(DidiPaiKeApp.getInstance()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		album.mViewPager.setCurrentItem(1, false);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
		Phone.idle(50);
		// After the denial, a dialog tagged permissionDenied is shown and the video page stays
		// empty.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permissionDenied"));
		assertEquals(0, album.filePages.get(1).getFileList().size());
		shadowOf(DidiPaiKeApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Switching away and back after granting reloads the video page with its three clips.
		page(2);
		assertEquals(3, page(1).getFileList().size());
	}
}
