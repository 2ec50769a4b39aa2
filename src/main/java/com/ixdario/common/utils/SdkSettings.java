/*
 * Hands the SDK its values by reading AppConfig's shared Properties on every call, with a default
 * per key and no cache. Before AppConfig.init every getter returns its default, except the video
 * resolution, which is still 0x0.
 */
package com.ixdario.common.utils;

import android.util.Size;

import com.ixdario.utils.NumberUtils;

/**
 * The audio and video settings the launcher hands to the SDK, kept in settings.properties.
 */
public class SdkSettings {
    private static final SdkSettings instance = new SdkSettings();

    public static SdkSettings getInstance() {
        return instance;
    }

    private static int getInt(String key, int defaultValue) {
        // An absent key gives defaultValue.
        return NumberUtils.parseIntOrDefault(AppConfig.getInstance().properties.getProperty(key), defaultValue);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        // The default is passed as a string only for an absent key; a present value other than
        // exactly "true", such as "yes", reads as false.
        return "true".equals(AppConfig.getInstance().properties.getProperty(key, String.valueOf(defaultValue)));
    }

    /** Level 0 (off) to 3. */
    public int getEchoCancellation() {
        return getInt("ECHO_CANCELLATION", 1);
    }

    /** Level 0 (off) to 3. */
    public int getNoiseSuppression() {
        return getInt("NOISE_SUPPRESSION", 1);
    }

    /** Level 0 (off) to 3. */
    public int getAutoGainControl() {
        return getInt("AUTO_GAIN_CONTROL", 1);
    }

    public boolean isUsbNetworkEnabled() {
        return getBoolean("USB_NETWORK", false);
    }

    public boolean isHardwareCodecEnabled() {
        return getBoolean("HARDWARE_CODEC", true);
    }

    public Size getVideoResolution() {
        // The size AppConfig.init derived or setVideoSize last set, not a value read from the
        // properties.
        return AppConfig.getInstance().videoSize;
    }

    public int getVideoBitrate() {
        return getInt("VIDEO_BITRATE", 1152000);
    }

    public int getVideoFrameRate() {
        return getInt("VIDEO_FRAME_RATE", 25);
    }

    public int getJitterBuffer() {
        return AppConfig.getInstance().getJitterBuffer();
    }
}
