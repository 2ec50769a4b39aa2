/*
 * Provides one shared Settings object, reached through getInstance.
 */
package com.ixdario.meeting.settings;

/**
 * Single shared instance, created eagerly; the private constructor keeps it the only one.
 */
public class Settings {

    private static final Settings instance = new Settings();

    private Settings() {
    }

    public static Settings getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
    }
}
