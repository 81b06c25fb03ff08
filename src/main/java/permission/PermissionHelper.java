/*
 * Two guarded actions follow one pattern: the camera tab's connect needs fine location, and the
 * remote files' download needs storage write access. A check method runs the action if the
 * permission is granted. Otherwise it shows the target's rationale when the system says one is
 * due, or else requests the permissions under the action's request code. The target forwards the
 * system's answer to the matching onRequestPermissionsResult overload. That overload ignores other
 * codes, then runs the action, reports never-ask-again, or reports the denial.
 */
package permission;

import android.Manifest;

import com.brimevik.camera.didipaike.ui.fragment.CameraPreviewFragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runtime permission checks in the form PermissionsDispatcher generates: each guarded action has a request code and its
 * permissions; granted runs the action, a due rationale shows it first, denied and never-ask-again each have a handler.
 */
public final class PermissionHelper {
	/**
	 * The camera tab's connect action (Wi-Fi scans need the location permission).
	 */
	private static final int REQUEST_STARTPREVIEW = 0;

	/**
	 * The same array is used both to check and to request, so grantResults lines up with it.
	 */
	private static final String[] PERMISSION_STARTPREVIEW = {Manifest.permission.ACCESS_FINE_LOCATION};

	private PermissionHelper() {
	}

	/**
	 * The check uses the fragment's activity, so the fragment must be attached or requireActivity
	 * throws.
	 */
	public static void startPreviewWithCheck(CameraPreviewFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_STARTPREVIEW)) {
			target.connectToCamera();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTPREVIEW)) {
			target.showRationale(new StartPreviewPermissionRequest(target));
		} else {
			// The request goes through the fragment, so the answer arrives in the fragment's
			// onRequestPermissionsResult. The fragment must pass it to the overload below for
			// connectToCamera to run.
			target.requestPermissions(PERMISSION_STARTPREVIEW, REQUEST_STARTPREVIEW);
		}
	}

	public static void onRequestPermissionsResult(CameraPreviewFragment target, int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_STARTPREVIEW) {
			return;
		}
		// In PermissionsDispatcher, verifyPermissions is false for an empty grantResults, as when
		// the request was interrupted, so that case is handled as a denial.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			target.connectToCamera();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTPREVIEW)) {
			target.showNeverAskAgain();
		} else {
			target.showPermissionDenied();
		}
	}

	private static final class StartPreviewPermissionRequest implements PermissionRequest {
		/**
		 * The fragment is held weakly, so a rationale kept past the fragment's life doesn't keep
		 * it alive. proceed and cancel do nothing once it is collected.
		 */
		private final WeakReference<CameraPreviewFragment> weakTarget;

		private StartPreviewPermissionRequest(CameraPreviewFragment target) {
			this.weakTarget = new WeakReference<>(target);
		}

		@Override
		public void proceed() {
			CameraPreviewFragment target = weakTarget.get();
			if (target != null) {
				target.requestPermissions(PERMISSION_STARTPREVIEW, REQUEST_STARTPREVIEW);
			}
		}

		@Override
		public void cancel() {
			CameraPreviewFragment target = weakTarget.get();
			if (target != null) {
				target.showPermissionDenied();
			}
		}
	}

	// ---- RemoteFilesActivity: the storage permission that a download needs ----

	private static final int REQUEST_STARTDOWNLOAD = 1;

	private static final String[] PERMISSION_STARTDOWNLOAD = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static void startDownloadWithCheck(com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity target) {
		// The activity itself is the context, and ActivityCompat routes the answer to the
		// activity's onRequestPermissionsResult, which must call the overload below.
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTDOWNLOAD)) {
			target.startDownload();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTDOWNLOAD)) {
			target.showRationale(new StartDownloadPermissionRequest(target));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(target, PERMISSION_STARTDOWNLOAD, REQUEST_STARTDOWNLOAD);
		}
	}

	public static void onRequestPermissionsResult(com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity target,
			int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_STARTDOWNLOAD) {
			return;
		}
		if (PermissionUtils.verifyPermissions(grantResults)) {
			target.startDownload();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTDOWNLOAD)) {
			target.showNeverAskAgain();
		} else {
			target.showPermissionDenied();
		}
	}

	private static final class StartDownloadPermissionRequest implements PermissionRequest {
		private final WeakReference<com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity> weakTarget;

		private StartDownloadPermissionRequest(com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity target) {
			this.weakTarget = new WeakReference<>(target);
		}

		@Override
		public void proceed() {
			com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity target = weakTarget.get();
			if (target != null) {
				// A retry after the rationale uses the same request code, so its answer goes
				// through the same overload.
				androidx.core.app.ActivityCompat.requestPermissions(target, PERMISSION_STARTDOWNLOAD, REQUEST_STARTDOWNLOAD);
			}
		}

		@Override
		public void cancel() {
			com.brimevik.camera.didipaike.ui.activity.RemoteFilesActivity target = weakTarget.get();
			if (target != null) {
				target.showPermissionDenied();
			}
		}
	}
}
