/*
 * Drives a first launch end to end in one test. The splash's first-open dialog opens the agreement
 * in WebActivity, and agreeing stores is_first_open as false. After three seconds of looper time a
 * camera type list appears; picking item 3 and confirming stores camera_type 3, starts
 * MainActivity and finishes the splash. The main screen then has three tabs, and rows 3 and 2 of
 * its settings tab start AboutUsActivity and WebActivity.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brimevik.camera.didipaike.ui.activity.AboutUsActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.SplashActivity;
import com.brimevik.camera.didipaike.ui.activity.WebActivity;
import com.brimevik.camera.didipaike.ui.fragment.CameraSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import prefs.PreferenceUtils;

/**
 * The start as a new user sees it: agree, pick a camera type, try; then the main screen's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserAgreesPicksTypeAndReachesTheMainScreen() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Dialog firstOpen = ShadowDialog.getLatestDialog();
		assertTrue(firstOpen.isShowing());
		// The protocol link is clicked before agreeing. The dialog stays up, and the started
		// intent is read from the splash.
		firstOpen.findViewById(R.id.first_open_protocol).performClick();
		Intent agreement = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
		ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, agreement).setup();
		// The web page must have placed exactly one child in its container.
		assertEquals(1, page.get().mContainer.getChildCount());
		page.pause().stop().destroy();
		firstOpen.findViewById(R.id.first_open_agree).performClick();
		// The preference is read with a default of true, so false proves the agree button wrote
		// the key.
		assertFalse(PreferenceUtils.getPreferences(splash.get()).getBoolean("is_first_open", true));

		// Runs three seconds of main looper time so the delayed step after agreeing shows the type
		// list.
		shadowOf(splash.get().getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = types.getListView();
		list.performItemClick(list.getChildAt(3), 3, 3);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(splash.get().getMainLooper()).idle();
		// Reading with a default of 0 keeps a missing key distinct from the chosen 3.
		assertEquals(3, PreferenceUtils.getPreferences(splash.get()).getInt("camera_type", 0));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(3, main.mRadioGroup.getChildCount());
		main.mRadioGroup.check(R.id.main_tab_setting);
		shadowOf(main.getMainLooper()).idle();
		// Fragments are listed in the order they were added; index 2 must be the settings fragment
		// and visible after the tab check.
		Fragment settings = main.getSupportFragmentManager().getFragments().get(2);
		assertTrue(settings instanceof CameraSettingFragment && settings.isVisible());
		ListView rows = ((CameraSettingFragment) settings).mListView;
		// Each row click queues one intent, and getNextStartedActivity removes it, so the second
		// assertion sees only row 2's start.
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		assertEquals(AboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
