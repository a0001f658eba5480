/*
 * Keeps a reference to the most recently resumed Activity of the host app, set by lifecycle
 * callbacks that init registers on the Application, and offers it directly or to a callback run on
 * the main thread. topActivity is the state shared by those callbacks and both readers, so until
 * init runs, getTopActivity returns null and runOnTopActivity skips its callback.
 */
package com.ss.union.game.sdk.shared.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ss.union.game.sdk.support.util.ThreadUtils;

/**
 * Tracks the resumed top Activity of the host app.
 */
public class ActivityUtils {

    public interface ActivityCallback {
        void run(Activity activity);
    }

    private static Activity topActivity;
    private static Application application;

    public static void init(Application app) {
        // Repeating init with the same Application does nothing, so callbacks are registered once
        // per Application.
        if (application == app) {
            return;
        }
        application = app;
        app.registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resume, not create, sets it, so it follows the Activity now in front.
                topActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed Activity is the tracked one, so destroying a
                // background Activity leaves the top in place; pausing never clears it.
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static void runOnTopActivity(final ActivityCallback callback) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread when the task runs, not when it is posted, so a change
                // in between is seen; a missing or finishing Activity skips the callback without
                // notice.
                Activity activity = topActivity;
                if (activity != null && !activity.isFinishing()) {
                    callback.run(activity);
                }
            }
        });
    }

    /**
     * Activity lifecycle callbacks that do nothing; override the ones needed.
     */
    public static class LifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
