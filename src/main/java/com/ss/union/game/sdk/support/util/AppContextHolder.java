package com.ss.union.game.sdk.support.util;

import android.app.Application;
import android.content.Context;

import com.ss.union.game.sdk.shared.utils.ActivityUtils;

/**
 * Holds the application context. {@link #init(Context)} is the library's start: the host app calls
 * it once, before any other entry point.
 */
public class AppContextHolder {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        ActivityUtils.init((Application) context);
    }

    public static Context getContext() {
        return context;
    }
}
