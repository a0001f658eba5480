/*
 * Implements the cross-diversion service as a lazily created singleton. fetchCrossDiversionInfo
 * reads the cross-diversion A/B experiment config and reports the assigned group. It then hands
 * the callback either an info object carrying the activity point, or null when the experiment is
 * not open. The two show methods open a diversion page with an activityPoint query of entry_button
 * for the active path and popup for the passive path, and requestShowEntranceIsActive maps its
 * boolean to the same two labels for its request.
 */
package com.ss.union.game.sdk.core.diversion.impl;

import android.text.TextUtils;

import com.ss.union.game.sdk.core.base.config.ab_config.SDKAbConfigManager;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.AbConfigEntity;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentStatus;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentType;
import com.ss.union.game.sdk.core.base.coupon.event.CrossDiversionEventReporter;
import com.ss.union.game.sdk.core.coupon.config.CouponConfigManager;
import com.ss.union.game.sdk.core.crossdiversion.entity.CrossDiversionInfo;
import com.ss.union.game.sdk.core.crossdiversion.request.CrossDiversionRequest;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionInfoCallback;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionShowCallback;
import com.ss.union.game.sdk.core.diversion.fragment.DiversionFragment;
import com.ss.union.game.sdk.core.diversion.in.ICrossDiversionService;
import com.ss.union.game.sdk.support.util.log.DebugLogger;

public class CrossDiversionServiceImpl implements ICrossDiversionService {

    private static volatile CrossDiversionServiceImpl instance;

    private CrossDiversionServiceImpl() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static CrossDiversionServiceImpl getInstance() {
        if (instance == null) {
            synchronized (CrossDiversionServiceImpl.class) {
                if (instance == null) {
                    instance = new CrossDiversionServiceImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void fetchCrossDiversionInfo(LGCrossDiversionInfoCallback crossDiversionInfoCallback) {
        AbConfigEntity abConfig = SDKAbConfigManager.getInstance().getAbConfig(ExperimentType.CROSS_DIVERSION_EXPERIMENT);
        // 上报被分到的实验组别
        CrossDiversionEventReporter.reportTestGroup(String.valueOf(abConfig.diversion_group_name));
        // 判断实验是否开启
        if (abConfig.status == ExperimentStatus.OPEN) {
            // 解析数据
            CrossDiversionInfo diversionInfo = new CrossDiversionInfo();
            diversionInfo.setActivityPoint(abConfig.activity_point);
            // The callback runs synchronously on the caller's thread, with a fresh info object
            // whose only field set here is the activity point.
            crossDiversionInfoCallback.result(diversionInfo);
        } else {
            // Null is the signal that the experiment is closed, so callers must handle a null
            // result.
            crossDiversionInfoCallback.result(null);
            DebugLogger.d("导流实验未开启");
        }
    }

    @Override
    public void requestShowEntranceIsActive(boolean showEntrance, LGCrossDiversionShowCallback showCallback) {
        // True maps to "entry_button" and false to "popup", the same labels the two show methods
        // put in the URL query.
        CrossDiversionRequest.requestShowEntrance(showEntrance ? "entry_button" : "popup", showCallback);
    }

    @Override
    public void activeShowWebViewWithURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A null or empty url is ignored; otherwise the query is appended directly, e.g.
            // "page" becomes "page?activityPoint=entry_button".
            DiversionFragment.showDiversion(url + "?activityPoint=entry_button");
        }
    }

    @Override
    public void passiveShowWebViewWithURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            DiversionFragment.showDiversion(url + "?activityPoint=popup");
        }
    }

    /**
     * Static, so it reads the coupon config without creating the singleton.
     */
    public static boolean enableSkipCoupon() {
        return CouponConfigManager.Holder.instance.isSkipCouponEnabled();
    }
}
