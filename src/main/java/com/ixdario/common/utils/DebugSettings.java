/*
 * Reads ENABLE_DEBUG from AppConfig on every call and caches nothing, so a change made through
 * setShowDebug shows at the next check.
 */
package com.ixdario.common.utils;

/**
 * Debug display switches; the statistics follow the settings' debug switch.
 */
public class DebugSettings {
    private static final DebugSettings instance = new DebugSettings();

    public static DebugSettings getInstance() {
        return instance;
    }

    public boolean isShowStatInfo() {
        return AppConfig.getInstance().isEnableDebug();
    }
}
