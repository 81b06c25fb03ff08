/*
 * In page mode 0, setUp builds a CameraFiles fixture on a fresh card folder and tearDown closes
 * it. The first test walks the photo, normal and locked pages in order. After a lock, an unlock
 * and a delete it waits for each list size change and checks the card's DCIMB and DCIMA folders.
 * The later steps depend on the earlier ones, since the unlock acts on the video just locked. The
 * second test rebinds a photo's row view to another photo and checks that a late I-frame does not
 * replace the image the row now shows.
 */
package com.brimevik.camera.didipaike.files;

import static com.brimevik.camera.didipaike.files.CameraFiles.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brimevik.camera.didipaike.Phone;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Page mode 0: the GK session's file lists, the photos' I-frame thumbnails, lock, unlock and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesMode0Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraFiles files;
	private File sd;

	@Before
	public void setUp() throws Exception {
		sd = tmp.newFolder("sd");
		files = new CameraFiles(sd, 0);
	}

	@After
	public void tearDown() {
		files.close();
	}

	@Test
	public void listsLocksUnlocksAndDeletes() throws Exception {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		FilePage photos = screen.filePages.get(0);
		waitFor("the photos", () -> photos.getFileList().size() == 3);
		DPFileInfo photo = photos.getFileList().get(0);
		// Thumbnails arrive after the listing, so the thumb bytes are awaited separately.
		waitFor("a photo's I-frame", () -> photo.getThumbBytes() != null);
		// A JPEG, the cover the camera keeps.
		assertTrue(photo.getThumbBytes()[0] == (byte) 0xFF && photo.getThumbBytes()[1] == (byte) 0xD8);

		screen.mViewPager.setCurrentItem(1);
		FilePage normal = screen.filePages.get(1);
		FilePage locked = screen.filePages.get(2);
		waitFor("the normal videos", () -> normal.getFileList().size() == 3);
		DPFileInfo video = normal.getFileList().get(0);
		CameraFiles.operate(screen, normal.getGirdView(), video, R.id.file_lock);
		// Locking takes the video off the normal list, from 3 to 2, and the card must then hold it
		// under DCIMB.
		waitFor("the lock", () -> normal.getFileList().size() == 2);
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.operate_success)));
		assertTrue(new File(sd, "DCIMB/" + video.getName()).exists());

		screen.mViewPager.setCurrentItem(2);
		// The locked page then holds three files. The one just locked is found by name, because it
		// is a different DPFileInfo object.
		waitFor("the locked videos", () -> locked.getFileList().size() == 3);
		DPFileInfo lockedVideo = locked.getFileList().stream().filter(f -> f.getName().equals(video.getName())).findFirst().get();
		// A short idle after each pager change lets the page settle before operate looks for the
		// cell.
		Phone.idle(100);
		CameraFiles.operate(screen, locked.getGirdView(), lockedVideo, R.id.file_unlock);
		waitFor("the unlock", () -> locked.getFileList().size() == 2);
		// Unlocking drops the locked count from 3 to 2 and puts the file back under DCIMA.
		assertTrue(new File(sd, "DCIMA/" + video.getName()).exists());

		screen.mViewPager.setCurrentItem(1);
		// Back on the normal page, the unlocked video brings the count to 3 again.
		waitFor("the normal videos again", () -> normal.getFileList().size() == 3);
		DPFileInfo doomed = normal.getFileList().get(0);
		Phone.idle(100);
		CameraFiles.operate(screen, normal.getGirdView(), doomed, R.id.file_delete);
		waitFor("the delete", () -> normal.getFileList().size() == 2);
		// The delete must remove the file from the card as well as from the list.
		assertFalse(new File(sd, "DCIMA/" + doomed.getName()).exists());
	}

	/** A photo's row is reused for another photo before its I-frame comes: the row keeps showing the other photo. */
	@Test
	public void aReusedRowKeepsItsNewPhotoWhenTheOldFrameComes() {
		RemoteFilesActivity screen = files.open(RemoteFilesActivity.class);
		FilePage photos = screen.filePages.get(0);
		waitFor("the photos", () -> photos.getFileList().size() == 3);
		DPFileInfo first = photos.getAdapter().getItem(0), second = photos.getAdapter().getItem(1);
		waitFor("the I-frames", () -> first.getThumbBytes() != null && second.getThumbBytes() != null);
		// Clearing the first photo's thumbnail makes binding row 0 request its I-frame again.
		first.setThumbBytes(null);
		// Row 0 is built for the first photo, then rebound in place to the second before that
		// request returns.
		View row = photos.getAdapter().getView(0, null, photos.getGirdView());
		photos.getAdapter().getView(1, row, photos.getGirdView());
		waitFor("the first photo's I-frame", () -> first.getThumbBytes() != null);
		// The glide target tag on the thumb view holds the current load. Its model field must be
		// the second photo's bytes, compared by identity.
		Object shown = ((FileAdapter.ViewHolder) row.getTag()).thumb.getTag(R.id.glide_custom_view_target_tag);
		assertSame(second.getThumbBytes(), ReflectionHelpers.getField(shown, "model"));
	}
}
