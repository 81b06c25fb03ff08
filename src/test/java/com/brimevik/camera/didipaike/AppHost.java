/*
 * Runs the app's screens in Robolectric as one JUnit test, started through main, which exits with
 * 0 only if the run passed. run reads terminal commands. After each one, settle idles the app,
 * follows what it did and prints the top screen. screens is the back stack, top first, and its
 * controllers are moved through pause, stop, restart and destroy by hand. toastsShown and joined
 * remember what was last handled, so each toast is printed once and each network request is
 * answered once. Views are found by their visible text or content description, with dialogs tried
 * before the screen.
 */
package com.brimevik.camera.didipaike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.brimevik.camera.didipaike.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command's host: the app in Robolectric beside the stand-in camera, driven from the terminal. It shows the
 * screen as text; "tap <text>" taps what shows that text, "back", "wait <s>", "leave" (the phone drops off Wi-Fi),
 * "quit". A request to join a camera network, or to open the system's Wi-Fi settings, is answered by the phone joining
 * the camera's network. Screens live as on a phone (a covered screen stops, and restarts when it comes back); the screen
 * is tall enough to show every row of a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AppHost {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private int toastsShown;
	/** The app's last request to join a network, once the phone has joined it. */
	private Pair<Integer, Boolean> joined;

	/**
	 * JUnitCore runs the test in this JVM, and each failure's stack trace is printed before the
	 * exit code is chosen.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The camera's SD folder comes from the camera.sd system property, defaulting to
		// target/camera-sd. try-with-resources closes the world when the command loop ends.
		try (CameraWorld world = new CameraWorld(new File(System.getProperty("camera.sd", "target/camera-sd")), 0)) {
			// The cameras' networks are in range, the phone has a Wi-Fi settings screen, the user allows what the app asks for.
			Phone.inRange(CameraWorld.SSIDS);
			// Registering this resolver makes a package manager lookup for ACTION_WIFI_SETTINGS
			// find an activity.
			ResolveInfo wifiSettings = new ResolveInfo();
			wifiSettings.activityInfo = new ActivityInfo();
			wifiSettings.activityInfo.packageName = "com.android.settings";
			wifiSettings.activityInfo.name = "WifiSettings";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), wifiSettings);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Robolectric's setup runs create, start, postCreate, resume and visible, so the
			// splash screen starts the stack resumed.
			screens.push(Robolectric.buildActivity(SplashActivity.class).setup());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			settle();
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				// Checked only when a line is read: once the stack is empty, the next command ends
				// the loop.
				if (line.equals("quit") || screens.isEmpty()) {
					break;
				} else if (line.startsWith("tap ")) {
					// A label that matches nothing is reported, and the run goes on.
					System.out.println(tap(line.substring(4).trim()) ? "tapped" : "nothing shows \"" + line.substring(4).trim() + "\"");
				} else if (line.equals("back")) {
					// The back key goes to the top dialog first (a dialog that can't be cancelled keeps it).
					List<Dialog> dialogs = showingDialogs();
					if (!dialogs.isEmpty()) {
						dialogs.get(dialogs.size() - 1).onBackPressed();
					} else {
						screens.peek().get().onBackPressed();
					}
				} else if (line.startsWith("wait ")) {
					// wait takes seconds, fractions allowed, so "wait 1.5" idles 1500 ms. Text
					// that isn't a number throws and ends the run.
					Phone.idle((long) (Double.parseDouble(line.substring(5)) * 1000));
				} else if (line.equals("leave")) {
					Phone.leave();
				}
				// Every command, even an unknown one, is followed by settle, so the screen is
				// printed after it.
				settle();
			}
		}
	}

	/**
	 * Runs the app for a while, follows the screens it opens and closes, answers its Wi-Fi requests, shows the screen.
	 */
	private void settle() {
		// Each pass handles one event, in this order: a Wi-Fi settings intent, a started activity,
		// a finishing top screen, a new network request. Each handled event is followed by a 1500
		// ms idle so the app can react. The first pass with nothing to do ends the loop.
		ShadowWifiManager wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
		Phone.idle(2500);
		Activity top = screens.isEmpty() ? null : screens.peek().get();
		while (top != null) {
			// Intents started from the activity are taken first, then those started through the
			// application context.
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(top.getApplication()).getNextStartedActivity();
			}
			if (next != null && Settings.ACTION_WIFI_SETTINGS.equals(next.getAction())) {
				// The network joined is the one at the app's page mode in CameraWorld.SSIDS, so
				// the page mode must be a valid index there.
				String ssid = CameraWorld.SSIDS[DidiPaiKeApp.getInstance().getPageMode()];
				Phone.inRange(ssid);
				Phone.join(ssid);
			} else if (next != null && next.getComponent() != null) {
				try {
					// The class is loaded by the intent's component name, so only activities on
					// this classpath open; any other intent is printed as cannot open.
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					// As on a phone: the screen below pauses, the new one comes forward, then the one below stops.
					ActivityController<? extends Activity> below = screens.peek().pause();
					// The intent is passed along, so the new screen sees its action and extras.
					screens.push(Robolectric.buildActivity(type, next).setup());
					below.stop();
				} catch (ClassNotFoundException e) {
					System.out.println("cannot open " + next);
				}
			} else if (top.isFinishing()) {
				// The finishing screen pauses before the one below restarts and resumes, and is
				// stopped and destroyed last.
				ActivityController<? extends Activity> gone = screens.pop().pause();
				if (!screens.isEmpty()) {
					screens.peek().restart().resume();
				}
				gone.stop().destroy();
			} else if (wifi.getLastEnabledNetwork() != null && wifi.getLastEnabledNetwork() != joined) {
				joined = wifi.getLastEnabledNetwork();
				Phone.joinRequested();
			} else {
				break;
			}
			Phone.idle(1500);
			// Looked up again because the branches above may push or pop screens; an empty stack
			// ends the loop.
			top = screens.isEmpty() ? null : screens.peek().get();
		}
		show();
	}

	private void show() {
		if (screens.isEmpty()) {
			System.out.println("(the app has closed)");
			return;
		}
		StringBuilder text = new StringBuilder("---- " + screens.peek().get().getClass().getSimpleName() + "\n");
		// Only a toast shown since the last print is listed, and only the latest if several came.
		if (ShadowToast.shownToastCount() > toastsShown) {
			text.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append("\n");
			toastsShown = ShadowToast.shownToastCount();
		}
		for (Dialog dialog : showingDialogs()) {
			text.append("[dialog]\n");
			// Dialogs are printed above the screen they cover, in the order they were shown.
			describe(dialog.getWindow().getDecorView(), text);
		}
		describe(screens.peek().get().getWindow().getDecorView(), text);
		System.out.println(text);
	}

	/** The dialogs on screen, the top one last. */
	private static List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	/** The switch with no text of its own in the row whose first text this is (a settings row's title), or null. */
	private static View switchOf(View title) {
		if (!(title.getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup row = (ViewGroup) title.getParent();
		View first = null, toggle = null;
		// The title is the row's first visible TextView with text. The toggle is the last visible,
		// empty TextView that is also Checkable, as a Switch without text. Example: a row of
		// "Sound" and a Switch gives the Switch for "Sound".
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child instanceof TextView) {
				if (((TextView) child).length() > 0 && first == null) {
					first = child;
				} else if (((TextView) child).length() == 0 && child instanceof Checkable) {
					toggle = child;
				}
			}
		}
		// A text that isn't the row's first, such as a subtitle, gets no switch.
		return first == title ? toggle : null;
	}

	private static void describe(View view, StringBuilder text) {
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String label = ((TextView) view).getText().toString();
			View toggle = switchOf(view);
			View checkable = toggle != null ? toggle : view;
			String state = checkable instanceof Checkable ? (((Checkable) checkable).isChecked() ? " (on)" : " (off)") : "";
			// A text is bracketed when it can be tapped, by being clickable itself or by being a
			// switch's title. Its state comes from that switch or from the view itself if it is
			// Checkable. A title beside a checked switch prints "  [Sound] (on)".
			text.append(view.isClickable() || toggle != null ? "  [" + label + "]" + state + "\n" : "  " + label + state + "\n");
		} else if (view.getContentDescription() != null && view.isClickable()) {
			text.append("  [").append(view.getContentDescription()).append("]\n");
		}
		// Children are printed depth-first in child order, following the layout.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private boolean tap(String label) {
		// Dialogs are tried first, in the order they were shown, then the top screen. So a label
		// in a dialog wins over the same label on the screen behind it.
		for (Dialog dialog : showingDialogs()) {
			if (tap(dialog.getWindow().getDecorView(), label)) {
				return true;
			}
		}
		return tap(screens.peek().get().getWindow().getDecorView(), label);
	}

	private static boolean tap(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The label must equal the whole text or the content description exactly.
		boolean shows = (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
				|| label.contentEquals(String.valueOf(view.getContentDescription()));
		View toggle = shows ? switchOf(view) : null;
		if (toggle != null) {
			// As a finger on the row's switch: it toggles and reports the click.
			return toggle.performClick();
		}
		if (shows) {
			// Walks up from the matched view to the first ancestor that is a list row or is
			// clickable. A row is clicked through its AdapterView, so the list's item click
			// listener runs as it would for a touch. If no ancestor qualifies, the search goes on
			// into the children.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					// performItemClick's result is returned as is, which is false when the list
					// has no item click listener, so such a tap is reported as unmatched.
					return list.performItemClick(v, position, list.getItemIdAtPosition(position));
				}
				if (v.isClickable()) {
					v.performClick();
					return true;
				}
			}
		}
		// Depth-first, and the first match wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
