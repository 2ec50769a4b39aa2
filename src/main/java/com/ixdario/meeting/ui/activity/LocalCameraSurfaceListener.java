/*
 * Holds a camera's settings until a display surface exists. When onSurfaceCreated fires, it passes
 * the stored activity, camera ID, width, height, bitrate and orientation to the static
 * VideoActivity.openLocalCamera, so that call waits for the surface callback.
 */
package com.ixdario.meeting.ui.activity;

import com.ixdario.meeting.display.SurfaceCreatedListener;

public final class LocalCameraSurfaceListener implements SurfaceCreatedListener {
    private final VideoActivity activity;
    private final int cameraId;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int orientation;

    public LocalCameraSurfaceListener(VideoActivity activity, int cameraId, int width, int height, int bitrate, int orientation) {
        this.activity = activity;
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.orientation = orientation;
    }

    @Override
    public void onSurfaceCreated() {
        VideoActivity.openLocalCamera(this.activity, this.cameraId, this.width, this.height, this.bitrate, this.orientation);
    }
}
