/*
 * Drives the second cross-diversion experiment. The singleton constructor reads the V2 A/B config
 * once, reports the group and parses its JSON, also copying the popup, end and main page URLs and
 * the authorization into static fields. isShowIcon and isShowPopUp both require the experiment to
 * be open and the group to be A or absent. The popup check also applies total and per-day
 * frequency limits stored in shared preferences. showWebViewWithPopUrl opens the popup page on the
 * top activity and then calls setShowCount, whose stored counts are what later isShowPopUp calls
 * compare against.
 */
package com.ss.union.game.sdk.core.diversion.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ss.union.game.sdk.core.base.config.ab_config.SDKAbConfigManager;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.AbConfigEntity;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentStatus;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentType;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.Group;
import com.ss.union.game.sdk.core.base.coupon.event.CrossDiversionV2EventReporter;
import com.ss.union.game.sdk.core.base.diversionV2.LGCrossDiversionV2ResultInfo;
import com.ss.union.game.sdk.core.diversion.fragment.DiversionActivity;
import com.ss.union.game.sdk.core.log.AppLogger;
import com.ss.union.game.sdk.shared.utils.ActivityUtils;
import com.ss.union.game.sdk.shared.utils.SpUtils;
import com.ss.union.game.sdk.shared.utils.TimeUtils;

import org.json.JSONObject;

public class CrossDiversionV2Impl {

    private static volatile CrossDiversionV2Impl instance;
    /**
     * Counters and timestamp are cached here: isShowPopUp loads them from preferences, and
     * setShowCount increments these cached values rather than rereading the counts, so it relies
     * on an earlier isShowPopUp call having loaded them.
     */
    private static int totalShowCountPopUp = 0;
    private static int dailyShowCountPopUp = 0;
    private static long lastTime = 0;
    /**
     * One preferences file, named by SP_KEY_FREQUENCY_POP_UP, holds the three frequency keys.
     */
    private static String SP_KEY_TOTAL_FREQUENCY = "SP_KEY_TOTAL_FREQUENCY";
    private static String SP_KEY_DAILY_FREQUENCY = "SP_KEY_DAILY_FREQUENCY";
    private static String SP_KEY_LAST_TIME = "SP_KEY_LAST_TIME";
    private static String SP_KEY_FREQUENCY_POP_UP = "SP_KEY_FREQUENCY_POP_UP";
    /**
     * These static URL fields are filled as a side effect of parseDiversionConfig and read by the
     * show methods.
     */
    private static String authorization;
    private static String popupUrl;
    private static String endUrl;
    private static String mainPage;
    /**
     * These instance fields are set once in the constructor, so config changes after the first
     * getInstance call are not picked up.
     */
    AbConfigEntity cdAuthAbConfig;
    Group group;
    LGCrossDiversionV2ResultInfo info;

    private CrossDiversionV2Impl() {
        cdAuthAbConfig = SDKAbConfigManager.getInstance().getAbConfig(ExperimentType.CROSS_DIVERSION_V2_EXPERIMENT);
        // 分组
        group = cdAuthAbConfig.group_name;
        // 配置
        info = parseDiversionConfig(cdAuthAbConfig.config);
        // The group is reported only when it is present.
        if (group != null && !TextUtils.isEmpty(String.valueOf(group))) {
            CrossDiversionV2EventReporter.reportGroup(String.valueOf(group));
        }
    }

    public static CrossDiversionV2Impl getInstance() {
        if (instance == null) {
            synchronized (CrossDiversionV2Impl.class) {
                if (instance == null) {
                    instance = new CrossDiversionV2Impl();
                }
            }
        }
        return instance;
    }

    /**
     * Besides building the result, this overwrites the static URL and authorization fields with
     * the parsed values.
     */
    private LGCrossDiversionV2ResultInfo parseDiversionConfig(JSONObject object) {
        LGCrossDiversionV2ResultInfo info = new LGCrossDiversionV2ResultInfo();
        info.parse(object);
        popupUrl = info.popUpUrl;
        endUrl = info.endPage;
        mainPage = info.mainPage;
        authorization = info.authorization;
        return info;
    }

    public LGCrossDiversionV2ResultInfo getDiversionConfig() {
        return info;
    }

    public boolean isShowIcon() {
        // A missing group is treated the same as group A.
        if (cdAuthAbConfig.status == ExperimentStatus.OPEN && (group == null || Group.A == group)) {
            if (null == info) {
                return false;
            }
            return info.entranceEnable;
        }

        return false;
    }
    
    
    public boolean isShowPopUp() {
        if (cdAuthAbConfig.status == ExperimentStatus.OPEN && (group == null || Group.A == group)) {
            if (null == info) {
                return false;
            }
            String activityStatus = info.activityStatus;

            // Any status other than "start", including null, clears the stored counters, so a
            // later activity starts counting from zero.
            if (activityStatus == null || !"start".equals(activityStatus)) {
                removeSP();
                return false;
            }
            // 判断总展示次数
            totalShowCountPopUp = SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).getInt(SP_KEY_TOTAL_FREQUENCY, 0);
            // 用户配置的总展示次数
            int userTotal = info.totalPopupFrequency;
            // 是否小于总共的展示次数
            if (totalShowCountPopUp < userTotal) {

                dailyShowCountPopUp = SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).getInt(SP_KEY_DAILY_FREQUENCY, 0);
                lastTime = SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).getLong(SP_KEY_LAST_TIME, 0L);
                long currentLongTime = System.currentTimeMillis();

                // Example: total limit 5, daily limit 2, stored total 3, daily 2, last show
                // earlier today gives 2 < 2 false, so no popup; on the next calendar day the
                // new-day branch returns true.
                boolean isSameDay = TimeUtils.isSameDay(currentLongTime, lastTime);
                if (isSameDay) {
                    if (dailyShowCountPopUp < info.dailyPopupFrequency) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // On a new day the stored daily count is stale, so only a positive daily limit
                    // is needed.
                    if (info.dailyPopupFrequency > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }


        }
        return false;
    }

    /**
     * Removes all three frequency keys, resetting the total count, the daily count and the last
     * show time.
     */
    public void removeSP() {
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).remove(SP_KEY_DAILY_FREQUENCY);
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).remove(SP_KEY_TOTAL_FREQUENCY);
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).remove(SP_KEY_LAST_TIME);
    }

    public void setShowCount() {

        long currentTime = System.currentTimeMillis();
        // Rereads the last show time from preferences and also refreshes the static lastTime with
        // it.
        boolean isSameDay = TimeUtils.isSameDay(currentTime, (lastTime = SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).getLong(SP_KEY_LAST_TIME, 0L)));
        if (isSameDay) {
            dailyShowCountPopUp = dailyShowCountPopUp + 1;
        } else {
            // The first show on a new day starts the daily count at one.
            dailyShowCountPopUp = 1;
        }
        AppLogger.log("拍脸弹窗展示频数 " + "totalShowCountPopUp= " + (totalShowCountPopUp + 1) +"，dailyShowCountPopUp" + dailyShowCountPopUp);
        // The pre-increment updates the cached total and stores the new value, e.g. cached 3
        // writes 4.
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).putInt(SP_KEY_TOTAL_FREQUENCY, ++totalShowCountPopUp);
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).putInt(SP_KEY_DAILY_FREQUENCY, dailyShowCountPopUp);
        // Storing the current time ties the saved daily count to today for the next same-day
        // check.
        SpUtils.getInstance(SP_KEY_FREQUENCY_POP_UP).putLong(SP_KEY_LAST_TIME, currentTime);

    }


    /**
     * The page depends on activityStatus: "start" opens the main page, "end" opens the end page,
     * and any other status opens nothing; an empty URL also opens nothing.
     */
    public void showWebViewWithMainPageUrl() {
        String activityStatus = info.activityStatus;
        if ("start".equals(activityStatus)) {
            if (!TextUtils.isEmpty(mainPage)) {
                ActivityUtils
                        .runOnTopActivity(new ActivityUtils.ActivityCallback() {
                            @Override
                            public void run(Activity activity) {
                                Intent intent = new Intent(activity, DiversionActivity.class);
                                // Authorization is joined with an ampersand, e.g. mainPage "x?a=1"
                                // and authorization "t" give "x?a=1&authorization=t".
                                intent.putExtra("key_url", mainPage + "&authorization=" + authorization);
                                activity.startActivity(intent);
                            }
                        });
            }
        } else if ("end".equals(activityStatus)) {
            if (!TextUtils.isEmpty(endUrl)) {
                ActivityUtils
                        .runOnTopActivity(new ActivityUtils.ActivityCallback() {
                            @Override
                            public void run(Activity activity) {
                                Intent intent = new Intent(activity, DiversionActivity.class);
                                intent.putExtra("key_url", endUrl + "&authorization=" + authorization);
                                activity.startActivity(intent);
                            }
                        });
            }
        }
    }



    /**
     * No status or frequency check is done here; the count is recorded only inside the callback,
     * after startActivity has been called on the top activity.
     */
    public void showWebViewWithPopUrl() {

        ActivityUtils.runOnTopActivity(new ActivityUtils.ActivityCallback() {
            @Override
            public void run(Activity activity) {
                Intent intent = new Intent(activity, DiversionActivity.class);
                // Unlike the main and end pages, the popup URL is passed without the authorization
                // parameter.
                intent.putExtra("key_url", popupUrl);
                activity.startActivity(intent);
                setShowCount();
            }
        });
    }
}
