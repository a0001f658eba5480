/*
 * Converts dp to pixels with the app's display density, rounding; 10 dp at density 2.75 gives 28.
 */
package com.ss.union.game.sdk.lib.utils;

import com.ss.union.game.sdk.support.util.AppContextHolder;

public class DensityUtils {

    public static int dp2px(int dp) {
        float density = AppContextHolder.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
