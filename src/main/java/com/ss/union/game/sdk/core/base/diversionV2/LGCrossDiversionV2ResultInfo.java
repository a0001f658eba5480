/*
 * Holds the V2 experiment settings read from one JSON object; parse copies each known key into the
 * field of the same name, overwriting earlier values, and ignores any other keys.
 */
package com.ss.union.game.sdk.core.base.diversionV2;

import org.json.JSONObject;

/**
 * The "config" of the V2 experiment; the JSON keys are the field names.
 */
public class LGCrossDiversionV2ResultInfo {
    public boolean entranceEnable;
    public String activityStatus;
    public int totalPopupFrequency;
    public int dailyPopupFrequency;
    public String popUpUrl;
    public String endPage;
    public String mainPage;
    public String authorization;
    public String bigIcon;
    public String smallIcon;
    public String bubbleIcon;
    public String bubbleIcon2;

    /**
     * A null object leaves every field at its default.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing boolean becomes false and missing counts become 0, so an object without these
        // keys parses without error.
        entranceEnable = json.optBoolean("entranceEnable");
        // Passing null as the fallback keeps a missing text key null rather than an empty string,
        // so callers can tell absent from empty.
        activityStatus = json.optString("activityStatus", null);
        totalPopupFrequency = json.optInt("totalPopupFrequency");
        dailyPopupFrequency = json.optInt("dailyPopupFrequency");
        popUpUrl = json.optString("popUpUrl", null);
        endPage = json.optString("endPage", null);
        mainPage = json.optString("mainPage", null);
        authorization = json.optString("authorization", null);
        bigIcon = json.optString("bigIcon", null);
        smallIcon = json.optString("smallIcon", null);
        bubbleIcon = json.optString("bubbleIcon", null);
        bubbleIcon2 = json.optString("bubbleIcon2", null);
    }
}
