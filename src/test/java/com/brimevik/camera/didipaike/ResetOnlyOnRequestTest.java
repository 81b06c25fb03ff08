/*
 * In page mode 3, sets the camera's ctp.par to 1 and opens settings row 1, the device page. It
 * then starts recording through the shared device client. Once the app's record state reads 1 and
 * another second has passed, the test checks that ctp.par is still 1 and that no reset success
 * toast appeared.
 */
package com.brimevik.camera.didipaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brimevik.camera.didipaike.ui.activity.DeviceSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.DeviceClientHolder;

/**
 * Page mode 3: a recording notification while the device page is open starts no factory reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetOnlyOnRequestTest extends SettingsPageTest {
	public ResetOnlyOnRequestTest() {
		super(3);
	}

	@Test
	public void aRecordingNotificationStartsNoFactoryReset() {
		camera.settings.put("ctp.par", "1");
		open(1, DeviceSetActivity.class);
		DeviceClientHolder.getClient().tryToRecordVideo(true, code -> { });
		idleUntil("recording", () -> app.getDeviceSettingInfo().getRecordState() == 1);
		// The extra second gives any reset that the notification might start time to reach the
		// camera's settings.
		Phone.idle(1000);
		assertEquals("1", camera.settings.get("ctp.par"));
		assertFalse(toasted(R.string.reset_success));
	}
}
