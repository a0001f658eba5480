package com.ss.union.game.sdk.lib.utils;

import com.ss.union.game.sdk.support.util.AppContextHolder;

/**
 * Looks resources up by name in the app's package, so the SDK's views need no R class.
 */
public class ResourceUtils {

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayout(String name) {
        return getIdentifier(name, "layout");
    }

    private static int getIdentifier(String name, String type) {
        return AppContextHolder.getContext().getResources()
                .getIdentifier(name, type, AppContextHolder.getContext().getPackageName());
    }
}
