package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for PLDroidPlayer's AVOptions (the player library is served by no registry): the
 * options a player is opened with.
 */
public class AVOptions {
    /**
     * Values are only kept; this stub has no getters.
     */
    private final Map<String, Object> options = new HashMap<>();

    public void setString(String key, String value) {
        options.put(key, value);
    }

    public void setInteger(String key, int value) {
        options.put(key, value);
    }
}
