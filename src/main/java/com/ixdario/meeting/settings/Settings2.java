package com.ixdario.meeting.settings;

/**
 * Single shared instance, created eagerly; the private constructor keeps it the only one.
 */
public class Settings2 {

    private static final Settings2 instance = new Settings2();

    private Settings2() {
    }

    public static Settings2 getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
    }
}
