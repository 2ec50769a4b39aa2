/*
 * A no-argument callback that FixSurfaceView calls after its surface is created.
 */
package com.ixdario.meeting.display;

public interface SurfaceCreatedListener {
    void onSurfaceCreated();
}
