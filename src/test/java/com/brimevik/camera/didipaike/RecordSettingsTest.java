/*
 * Runs the record page once for each page mode from 0 to 3, and each test picks its row of ROWS
 * and CHANGE by mode. One test compares the listed rows with the defaults. The other changes one
 * row through the page's own controls and waits for the camera's settings map to hold the new
 * value. It then closes the page and reopens it, expecting only that row to differ.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brimevik.camera.didipaike.ui.activity.RecordSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The record page in each page mode against the stand-in camera: its rows show the camera's settings, and a
 * change reaches the camera and shows when the page is opened again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecordSettingsTest extends SettingsPageTest {
	/** The rows with the stand-in camera's default settings. */
	static final String[][] ROWS = {
			{"Record volume=Medium", "Record sound:on", "Resolution=1080P", "Loop recording length=3 minutes",
					"G-sensor sensitivity=Medium", "Image orientation=Normal"},
			{"Record volume=Default", "Record sound:on", "Resolution=1080P", "Loop recording length=2 minutes"},
			{"Record sound:on", "Loop recording length=3 minutes", "G-sensor sensitivity=Level 2"},
			{"Parking monitoring:off", "Time watermark:on", "Motion detection:on", "Record sound:on"}};
	/** The row changed, the row it then shows, and the camera's setting: key and value. */
	static final String[][] CHANGE = {{"3", "Loop recording length=1 minute", "gk.time", "0"},
			{"3", "Loop recording length=1 minute", "dv.2002", "1"}, {"1", "Loop recording length=1 minute", "cgi.LoopingVideo", "1MIN"},
			{"0", "Parking monitoring:on", "ctp.par", "1"}};

	/**
	 * Each Object[] holds one mode, which the runner passes to the constructor and uses to name
	 * the run "mode N".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "mode {0}")
	public static List<Object[]> parameters() {
		return modes();
	}

	public RecordSettingsTest(int mode) {
		super(mode);
	}

	/**
	 * Opens settings row 0 and waits until the progress dialog is gone and the rows equal
	 * expected.
	 */
	private RecordSetActivity openPage(List<String> expected) {
		RecordSetActivity page = open(0, RecordSetActivity.class);
		try {
			idleUntil("the camera's settings", () -> !busy(page) && rows(page.mListView).equals(expected));
		} catch (AssertionError timeout) {
			// On timeout the rows are compared first so the failure shows the actual list. The
			// timeout is rethrown only if they happen to match by then.
			assertEquals(expected, rows(page.mListView));
			throw timeout;
		}
		return page;
	}

	@Test
	public void rowsShowTheCamerasSettings() {
		RecordSetActivity page = openPage(Arrays.asList(ROWS[mode]));
		assertEquals(Arrays.asList(ROWS[mode]), rows(page.mListView));
	}

	@Test
	public void aChangeReachesTheCameraAndShowsOnReturn() {
		String[] change = CHANGE[mode];
		// The row index is stored as text, e.g. "3" in mode 0, where the loop length is the fourth
		// row.
		int row = Integer.parseInt(change[0]);
		RecordSetActivity page = openPage(Arrays.asList(ROWS[mode]));
		// Mode 3's row is a switch, so the switch is clicked in a freshly built row view. The
		// other modes open a choice dialog, pick its first item and confirm.
		if (mode == 3) {
			page.mListView.getAdapter().getView(row, null, page.mListView).findViewById(R.id.the_switch).performClick();
		} else {
			tap(page.mListView, row);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getListView().performItemClick(null, 0, 0);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits on the camera's own settings map, keyed as in CHANGE, e.g. "gk.time" becoming "0"
		// in mode 0.
		idleUntil("the camera's new setting", () -> change[3].equals(camera.settings.get(change[2])));
		// At least 500 ms of wall-clock time must pass, with the looper idling, before the page
		// closes.
		long back = System.currentTimeMillis() + 500;
		idleUntil("the user's return", () -> System.currentTimeMillis() > back);
		close();
		// On reopening, the expected rows are the defaults with only the changed row replaced. For
		// example, mode 2 replaces index 1 with "Loop recording length=1 minute".
		List<String> changed = new ArrayList<>(Arrays.asList(ROWS[mode]));
		changed.set(row, change[1]);
		openPage(changed);
	}
}
