/*
 * Writes SDK messages under the tag LGSDK: log at info level, debug at debug level.
 */
package com.ss.union.game.sdk.core.log;

import android.util.Log;

public class AppLogger {

    private static final String TAG = "LGSDK";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
