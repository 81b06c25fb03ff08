/*
 * Gates the album refresh on two storage permissions. checkPermissionAndRefresh refreshes at once,
 * shows a rationale whose PermissionRequest asks again or reports a denial, or asks the system
 * directly. onRequestPermissionsResult takes the system's answer and either refreshes or picks a
 * denied message.
 */
package helper;

import com.brimevik.camera.didipaike.ui.fragment.LocalAlbumFragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * The local album's storage-permission gate: the album is read only once storage may be read and written. Built like
 * a PermissionsDispatcher helper: granted → refresh; the user was asked before → rationale dialog; else the system asks.
 */
public final class FragmentHelper {
	/**
	 * Answers carrying any other request code are ignored.
	 */
	private static final int REQUEST_REFRESH = 7;
	/**
	 * Both permissions are needed; having only one still counts as not granted.
	 */
	private static final String[] PERMISSION_REFRESH = new String[]{
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private FragmentHelper() {
	}

	public static void checkPermissionAndRefresh(LocalAlbumFragment target) {
		// True only when every listed permission is already held.
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_REFRESH)) {
			target.refreshCurrentPage();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REFRESH)) {
			target.showRationale(new RefreshPermissionRequest(target));
		} else {
			target.requestPermissions(PERMISSION_REFRESH, REQUEST_REFRESH);
		}
	}

	/**
	 * Denied once: the album asks again; denied for good: it says where to grant it.
	 */
	public static void onRequestPermissionsResult(LocalAlbumFragment target, int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_REFRESH) {
			return;
		}
		// Refreshes only when every result in the array is granted.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			target.refreshCurrentPage();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REFRESH)) {
			target.showPermissionDenied();
		} else {
			target.showNeverAskAgain();
		}
	}

	private static final class RefreshPermissionRequest implements PermissionRequest {
		/**
		 * Weak, so a pending request does not keep a destroyed fragment alive; once it is
		 * collected, proceed and cancel do nothing.
		 */
		private final WeakReference<LocalAlbumFragment> weakTarget;

		RefreshPermissionRequest(LocalAlbumFragment target) {
			weakTarget = new WeakReference<>(target);
		}

		@Override
		public void proceed() {
			LocalAlbumFragment target = weakTarget.get();
			if (target != null) {
				target.requestPermissions(PERMISSION_REFRESH, REQUEST_REFRESH);
			}
		}

		@Override
		public void cancel() {
			LocalAlbumFragment target = weakTarget.get();
			if (target != null) {
				target.showPermissionDenied();
			}
		}
	}
}
