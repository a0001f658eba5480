/*
 * The first getInstance call builds the singleton, whose constructor blocks for up to WAIT_SECONDS
 * on the network fetch. It keeps the reply's "data" object when the reply has code 0, and an empty
 * object otherwise, for the life of the process. getAbConfig reads one experiment type's entry
 * from it and builds a fresh AbConfigEntity on each call.
 */
package com.ss.union.game.sdk.core.base.config.ab_config;

import com.ss.union.game.sdk.core.base.config.ab_config.entity.AbConfigEntity;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentStatus;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.ExperimentType;
import com.ss.union.game.sdk.core.base.config.ab_config.entity.Group;
import com.ss.union.game.sdk.core.log.AppLogger;
import com.ss.union.game.sdk.support.util.HttpUtils;
import com.ss.union.game.sdk.support.util.ThreadUtils;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The AB config, fetched once from the backend when the manager is first created.
 */
public class SDKAbConfigManager {

    private static final String PATH = "/sdk/ab_config";
    private static final int WAIT_SECONDS = 3;

    /**
     * volatile makes double-checked locking work: other threads see the instance only once it is
     * fully constructed.
     */
    private static volatile SDKAbConfigManager instance;

    private final JSONObject abConfig;

    private SDKAbConfigManager() {
        // fetch never returns null, so abConfig is always safe to read.
        abConfig = fetch();
    }

    public static SDKAbConfigManager getInstance() {
        if (instance == null) {
            // The lock is held during the fetch, so threads that call getInstance at the same time
            // wait for it rather than fetching twice.
            synchronized (SDKAbConfigManager.class) {
                if (instance == null) {
                    instance = new SDKAbConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * A type the backend did not send (or no answer at all) gives status CLOSE.
     */
    public AbConfigEntity getAbConfig(ExperimentType type) {
        AbConfigEntity entity = new AbConfigEntity();
        JSONObject json = abConfig.optJSONObject(type.name());
        if (json != null) {
            // Any other status, or none, leaves the default CLOSE.
            if (ExperimentStatus.OPEN.name().equals(json.optString("status"))) {
                entity.status = ExperimentStatus.OPEN;
            }
            // An unknown or missing group_name leaves group_name null.
            for (Group group : Group.values()) {
                if (group.name().equals(json.optString("group_name"))) {
                    entity.group_name = group;
                }
            }
            entity.config = json.optJSONObject("config");
            // optString with a null fallback gives null, not "", for a missing key.
            entity.diversion_group_name = json.optString("diversion_group_name", null);
            entity.activity_point = json.optString("activity_point", null);
        }
        return entity;
    }

    // Runs the request on the executor and waits WAIT_SECONDS at most; any failure gives {}.
    private static JSONObject fetch() {
        // The request runs on the shared executor while this thread waits on the Future.
        Future<JSONObject> reply = ThreadUtils.executor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return HttpUtils.postJson(PATH, new JSONObject());
            }
        });
        try {
            // After WAIT_SECONDS this throws TimeoutException, which the catch below handles.
            JSONObject json = reply.get(WAIT_SECONDS, TimeUnit.SECONDS);
            JSONObject data = json.optJSONObject("data");
            // For example, {"code":0,"data":{...}} keeps data. {"code":5}, or code 0 without a
            // data object, is logged and gives {}.
            if (json.optInt("code", -1) == 0 && data != null) {
                return data;
            }
            AppLogger.log("AB config refused: " + json);
        } catch (Exception e) {
            // cancel(true) asks for the still-running request to be interrupted.
            reply.cancel(true);
            AppLogger.log("AB config not fetched: " + e);
        }
        return new JSONObject();
    }
}
