/*
 * Writes debug messages to the Android log under the tag LGSDK_DEBUG.
 */
package com.ss.union.game.sdk.support.util.log;

import android.util.Log;

public class DebugLogger {

    private static final String TAG = "LGSDK_DEBUG";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
