/*
 * Runs one POST to the entrance endpoint on the shared background pool, reads the active flag and
 * url from the reply's data object, and hands both to the callback on the main thread. A thrown
 * exception, a non-zero code or a missing data object all answer false with an empty url.
 */
package com.ss.union.game.sdk.core.crossdiversion.request;

import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionShowCallback;
import com.ss.union.game.sdk.support.util.HttpUtils;
import com.ss.union.game.sdk.support.util.ThreadUtils;
import com.ss.union.game.sdk.support.util.log.DebugLogger;

import org.json.JSONObject;

/**
 * Asks the backend whether the entrance of an activity point is active, and its url.
 */
public class CrossDiversionRequest {

    private static final String PATH = "/sdk/cross_diversion/entrance";

    public static void requestShowEntrance(final String activityPoint, final LGCrossDiversionShowCallback callback) {
        ThreadUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults are the answer on every failure path, so a failed request still
                // reaches the callback.
                boolean active = false;
                String url = "";
                try {
                    JSONObject body = new JSONObject();
                    body.put("activity_point", activityPoint);
                    JSONObject reply = HttpUtils.postJson(PATH, body);
                    JSONObject data = reply.optJSONObject("data");
                    // The code defaults to -1 when absent, so a reply without one counts as
                    // failure; {"code":0,"data":{"is_active":true,"url":"u"}} yields true and u.
                    if (reply.optInt("code", -1) == 0 && data != null) {
                        active = data.optBoolean("is_active");
                        url = data.optString("url");
                    }
                } catch (Exception e) {
                    DebugLogger.d("entrance request failed: " + e);
                }
                // Copied into finals because the inner Runnable can only capture effectively final
                // locals, and active and url are reassigned above.
                final boolean isActive = active;
                final String entranceUrl = url;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(isActive, entranceUrl);
                    }
                });
            }
        });
    }
}
