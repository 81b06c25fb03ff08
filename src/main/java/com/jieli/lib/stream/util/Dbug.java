/*
 * Static wrappers over android.util.Log behind one global switch, which starts switched on.
 */
package com.jieli.lib.stream.util;

import android.util.Log;

/**
 * The library's log: android.util.Log, on while debugging is on.
 */
public class Dbug {
    /**
     * Shared by every tag and every thread; openOrCloseDebug flips it for the whole library at
     * once.
     */
    private static boolean isDebug = true;

    public static void openOrCloseDebug(boolean open) {
        isDebug = open;
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, String.valueOf(msg));
    }
}
