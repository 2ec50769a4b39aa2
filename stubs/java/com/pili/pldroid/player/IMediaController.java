package com.pili.pldroid.player;

import android.view.View;

/**
 * Stand-in for PLDroidPlayer's IMediaController: the playback controller a player view drives.
 */
public interface IMediaController {
    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void show(int timeout);

    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    /** What the controller controls. */
    interface MediaPlayerControl {
        void start();

        void pause();

        boolean isPlaying();

        boolean canPause();
    }
}
