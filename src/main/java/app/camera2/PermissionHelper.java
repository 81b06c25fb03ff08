/*
 * Builds an application-details settings intent for this package and starts it from the stored
 * context. FLAG_ACTIVITY_NEW_TASK is added so the start also works when that context is not an
 * activity.
 */
package app.camera2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where the user can grant a permission that was denied for good.
 */
public class PermissionHelper {
	private final Context context;

	public PermissionHelper(Context context) {
		this.context = context;
	}

	public void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
