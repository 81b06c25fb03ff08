/*
 * Base for the settings page tests. Before each test it builds a CameraWorld in a temporary folder
 * for the subclass's mode, sets up MainActivity, joins that mode's SSID and waits for the
 * connection. After each test it destroys the open page and the main screen, then closes the world
 * in a finally. Subclasses open a page with open, read it with rows, busy and toasted, and act on
 * it with tap. Only the last opened page is tracked, so call close before opening another.
 */
package com.brimevik.camera.didipaike;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.fragment.CameraSettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;

/**
 * The phone joined to the stand-in camera in one page mode, and the settings pages opened from the settings tab's rows.
 */
public abstract class SettingsPageTest {
	/**
	 * Holds the camera's card folder; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	/**
	 * Page mode from 0 to 3. It is passed to CameraWorld and selects the SSID to join.
	 */
	protected final int mode;
	protected StandInCamera camera;
	protected DidiPaiKeApp app;
	private CameraWorld world;
	private ActivityController<MainActivity> main;
	/**
	 * The settings page currently open, or null; close destroys it and clears this field.
	 */
	private ActivityController<? extends BaseActivity> page;

	protected SettingsPageTest(int mode) {
		this.mode = mode;
	}

	/**
	 * One parameter row per mode, 0 to 3, for the parameterized runner.
	 */
	public static List<Object[]> modes() {
		return Arrays.asList(new Object[][] {{0}, {1}, {2}, {3}});
	}

	@Before
	public void connect() throws Exception {
		world = new CameraWorld(sd.newFolder("camera-sd"), mode);
		camera = world.camera;
		app = world.app;
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Phone.join(CameraWorld.SSIDS[mode]);
		world.awaitConnected();
	}

	@After
	public void disconnect() {
		try {
			close();
			// world.close sits in finally so the camera is released even when destroying an
			// activity throws.
			main.pause().stop().destroy();
		} finally {
			world.close();
		}
	}

	/** Taps the settings tab's row and opens the page it starts. */
	protected <T extends BaseActivity> T open(int row, Class<T> type) {
		MainActivity home = main.get();
		home.mRadioGroup.check(R.id.main_tab_setting);
		// tabs[2] is the settings tab's fragment, and the tap goes to the given row of its list.
		tap(((CameraSettingFragment) home.tabs[2]).mListView, row);
		// The page may start only after looper work, so the wait polls the next started activity
		// until its component is the requested class. peek leaves the intent queued for
		// getNextStartedActivity below.
		idleUntil("the " + type.getSimpleName(), () -> {
			Intent next = shadowOf(home).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		// The page is built from the same intent the home screen started, so any extras it reads
		// are present.
		ActivityController<T> opened = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		page = opened;
		return opened.get();
	}

	/** The user leaves the page. */
	protected void close() {
		// The field is null when no page is open or close already ran, so a test's close followed
		// by disconnect's close does nothing the second time.
		if (page != null) {
			page.pause().stop().destroy();
			page = null;
		}
	}

	/** What row i of a settings list shows: "title=text", or "title:on" / "title:off" for a switch. */
	protected static String row(ListView list, int i) {
		// A new row view is built each time, with no recycled view, so its text reflects the
		// adapter's current data.
		View view = list.getAdapter().getView(i, null, list);
		Switch toggle = view.findViewById(R.id.the_switch);
		String title = ((TextView) view.findViewById(R.id.title)).getText().toString();
		// A visible switch marks a toggle row. Otherwise the content text is read, giving e.g.
		// "Resolution=1080P".
		if (toggle.getVisibility() == View.VISIBLE) {
			return title + (toggle.isChecked() ? ":on" : ":off");
		}
		return title + "=" + ((TextView) view.findViewById(R.id.content)).getText();
	}

	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(list, i));
		}
		return rows;
	}

	/** The user taps row i of a settings list. */
	protected static void tap(ListView list, int i) {
		// Passes the built row view and uses the index as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The videos and photos on the camera's card. */
	protected int cardFiles() {
		int n = 0;
		for (String folder : new String[] {StandInCamera.NORMAL, StandInCamera.LOCKED, StandInCamera.PHOTOS}) {
			String[] names = new File(camera.sd, folder).list();
			// File.list returns null for a missing folder, which counts as zero files.
			n += names == null ? 0 : names.length;
		}
		return n;
	}

	/** Whether the page's progress dialog is up. */
	protected static boolean busy(BaseActivity page) {
		// Returns false when the page never created a dialog.
		return page.progressDialog != null && page.progressDialog.isShowing();
	}

	protected boolean toasted(int resId) {
		// The toast text must match the resource string exactly.
		return ShadowToast.showedToast(app.getString(resId));
	}

	/** Runs the main looper, and the service commands the app started, until the condition holds. */
	protected void idleUntil(String what, BooleanSupplier condition) {
		CameraWorld.waitFor(what, condition);
	}
}
