/*
 * Parses int, long and float strings and returns the caller's default for null, empty or malformed
 * input, logging the NumberFormatException in the malformed case.
 */
package com.ixdario.utils;

import android.text.TextUtils;

public class NumberUtils {
    /**
     * "42" gives 42, while "4.2", " 42" and "99999999999" (above Integer.MAX_VALUE) all fail to
     * parse and return defaultValue.
     */
    public static int parseIntOrDefault(String intString, int defaultValue) {
        if (TextUtils.isEmpty(intString)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            Log.logException(e);
        }

        return defaultValue;
    }

    public static long parseLongOrDefault(String longString, long defaultValue) {
        if (TextUtils.isEmpty(longString)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(longString);
        } catch (NumberFormatException e) {
            Log.logException(e);
        }
        return defaultValue;
    }

    public static float parseFloatOrDefault(String floatString, float defaultValue) {
        if (TextUtils.isEmpty(floatString)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(floatString);
        } catch (NumberFormatException e) {
            Log.logException(e);
        }

        return defaultValue;
    }
}
