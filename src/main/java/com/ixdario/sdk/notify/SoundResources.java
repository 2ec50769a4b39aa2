/*
 * Supplies the raw resource ID for each sound slot; NotificationSounds treats -1 as meaning that
 * slot has no sound.
 */
package com.ixdario.sdk.notify;

import androidx.annotation.RawRes;

public interface SoundResources {
    @RawRes
    int incomingRingRes();

    @RawRes
    int chatRingRes();

    @RawRes
    int defaultRingRes();

    @RawRes
    int systemRingRes();

    @RawRes
    int connectRes();

    @RawRes
    int disconnectRes();
}
