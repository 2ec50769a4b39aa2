/*
 * Describes the screen to capture. attach settles the display, caching its rotation, and from then
 * on it reports rotation changes to a RotationListener on the main thread. The inner Screen reads
 * the outer display and maxSize on every call to give an even-sized picture no longer than maxSize
 * on its long side. Call attach before relying on the display or on rotation events.
 */
package com.ixdario.input;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The screen that screen sharing and the remote controller work on: its size, scaled so that the
 * longer side is at most maxSize, and its rotation changes.
 */
public class CaptureConfig {
    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private final int maxSize;
    private final Screen screen = new Screen();
    private Display display;
    private Context context;
    private RotationListener rotationListener;
    private int rotation;

    /**
     * @param display the screen to capture; null for the default display once attach() is called
     * @param maxSize the longest side of the captured picture, 0 for the full size
     */
    public CaptureConfig(Display display, int maxSize) {
        this.display = display;
        this.maxSize = maxSize;
    }

    /**
     * Gives the context the display is reached through, and follows its rotation from then on.
     */
    public void attach(Context context) {
        // Keeps the application context so that a passed activity is not held for as long as this
        // object lives.
        this.context = context.getApplicationContext();
        DisplayManager displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        if (display == null) {
            // A display given to the constructor is kept; only a null one is replaced by the
            // default display.
            display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        }
        // Cached so that display changes other than rotation can be told apart and ignored.
        rotation = display.getRotation();
        // Callbacks are delivered through a main-looper handler, so rotationListener always runs
        // on the main thread.
        displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Only the captured display, and only a real change of rotation, updates the cache
                // and notifies the listener.
                if (displayId == display.getDisplayId() && display.getRotation() != rotation) {
                    rotation = display.getRotation();
                    if (rotationListener != null) {
                        rotationListener.onRotationChanged(rotation);
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public Context getContext() {
        return context;
    }

    public void setRotationListener(RotationListener listener) {
        this.rotationListener = listener;
    }

    public Screen getScreen() {
        return screen;
    }

    public class Screen {
        /**
         * Even sizes, as video encoders need them.
         */
        public DisplayInfo getDisplayInfo() {
            DisplayMetrics metrics = new DisplayMetrics();
            if (display != null) {
                display.getRealMetrics(metrics);
            } else {
                // Without a display, the system resources' metrics are used instead of the real
                // screen size.
                metrics = Resources.getSystem().getDisplayMetrics();
            }
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int longer = Math.max(width, height);
            if (maxSize > 0 && longer > maxSize) {
                // Both sides are scaled by the same ratio: 1920x1080 with maxSize 1280 gives
                // 1280x720, and integer division truncates.
                width = width * maxSize / longer;
                height = height * maxSize / longer;
            }
            // Clearing the low bit rounds each side down to even, so 769 becomes 768.
            return new DisplayInfo(width & ~1, height & ~1);
        }

        public int getDensityDpi() {
            // Always taken from the system resources, whichever display is captured.
            return Resources.getSystem().getDisplayMetrics().densityDpi;
        }
    }
}
