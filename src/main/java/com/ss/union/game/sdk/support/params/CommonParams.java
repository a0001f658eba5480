/*
 * Builds a fresh map describing the app and device on each call: package name, app version name,
 * Android release and device model.
 */
package com.ss.union.game.sdk.support.params;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ss.union.game.sdk.support.util.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's common parameters, sent to pages and the backend.
 */
public class CommonParams {

    public static Map<String, String> getParams() {
        Context context = AppContextHolder.getContext();
        Map<String, String> params = new HashMap<>();
        params.put("package", context.getPackageName());
        try {
            // On NameNotFoundException the key is still put, with an empty value, so the map holds
            // all four keys on every path.
            params.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("app_version", "");
        }
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_model", Build.MODEL);
        return params;
    }
}
