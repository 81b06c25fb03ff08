/*
 * Changes only the light-status-bar flag in the decor view's system UI visibility and keeps the
 * other flags. Before Android M that flag does not exist, so the method returns without doing
 * anything.
 */
package app.camera2;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Status bar appearance.
 */
public final class StatusBarUtils {

	private StatusBarUtils() {
	}

	/**
	 * Dark status bar icons (for a light page) when dark is true, light ones otherwise.
	 */
	public static void setStatusBarMode(Activity activity, boolean dark) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		View decorView = activity.getWindow().getDecorView();
		int flags = decorView.getSystemUiVisibility();
		if (dark) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decorView.setSystemUiVisibility(flags);
	}
}
