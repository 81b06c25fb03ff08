/*
 * Converts date strings between patterns, parses text to epoch milliseconds and formats
 * milliseconds. Each call builds its own formatter with the China locale, and parse failures are
 * printed and swallowed rather than thrown.
 */
package app.camera2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String convertDate(String srcFormat, String dstFormat, String dateStr) {
        String ret = dateStr;
        try {
            // Null or empty input skips parsing and comes back unchanged, and on any failure the
            // original string is returned.
            if (null != dateStr && !"".equals(dateStr)) {
                SimpleDateFormat sdf = new SimpleDateFormat(srcFormat, Locale.CHINA);
                Date dstTime = sdf.parse(dateStr);
                sdf = new SimpleDateFormat(dstFormat, Locale.CHINA);
                ret = sdf.format(dstTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static long parseToMillis(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        // Unparseable text yields zero.
        long ret = 0;
        try {
            Date date = sdf.parse(text);
            ret = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String formatMillis(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(new Date(millis));
    }
}
