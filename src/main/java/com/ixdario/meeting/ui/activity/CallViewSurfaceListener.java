/*
 * Defers attaching a call's video until its view's surface exists. The call index, channel, view
 * index and size are captured at construction, and onSurfaceCreated hands them to
 * VideoActivity.attachCallVideo.
 */
package com.ixdario.meeting.ui.activity;

import com.ixdario.meeting.display.SurfaceCreatedListener;

public final class CallViewSurfaceListener implements SurfaceCreatedListener {
    private final VideoActivity activity;
    private final int callIndex;
    private final int channel;
    private final int viewIndex;
    private final int width;
    private final int height;

    public CallViewSurfaceListener(VideoActivity activity, int callIndex, int channel, int viewIndex, int width, int height) {
        this.activity = activity;
        this.callIndex = callIndex;
        this.channel = channel;
        this.viewIndex = viewIndex;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onSurfaceCreated() {
        // Each surface creation reported to this listener triggers one attach with the same stored
        // values.
        VideoActivity.attachCallVideo(this.activity, this.callIndex, this.channel, this.viewIndex, this.width, this.height);
    }
}
