/*
 * Measures the soft keyboard as the part of the decor view that the visible window frame leaves
 * out. addKeyboardListener hooks a global-layout listener that turns height changes into size and
 * visibility callbacks and saves each nonzero height. A lifecycle callback removes the hook when
 * that activity is destroyed. getKeyboardHeight returns the last saved height, or 260dp in pixels
 * if none was saved.
 */
package com.ixdario.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixdario.common.base.ActivityLifecycleAdapter;
import com.ixdario.utils.CommonUtils;

/**
 * Tells the soft keyboard's height and visibility from the visible frame of an activity's window.
 * The last height seen is kept in the preferences for the next time.
 */
public class KeyboardHelper {
    private static final String PREFS = "keyboard";
    private static final String KEY_HEIGHT = "height";
    private static final int DEFAULT_HEIGHT_DP = 260;

    public static int getKeyboardHeight(Context context) {
        // Before any keyboard has been seen, this returns the 260dp default converted to pixels
        // for this screen.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_HEIGHT, CommonUtils.dipToPx(context, DEFAULT_HEIGHT_DP));
    }

    /**
     * The listener is dropped when the activity is destroyed.
     */
    public static void addKeyboardListener(Activity activity, KeyboardListener listener) {
        View root = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1 so the first layout always counts as a change.
            private int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // More than a quarter of the window hidden counts as a keyboard.
                int hidden = root.getHeight() - visible.bottom;
                // For example, a window 1920 px high with visible.bottom at 1100 gives 820, which
                // is above 480 and so is a keyboard; a 126 px bar gives 0.
                int height = hidden > root.getHeight() / 4 ? hidden : 0;
                if (height == lastHeight) {
                    return;
                }
                // With lastHeight at -1, a first layout without a keyboard reports nothing,
                // because both sides are false.
                boolean changedVisibility = (height > 0) != (lastHeight > 0);
                lastHeight = height;
                if (height > 0) {
                    // apply saves in the background, so the layout pass is not blocked on disk.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HEIGHT, height).apply();
                    // The size callback comes before the visibility callback when the keyboard
                    // appears; when it hides, only the visibility callback fires.
                    listener.onKeyboardSizeChanged(root.getWidth(), height);
                }
                if (changedVisibility) {
                    listener.onKeyboardVisibilityChanged(height > 0);
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    // The callback unregisters itself, so each listener is cleaned up exactly
                    // once, and only for its own activity.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }
}
