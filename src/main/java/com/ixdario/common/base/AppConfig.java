package com.ixdario.common.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdario.meeting.MainApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * A named preference store. A key that isn't there reads as its type's default (false, 0, 0L,
 * ""), never null, as callers unbox what they read. get/put and getValue/putValue are the same.
 */
public class AppConfig {
    private static final Map<String, AppConfig> configs = new HashMap<>();
    private final SharedPreferences preferences;

    AppConfig(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Binds the name to the application's preferences of that name.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void init(Context context, boolean multiProcess, String name) {
        configs.put(name, new AppConfig(context.getApplicationContext().getSharedPreferences(name,
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)));
    }

    /**
     * Null until init(…, name).
     */
    public static synchronized AppConfig get(String name) {
        return configs.get(name);
    }

    /**
     * The store of the running application.
     */
    public static synchronized AppConfig getConfig(String name) {
        init(MainApplication.getInstance(), false, name);
        return configs.get(name);
    }

    public static AppConfig getInstance(String name) {
        return getConfig(name);
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    public <T> T get(String key, Class<T> type) {
        Object value = preferences.getAll().get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        Object empty;
        if (type == Boolean.class) {
            empty = false;
        } else if (type == Integer.class) {
            empty = 0;
        } else if (type == Long.class) {
            empty = 0L;
        } else if (type == Float.class) {
            empty = 0f;
        } else {
            empty = "";
        }
        return type.cast(empty);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public <T> T getValue(String key, Class<T> type) {
        return get(key, type);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }
}
