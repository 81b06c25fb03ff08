package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for Umeng's UMConfigure (analytics SDK, not served): a no-op.
 */
public class UMConfigure {

    /**
     * Empty here, whereas Umeng's init sets up its SDK with the given device type and push secret.
     */
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
