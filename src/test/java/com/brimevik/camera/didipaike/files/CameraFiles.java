/*
 * Fixture shared by the camera files tests. The constructor builds a CameraWorld on the given card
 * folder, resumes AboutUsActivity as a first screen, joins the mode's SSID and waits for the
 * connection. Every activity opened through open is remembered. close idles briefly, destroys
 * those activities newest first, then closes the world in a finally. The static helpers wait on
 * conditions, find a file's cell among a grid's attached rows and tap through the
 * FileOperateDialog. Tests use them after the constructor returns and call close once at the end.
 */
package com.brimevik.camera.didipaike.files;


import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brimevik.camera.didipaike.CameraWorld;
import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.AboutUsActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity;
import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;
import com.brimevik.camera.didipaike.ui.dialog.FileOperateDialog;
import com.brimevik.camera.didipaike.widget.stickygridheaders.StickyGridHeadersGridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.FragmentActivity;
import standin.camera.StandInCamera;

/**
 * The camera files tests' start: the stand-in camera, the phone on its Wi-Fi and the app connected to it in one page
 * mode, as a user joins it from the app's first screens; then the camera files screens are opened from there.
 */
final class CameraFiles implements AutoCloseable {
	final CameraWorld world;
	final StandInCamera camera;
	/**
	 * Read from the running application instance; the constructor also assigns it to
	 * MainActivity.appContext.
	 */
	final DidiPaiKeApp app = DidiPaiKeApp.getInstance();
	/**
	 * Controllers in opening order, so close can destroy them in reverse.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	CameraFiles(File sd, int pageMode) throws IOException {
		world = new CameraWorld(sd, pageMode);
		camera = world.camera;
		// The main screen's context, as the camera tab leaves it when it opens the camera files.
		MainActivity.appContext = app;
		open(AboutUsActivity.class);
		Phone.join(CameraWorld.SSIDS[pageMode]);
		world.awaitConnected();
	}

	<T extends Activity> T open(Class<T> screen) {
		// setup takes the activity through create, start and resume before its controller is
		// recorded.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		opened.add(controller);
		return controller.get();
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		CameraWorld.waitFor(what, condition);
	}

	/** Opens the camera files screen and turns to its page of normal videos (page 1), once it lists the camera's three. */
	RemoteFilesActivity openVideos() {
		RemoteFilesActivity screen = open(RemoteFilesActivity.class);
		// The photo page at index 0 is awaited first, so the initial listing has arrived before
		// the pager moves to page 1.
		waitFor("the camera's photos", () -> screen.filePages.get(0).getFileList().size() == 3);
		screen.mViewPager.setCurrentItem(1);
		FilePage videos = screen.filePages.get(1);
		waitFor("the camera's videos", () -> videos.getFileList().size() == 3);
		// Lets pending layout and adapter work run on the main looper before callers look up
		// cells.
		Phone.idle(200);
		return screen;
	}

	/** Copies the card's first photo 17 times into its photo folder, on the first sample day: 20 photos in all. */
	static void addPhotos(File sd) throws IOException {
		// listFiles gives no defined order, so photos[0] is whichever file comes first. The copy
		// fails if the folder is missing or empty.
		File[] photos = new File(sd, "DCIMC").listFiles();
		for (int i = 0; i < 17; i++) {
			// i runs from 0 to 16, giving suffixes 10 to 26, so the 17 names are distinct.
			// Files.copy throws if a target already exists.
			Files.copy(photos[0].toPath(), new File(photos[0].getParentFile(), "201901010800" + (10 + i) + ".JPG").toPath());
		}
	}

	/** Taps the file's cell in the grid, then the file dialog's button. */
	static void operate(FragmentActivity screen, StickyGridHeadersGridView grid, DPFileInfo file, int buttonId) {
		// Only cells currently attached to the grid are found, so the file must be on screen.
		View cell = cellOf(grid, file);
		assertTrue("no cell shows " + file.getName(), cell != null);
		cell.performClick();
		// Waits until a fragment tagged fileOperate exists and has built its view before the
		// button is clicked.
		waitFor("the file dialog", () -> dialog(screen) != null && dialog(screen).getView() != null);
		dialog(screen).getView().findViewById(buttonId).performClick();
		Phone.idle(50);
	}

	static FileOperateDialog dialog(FragmentActivity screen) {
		// Returns null when no file dialog is shown.
		return (FileOperateDialog) screen.getSupportFragmentManager().findFragmentByTag("fileOperate");
	}

	static View cellOf(ViewGroup grid, DPFileInfo file) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			// Direct children that are not view groups are skipped; each group's own children are
			// the cells checked.
			if (!(row instanceof ViewGroup)) continue;
			for (int k = 0; k < ((ViewGroup) row).getChildCount(); k++) {
				View cell = ((ViewGroup) row).getChildAt(k);
				// The match is by identity of the holder's fileInfo, so an equal but separate
				// DPFileInfo object is not found.
				if (cell.getTag() instanceof FileAdapter.ViewHolder && ((FileAdapter.ViewHolder) cell.getTag()).fileInfo == file) {
					return cell;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		try {
			// Lets pending main looper work finish before the activities are destroyed.
			Phone.idle(50);
			for (int i = opened.size() - 1; i >= 0; i--) {
				opened.get(i).pause().stop().destroy();
			}
		} finally {
			world.close();
		}
	}
}
