/*
 * Base for fluent dialog builders whose B type parameter lets chained setters return the subclass.
 * Setters store focus and cancel options, and a subclass's build() calls createDialog with its
 * concrete ManagedDialog class. createDialog creates the dialog by reflection through a public
 * (Context, int) constructor using the PopupDialog style, then applies the cancel rules, the
 * not-focusable flag and, for window type 1, an overlay window type. If reflection fails it
 * returns null, so callers must handle that case; LoadingDialogBuilder falls back to calling the
 * constructor directly.
 */
package com.ixdario.common.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.ixdario.meeting.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * @see ManagedDialog
 */
public abstract class DialogBuilder<T extends ManagedDialog, B extends DialogBuilder> {
    protected Context context;
    // 0: activity window, 1: system window
    private int windowType = 0;
    private boolean notFocusable = false;
    private boolean cancelable = false;
    private boolean cancelOnTouchOutside = false;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public DialogBuilder(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
        this.context = context;
        this.cancelable = cancelable;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }


    /**
     * Flag indicating whether the window should not focusable
     *
     * @param bool default false
     */
    public B setNotFocusable(boolean bool) {
        notFocusable = bool;
        //noinspection unchecked
        return (B) this;
    }

    /**
     * Sets whether this dialog is cancelable with the
     * {@link android.view.KeyEvent#KEYCODE_BACK BACK} key.
     */
    public B setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        //noinspection unchecked
        return (B) this;
    }

    public B setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        //noinspection unchecked
        return (B) this;
    }

    protected T createDialog(Class<T> dialogClz) {
        T dialog = null;
        Constructor<T> c;
        try {
            // getConstructor finds only public constructors; any reflection failure is printed and
            // swallowed, leaving dialog null.
            c = dialogClz.getConstructor(Context.class, int.class);
            c.setAccessible(true);
            dialog = c.newInstance(context, R.style.PopupDialog);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        if (dialog == null) {
            return null;
        }

        dialog.setCancelable(cancelable);
        // Cancelable dialogs also close on an outside touch whatever cancelOnTouchOutside says:
        // with cancelable true and cancelOnTouchOutside false, a touch outside still cancels.
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        }

        // The flag is only stored here; ManagedDialog.show applies it to the window.
        dialog.setNotFocusable(notFocusable);

        Window window = dialog.getWindow();
        if (windowType == 1 && window != null) {
            // only can show with this permission: android.permission.SYSTEM_ALERT_WINDOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        return dialog;
    }

    /**
     * DialogManager.createAndShow calls this and then attaches and shows the result.
     */
    public abstract ManagedDialog build();
}
