/*
 * KeyboardHelper calls these callbacks with the height in pixels; when the keyboard appears,
 * onKeyboardSizeChanged comes first, then onKeyboardVisibilityChanged.
 */
package com.ixdario.common.utils;

/**
 * Soft keyboard changes of a window: its size (width is the window's) and whether it shows.
 */
public interface KeyboardListener {
    void onKeyboardSizeChanged(int width, int height);

    void onKeyboardVisibilityChanged(boolean shown);
}
