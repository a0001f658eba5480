/*
 * Shares one cached thread pool for background work and a main-looper Handler; runOnUiThread
 * always posts, so the task runs later even when called on the main thread.
 */
package com.ss.union.game.sdk.support.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
