package com.ixdario.common.base;

/**
 * The preference store of AppConfig under another name.
 */
public class ConfigStore extends AppConfig {

    private ConfigStore(AppConfig config) {
        super(config.getPreferences());
    }

    public static ConfigStore getInstance(String name) {
        return new ConfigStore(AppConfig.getConfig(name));
    }
}
