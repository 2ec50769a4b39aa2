package com.pili.pldroid.player;

/**
 * Stand-in for PLDroidPlayer's error listener: true when handled, false to let the player retry.
 */
public interface PLOnErrorListener {
    int ERROR_CODE_OPEN_FAILED = -2;

    boolean onError(int errorCode);
}
