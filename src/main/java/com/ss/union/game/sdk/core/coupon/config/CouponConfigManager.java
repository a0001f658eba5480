package com.ss.union.game.sdk.core.coupon.config;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.support.util.AppContextHolder;

/**
 * Coupon settings. Skip-coupon is the bool resource lg_skip_coupon_enabled (false), which the
 * host app may override.
 */
public class CouponConfigManager {

    public static class Holder {
        public static final CouponConfigManager instance = new CouponConfigManager();
    }

    private CouponConfigManager() {
    }

    public boolean isSkipCouponEnabled() {
        return AppContextHolder.getContext().getResources().getBoolean(R.bool.lg_skip_coupon_enabled);
    }
}
