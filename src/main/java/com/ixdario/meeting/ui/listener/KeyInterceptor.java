/*
 * Hook that receives a view's own key verdict and returns a final one for the key press.
 */
package com.ixdario.meeting.ui.listener;

import android.view.KeyEvent;

/**
 * Decides a key's result after the view handled it (handledByView is the view's own result).
 */
public interface KeyInterceptor {
    boolean onKeyDown(boolean handledByView, int keyCode, KeyEvent event);
}
