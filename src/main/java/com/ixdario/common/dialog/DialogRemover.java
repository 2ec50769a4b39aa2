package com.ixdario.common.dialog;

// only for DialogManager
interface DialogRemover {
    /**
     * Called with a dismissed dialog's tag so the implementer can drop its entry.
     */
    void removeDialog(String tag);
}
