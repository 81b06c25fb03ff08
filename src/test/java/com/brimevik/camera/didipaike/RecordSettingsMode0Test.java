/*
 * Checks in page mode 0 that a camera stopped before the record page opens makes the page's chain
 * of requests take down its progress dialog and toast the fetch failure message.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertTrue;

import com.brimevik.camera.didipaike.ui.activity.RecordSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page mode 0: the record page's chain of fetches from the camera ends its wait when a step fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingsMode0Test extends SettingsPageTest {
	public RecordSettingsMode0Test() {
		super(0);
	}

	@Test
	public void aLostCameraEndsTheWaitWithAMessage() {
		// The camera stops after the connection set up before the test, so the page's first
		// request already fails.
		camera.stop();
		RecordSetActivity page = open(0, RecordSetActivity.class);
		idleUntil("the end of the wait", () -> !busy(page));
		assertTrue(toasted(R.string.message_fail_get_info));
	}
}
