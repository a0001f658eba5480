/*
 * Turns the three V2 cross-diversion events into single log lines: each public method picks an
 * event name and builds a parameter map, and report joins them after the word event.
 */
package com.ss.union.game.sdk.core.base.coupon.event;

import com.ss.union.game.sdk.core.log.AppLogger;

import java.util.Collections;
import java.util.Map;

/**
 * Events of the V2 cross diversion experiment, written to the log (no analytics service here).
 */
public class CrossDiversionV2EventReporter {

    public static void reportGroup(String group) {
        report("cross_diversion_v2_group", Collections.singletonMap("group", group));
    }

    public static void reportEntryButtonClick() {
        report("cross_diversion_v2_entry_click", Collections.<String, String>emptyMap());
    }

    public static void reportShare(String packageName) {
        report("cross_diversion_v2_share", Collections.singletonMap("package_name", packageName));
    }

    /**
     * The map prints in its toString form, for example {group=A} for the group event, or {} for
     * the entry click.
     */
    private static void report(String event, Map<String, String> params) {
        AppLogger.log("event " + event + " " + params);
    }
}
