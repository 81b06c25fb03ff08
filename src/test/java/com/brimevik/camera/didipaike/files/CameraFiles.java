package com.brimevik.camera.didipaike.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.Phone;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.activity.AboutUsActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;
import com.brimevik.camera.didipaike.ui.dialog.FileOperateDialog;
import com.brimevik.camera.didipaike.widget.stickygridheaders.StickyGridHeadersGridView;
import com.qitianyong.selfclass.GKDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.FragmentActivity;
import app.camera.ControlManager;
import butterknife.internal.DebouncingOnClickListener;
import app.camera.DeviceClientHolder;
import helper.WifiHelper;
import prefs.PreferenceUtils;
import standin.camera.StandInCamera;

/**
 * The camera files tests' start: the stand-in camera, the phone on its Wi-Fi and the app connected to it in one page
 * mode, as a user joins it from the app's first screens; then the camera files screens are opened from there.
 */
final class CameraFiles implements AutoCloseable {
	static final String[] SSIDS = {"DVR_WIFI_01", "168CarDVR-01", "CarDVR_01", "168CarDVR-03"};

	final StandInCamera camera;
	final DidiPaiKeApp app = DidiPaiKeApp.getInstance();
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private ServiceController<CommunicationService> service;

	/** Runs the service commands the app started, as the system would, on one service instance. */
	private final MessageQueue.IdleHandler serviceStarter = () -> {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(CommunicationService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		return true;
	};

	CameraFiles(File sd, int pageMode) throws IOException {
		ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
		// ButterKnife takes one click at a time until its main-thread post runs; a test that ended first leaves it shut.
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		ControlManager.instance = null;
		DeviceClientHolder.client = null;
		camera = StandInCamera.start(sd);
		Phone.switchOn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		Looper.getMainLooper().getQueue().addIdleHandler(serviceStarter);
		PreferenceUtils.putInt(app, "camera_type", pageMode);
		// The main screen's context, as the camera tab leaves it when it opens the camera files.
		MainActivity.appContext = app;
		open(AboutUsActivity.class);
		Phone.join(SSIDS[pageMode]);
		waitFor("the connection", () -> ShadowToast.showedToast(app.getString(R.string.connect_success)));
	}

	<T extends Activity> T open(Class<T> screen) {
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
		assertTrue("Timed out waiting for " + what, Phone.waitUntil(condition, 20000));
	}

	/** Taps the file's cell in the grid, then the file dialog's button. */
	static void operate(FragmentActivity screen, StickyGridHeadersGridView grid, DPFileInfo file, int buttonId) {
		View cell = cellOf(grid, file);
		assertTrue("no cell shows " + file.getName(), cell != null);
		cell.performClick();
		waitFor("the file dialog", () -> dialog(screen) != null && dialog(screen).getView() != null);
		dialog(screen).getView().findViewById(buttonId).performClick();
		Phone.idle(50);
	}

	static FileOperateDialog dialog(FragmentActivity screen) {
		return (FileOperateDialog) screen.getSupportFragmentManager().findFragmentByTag("fileOperate");
	}

	static View cellOf(ViewGroup grid, DPFileInfo file) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (!(row instanceof ViewGroup)) continue;
			for (int k = 0; k < ((ViewGroup) row).getChildCount(); k++) {
				View cell = ((ViewGroup) row).getChildAt(k);
				if (cell.getTag() instanceof FileAdapter.ViewHolder && ((FileAdapter.ViewHolder) cell.getTag()).fileInfo == file) {
					return cell;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		Phone.idle(50);
		Looper.getMainLooper().getQueue().removeIdleHandler(serviceStarter);
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		GKDevice.getInstance().setConnected(false);
		ControlManager.getInstance().disconnect();
		DeviceClientHolder.releaseClient();
		camera.stop();
	}
}
