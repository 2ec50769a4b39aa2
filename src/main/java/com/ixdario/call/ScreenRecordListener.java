package com.ixdario.call;

/**
 * Told when screen recording starts and stops, from the floating window or the share call.
 */
public interface ScreenRecordListener {
    void onRecordStart();

    void onRecordStop();
}
