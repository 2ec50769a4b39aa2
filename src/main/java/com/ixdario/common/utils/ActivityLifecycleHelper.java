/*
 * Tracks activity lifecycles to report when the app as a whole enters foreground or background and
 * when its last activity is destroyed. It also mirrors created activities into
 * AppActivityManager's stack. registerLifecycle installs the callbacks, which update the static
 * flag read through getForegroundFlag.
 */
package com.ixdario.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixdario.common.base.ActivityLifecycleAdapter;
import com.ixdario.common.base.AppActivityManager;

public class ActivityLifecycleHelper {

    /* 0表示应用位于前台, 1表示应用位于后台 */
    private static int foregroundFlag;

    /**
     * Returns 0 until some activity has stopped, since the field starts at 0.
     */
    public static int getForegroundFlag() {
        return foregroundFlag;
    }

    public static Activity getCurrentActivity() {
        return AppActivityManager.getInstance().getTopActivity();
    }

    /**
     * Pops until the manager reports no activities left.
     */
    public static void finishAllActivities() {
        while (AppActivityManager.getInstance().hasActivities()) {
            AppActivityManager.getInstance().popActivity();
        }
    }

    /**
     * Counters live in this adapter, so registering twice gives two independent counts that both
     * write the shared flag.
     */
    public static void registerLifecycle(Application app, LifecycleListener listener) {
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            private int startedCount = 0;
            private int createdCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ++createdCount;
                AppActivityManager.getInstance().pushActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only a start while the count is 0 signals foreground; starting A and then B
                // gives a single onForeground.
                if (startedCount == 0) {
                    foregroundFlag = 0;
                    listener.onForeground();
                }
                ++startedCount;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                --startedCount;
                // When the count drops to 0 the flag becomes 1. A switch between activities starts
                // the new one before stopping the old one, so no background event fires.
                if (startedCount == 0) {
                    foregroundFlag = 1;
                    listener.onBackground();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                --createdCount;
                AppActivityManager.getInstance().removeActivity(activity);
                if (createdCount == 0) {
                    listener.onAllActivitiesDestroyed();
                }
            }
        });
    }

    public interface LifecycleListener {

        void onForeground();

        void onBackground();

        void onAllActivitiesDestroyed();
    }
}
