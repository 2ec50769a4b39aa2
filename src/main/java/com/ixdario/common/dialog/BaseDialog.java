package com.ixdario.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A DialogFragment that can be shown at any time: after the activity saved its state the show is
 * committed allowing state loss, and nothing happens once the manager is destroyed.
 */
public abstract class BaseDialog extends DialogFragment {

    public void showSafely(FragmentManager manager, String tag) {
        if (manager.isDestroyed()) {
            return;
        }
        if (manager.isStateSaved()) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        } else {
            show(manager, tag);
        }
    }
}
