package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's MobclickAgent (analytics SDK, not served): page visits are not reported.
 */
public class MobclickAgent {

    /**
     * Both calls are empty here, so nothing is reported, whereas Umeng's onResume and onPause pair
     * up to record session and page time.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
