/*
 * Dialog that DialogManager tracks by tag and creates through a DialogBuilder. The constructor
 * registers dispatchDismiss as the framework's dismiss listener, and setOnDismissListener is
 * overridden to store a caller's listener instead. As a result, each dismissal runs that listener
 * first and then tells the attached DialogRemover to drop the tag. When notFocusable is set, show
 * adds the window without focus, applies immersive mode to its decor view, and then clears the
 * flag.
 */
package com.ixdario.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.ixdario.common.utils.Device;

/**
 * a dialog which will be managed by DialogManager
 * use DialogBuilder to create the dialog
 */
public class ManagedDialog extends Dialog {
    /**
     * Stays "" until attach is called; an unattached dialog has no callback, so dispatchDismiss
     * removes nothing.
     */
    private String tag = "";
    private boolean notFocusable = false;
    private DialogRemover callback;
    private OnDismissListener dismissListener;

    public ManagedDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        installDismissListener();
    }


    private void installDismissListener() {
        // The superclass setter is used because this class overrides setOnDismissListener to store
        // the listener only.
        super.setOnDismissListener(this::dispatchDismiss);
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setNotFocusable(boolean notFocusable) {
        this.notFocusable = notFocusable;
    }

    @Override
    public void show() {
        Window window = this.getWindow();
        if (notFocusable && window != null) {
            // The flag is set before super.show so the window is added without taking focus.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        super.show();

        if (notFocusable && window != null) {
            Device.setImmersiveMode(window.getDecorView());
            // The flag is cleared after immersive mode is applied, so the dialog can then receive
            // focus and input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void dispatchDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        if (callback != null) {
            callback.removeDialog(tag);
        }
    }

    /**
     * Package-private, so only classes in this package, such as DialogManager, can attach a tag
     * and remover.
     */
    void attach(String tag, DialogRemover callback) {
        this.tag = tag;
        this.callback = callback;
    }
}
