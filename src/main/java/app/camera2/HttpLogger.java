/*
 * Passes OkHttp interceptor messages to Dbug under tag okHttp, only while the static enabled flag,
 * initially false, is true.
 */
package app.camera2;

import com.jieli.lib.stream.util.Dbug;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static boolean enabled = false;

    @Override
    public void log(String message) {
        if (enabled) {
            Dbug.i("okHttp", message);
        }
    }
}
