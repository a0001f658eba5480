/*
 * Writes the V1 test-group event as a single info log line through AppLogger; string concatenation
 * prints a null group name as null.
 */
package com.ss.union.game.sdk.core.base.coupon.event;

import com.ss.union.game.sdk.core.log.AppLogger;

/**
 * V1 cross-diversion events, logged through AppLogger.
 */
public class CrossDiversionEventReporter {

    public static void reportTestGroup(String groupName) {
        AppLogger.log("event cross_diversion_test_group {group_name=" + groupName + "}");
    }
}
