package com.pili.pldroid.player;

/**
 * Stand-in for PLDroidPlayer's video size listener.
 */
public interface PLOnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
