package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brimevik.camera.didipaike.ui.activity.DeviceSetActivity;
import com.brimevik.camera.didipaike.ui.dialog.NotifyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The device page in each page mode against the stand-in camera: firmware version, format, factory reset.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DeviceSettingsTest extends SettingsPageTest {
	/**
	 * The page is only counted as loaded when row 2's content equals this string. The firmware
	 * test also expects it after the "Firmware version=" label.
	 */
	static final String FIRMWARE = "V2.1.0-standin";
	/** A setting per mode that the reset puts back: camera key, changed value, default. */
	static final String[][] SETTING = {{"gk.sensor", "0", "2"}, {"dv.2002", "1", "2"}, {"cgi.LoopingVideo", "1MIN", "3MIN"},
			{"ctp.par", "1", "0"}};

	/**
	 * modes() yields one parameter row per page mode, and the name puts the mode into each test's
	 * report line.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "mode {0}")
	public static List<Object[]> parameters() {
		return modes();
	}

	public DeviceSettingsTest(int mode) {
		super(mode);
	}

	private DeviceSetActivity page;

	private void openPage() {
		page = open(1, DeviceSetActivity.class);
		// The rows fill from the camera's answers, so the page is ready only once row 2 reads
		// FIRMWARE.
		idleUntil("the firmware version", () -> FIRMWARE.equals(page.settingBeans.get(2).getContent()));
	}

	/** The firmware row's view, reused for the format row, shows no firmware version. */
	@Test
	public void aReusedRowShowsNoTextOfTheRowBefore() {
		openPage();
		// Row 2's view is passed back as convertView for row 0, as a list does when it recycles
		// views.
		View firmware = page.mListView.getAdapter().getView(2, null, page.mListView);
		View format = page.mListView.getAdapter().getView(0, firmware, page.mListView);
		assertEquals("", ((TextView) format.findViewById(R.id.content)).getText().toString());
	}

	/** The user taps the row and confirms in the dialog it asks with. */
	private void tapAndConfirm(int row, String dialogTag) {
		tap(page.mListView, row);
		// The dialog appears through the fragment manager after the tap, so its tag is polled
		// before the dialog is read and confirmed.
		idleUntil("the confirmation", () -> page.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
		NotifyDialog dialog = (NotifyDialog) page.getSupportFragmentManager().findFragmentByTag(dialogTag);
		assertTrue(dialog.isShowing());
		dialog.mRightButton.performClick();
	}

	@Test
	public void showsTheCamerasFirmwareVersion() {
		openPage();
		assertEquals("Firmware version=" + FIRMWARE, row(page.mListView, 2));
	}

	@Test
	public void formatAsksRunsAndEmptiesTheCard() {
		// The card must start with files, or the later check for zero files would pass without a
		// format.
		assertTrue(cardFiles() > 0);
		openPage();
		tapAndConfirm(0, "formatSDCard");
		// The wait ends on either result toast, so a failure shows up as the next assertion rather
		// than as a timeout.
		idleUntil("the format result", () -> toasted(R.string.format_success) || toasted(R.string.format_failed));
		assertFalse(toasted(R.string.format_failed));
		assertEquals(0, cardFiles());
		assertFalse(busy(page));
	}

	@Test
	public void formatWithoutACardSaysItFailed() {
		camera.setSdCardPresent(false);
		openPage();
		tapAndConfirm(0, "formatSDCard");
		idleUntil("the format result", () -> toasted(R.string.format_success) || toasted(R.string.format_failed));
		assertFalse(toasted(R.string.format_success));
		assertFalse(busy(page));
	}

	@Test
	public void resetAsksRunsWaitsForTheRebootAndComesBack() {
		String[] setting = SETTING[mode];
		// A non-default value is put into the camera before the page opens, so the reset has
		// something to put back.
		camera.settings.put(setting[0], setting[1]);
		openPage();
		// Clearing the firmware content means the last wait can only pass once the page has asked
		// the camera again after the reboot.
		page.settingBeans.get(2).setContent(null);
		tapAndConfirm(1, "resetDevice");
		idleUntil("the reboot wait", () -> toasted(R.string.reset_success));
		idleUntil("the camera's defaults", () -> setting[2].equals(camera.settings.get(setting[0])));
		// After the reset toast the page stays busy. Ten seconds on the main looper's clock, not
		// in real time, must end that busy state.
		assertTrue(busy(page));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(busy(page));
		idleUntil("the camera's answer after the reboot", () -> FIRMWARE.equals(page.settingBeans.get(2).getContent()));
	}
}
