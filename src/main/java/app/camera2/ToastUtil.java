/*
 * init must run first to store the application context. show and showShort post the toast through
 * MainThread, so they can be called off the UI thread; the two differ only in the toast's
 * duration.
 */
package app.camera2;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts through the application context, from any thread.
 */
public final class ToastUtil {
	private static Context appContext;

	private ToastUtil() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void show(final String text) {
		MainThread.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showShort(final String text) {
		MainThread.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
