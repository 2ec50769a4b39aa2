package com.pili.pldroid.player;

/**
 * Stand-in for PLDroidPlayer's info listener (3 first video frame, 200 connected).
 */
public interface PLOnInfoListener {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_CONNECTED = 200;

    void onInfo(int what, int extra);
}
