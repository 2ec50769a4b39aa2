/*
 * Streams the screen as encoded video. streamScreen reports the screen size, configures an encoder
 * fed from a surface, points a mirroring virtual display at that surface, then parks its calling
 * thread until stop. Encoded frames go straight from the encoder callback to the CopyListener.
 * stop and setBitrate come from other threads and meet streamScreen through this object's monitor,
 * which guards stopped and the encoder reference. The listener must be set before streaming, since
 * the size report and every frame go through it.
 */
package com.ixdario.input;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.view.Surface;

import com.ixdario.media.CodecConfig;
import com.ixdario.media.VideoEncoder;
import com.ixdario.utils.Log;

/**
 * Copies the screen into a video encoder through a mirroring virtual display, without a
 * MediaProjection. That needs a process allowed to mirror the screen (a system build); elsewhere
 * streamScreen returns at once.
 */
public class ScreenCopier {
    /**
     * Receives the screen size once per stream, before any frame, then each encoded frame with its
     * size, timestamp and key-frame flag.
     */
    public interface CopyListener {
        void onSizeChanged(int width, int height);

        void onFrame(byte[] data, int offset, int length, int width, int height, long timestamp, boolean keyFrame);
    }

    private static final String TAG = "ScreenCopier";
    private final int fps;
    private final int iFrameInterval;
    /**
     * Not final: setBitrate changes it, and the next streamScreen configures the encoder with the
     * latest value.
     */
    private int bitrate;
    private CopyListener copyListener;
    /**
     * Set only while streamScreen waits, so setBitrate reaches a running encoder and nothing else.
     */
    private VideoEncoder encoder;
    /**
     * Never cleared: after one stop, a later streamScreen still builds the encoder and display but
     * releases them without starting.
     */
    private boolean stopped;

    public ScreenCopier(int bitrate, int fps, int iFrameInterval) {
        this.bitrate = bitrate;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval;
    }

    public void setCopyListener(CopyListener listener) {
        this.copyListener = listener;
    }

    /**
     * Blocks until stop() is called or the screen can't be mirrored.
     */
    public void streamScreen(CaptureConfig config) {
        Context context = config.getContext();
        // Without a context there is no DisplayManager, so nothing is set up and the listener
        // hears nothing.
        if (context == null) {
            Log.error(TAG, "streamScreen: no display attached");
            return;
        }
        DisplayInfo info = config.getScreen().getDisplayInfo();
        copyListener.onSizeChanged(info.getWidth(), info.getHeight());

        // The encoder's extra rate argument is dropped; everything else is passed to the listener
        // as each frame arrives.
        VideoEncoder videoEncoder = VideoEncoder.create((data, offset, length, width, height, timestamp, keyFrame, rate) ->
                copyListener.onFrame(data, offset, length, width, height, timestamp, keyFrame));
        CodecConfig codecConfig = new CodecConfig();
        codecConfig.width = info.getWidth();
        codecConfig.height = info.getHeight();
        codecConfig.bitrate = bitrate;
        codecConfig.frameRate = fps;
        codecConfig.iFrameInterval = iFrameInterval;
        // Surface input: frames come from the virtual display drawing into the encoder's input
        // surface, not from filled buffers.
        codecConfig.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        if (videoEncoder.configure(codecConfig) != 0) {
            Log.error(TAG, "streamScreen: configure encoder error");
            return;
        }

        VirtualDisplay display;
        try {
            Surface surface = videoEncoder.createInputSurface();
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // AUTO_MIRROR makes the display show the default screen's content, at the screen's
            // size and density, straight into the encoder surface.
            display = displayManager.createVirtualDisplay(TAG, info.getWidth(), info.getHeight(),
                    config.getScreen().getDensityDpi(), surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
        } catch (RuntimeException e) {
            Log.error(TAG, "streamScreen: can't mirror the screen, %s", e.getMessage());
            // The configured encoder is stopped before returning, so it is not left behind when
            // mirroring fails.
            videoEncoder.stop();
            return;
        }

        synchronized (this) {
            encoder = videoEncoder;
            // stop() may already have run; then the encoder is never started and the wait loop is
            // skipped.
            if (!stopped) {
                encoder.start();
            }
            while (!stopped) {
                try {
                    // wait releases the monitor so stop and setBitrate can take it; the loop
                    // re-checks stopped after every wakeup.
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt ends streaming just as stop would, but without setting stopped.
                    break;
                }
            }
            // Cleared under the lock before teardown, so a setBitrate racing with the end cannot
            // reach an encoder being stopped.
            encoder = null;
        }
        // The display is released before the encoder stops, so it no longer draws into the
        // encoder's surface.
        display.release();
        videoEncoder.stop();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public synchronized void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        if (encoder != null) {
            encoder.setBitrate(bitrate);
        }
    }
}
