package com.ixdario.common.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of created activities, newest on top; kept on the main thread by the lifecycle
 * callbacks.
 */
public class AppActivityManager {
    private static final AppActivityManager instance = new AppActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppActivityManager getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public boolean hasActivities() {
        return !activities.isEmpty();
    }

    /**
     * Takes the top activity off the stack and finishes it.
     */
    public void popActivity() {
        if (!activities.isEmpty()) {
            activities.remove(activities.size() - 1).finish();
        }
    }
}
