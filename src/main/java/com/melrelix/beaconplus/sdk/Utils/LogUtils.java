/*
 * Thin wrappers over Log.e. The one-argument form logs under the SDK tag and the two-argument form
 * uses the caller's tag.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

/**
 * SDK logging, all at error level so it shows with the default log filter.
 */
public class LogUtils {

    private static final String TAG = "BeaconSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
