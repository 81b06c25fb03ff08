/*
 * Runs Runnables on the Android main looper, lazily creating one shared Handler on first use; post
 * is postDelayed with zero delay.
 */
package app.camera2;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static Handler mainHandler;

    public static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        if (null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
