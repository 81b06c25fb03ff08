/*
 * Formats epoch milliseconds or a Date as a fourteen-digit local timestamp, year down to seconds,
 * through one shared formatter built in the default locale.
 */
package app.camera2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public static final SimpleDateFormat compactFormat;

    static {
        compactFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    }

    public static String formatTime(long millis) {
        return format(new Date(millis));
    }

    public static String format(Date date) {
        return compactFormat.format(date);
    }
}
