/*
 * Tracks the dialogs and dialog fragments shown in one activity by string tag, in two
 * insertion-ordered maps. Showing something under a tag first takes out the entry already held for
 * that tag and dismisses it if it is still showing, so each tag maps to at most one live dialog.
 * ManagedDialogs are attached with this manager as their DialogRemover, so their own dismissal
 * removes their entry through removeDialog. Fragment entries are removed only when replaced under
 * the same tag or by dismissAll. dismissAll dismisses every tracked fragment that is still added
 * and every dialog that is still showing, then empties both maps.
 */
package com.ixdario.common.dialog;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * manage dialog in Activity.
 * use this class to show dialog is good to handle multi-dialog in one Activity
 */
public class DialogManager implements DialogRemover {
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final Map<String, DialogFragment> fragments = new LinkedHashMap<>();

    public void showFragment(@NonNull AppCompatActivity activity, @NonNull String tag, @NonNull DialogFragment fragment) {
        DialogFragment oldFragment = fragments.remove(tag);
        // dismissAllowingStateLoss avoids the state-loss exception if the activity has already
        // saved its state.
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
        fragments.put(tag, fragment);

        // BaseDialog fragments go through their own showSafely; other fragments are added at once
        // with showNow.
        if (fragment instanceof BaseDialog) {
            ((BaseDialog) fragment).showSafely(activity.getSupportFragmentManager(), tag);
        } else {
            fragment.showNow(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * show dialog created by a extended ManagedDialog
     *
     * @param tag    an identify
     * @param dialog dialog to attach and show
     */
    public void showDialog(@NonNull String tag, @NonNull ManagedDialog dialog) {
        Dialog oldDialog = dialogs.remove(tag);
        if (oldDialog != null && oldDialog.isShowing()) {
            oldDialog.dismiss();
        }

        // attach stores the tag and this manager so the dialog's dismiss handling can call
        // removeDialog(tag).
        dialog.attach(tag, this);
        dialogs.put(tag, dialog);

        dialog.show();
    }

    public ManagedDialog createAndShow(@NonNull String tag, @NonNull DialogBuilder dialogCreator) {
        Log.v("by1571", "showDialog: " + tag);

        Dialog oldDialog = dialogs.remove(tag);
        if (oldDialog != null && oldDialog.isShowing()) {
            oldDialog.dismiss();
        }


        // The builder decides the dialog type; the result is attached and tracked exactly as in
        // showDialog.
        ManagedDialog dialog = dialogCreator.build();
        dialog.attach(tag, this);

        dialogs.put(tag, dialog);
        dialog.show();

        return dialog;
    }

    public void dismissDialog(@NonNull String tag) {
        // An empty tag returns without logging or changing anything.
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        Log.v("by1571", "dismissDialog: " + tag);

        // The entry is removed even when the dialog is no longer showing, which clears stale
        // entries.
        Dialog dialog = dialogs.remove(tag);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissAll() {
        for (DialogFragment fragment : fragments.values()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        }
        fragments.clear();

        for (Dialog dialog : dialogs.values()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    @Override
    public void removeDialog(String tag) {
        // Reached from ManagedDialog.dispatchDismiss; it only drops the map entry and does not
        // dismiss anything.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        dialogs.remove(tag);
    }
}
