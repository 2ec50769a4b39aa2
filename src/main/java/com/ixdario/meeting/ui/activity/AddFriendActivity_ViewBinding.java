/*
 * Binds the add-friend screen's three input fields by looking them up by id under a root view and
 * assigning them to the activity's fields; unbind clears those fields again.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;

public class AddFriendActivity_ViewBinding implements Unbinder {
    private AddFriendActivity target;

    @UiThread
    public AddFriendActivity_ViewBinding(AddFriendActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if a view is missing or has the wrong type, and the quoted
        // text names the field in that error.
        target.mInputToxID = Utils.findRequiredViewAsType(source, R.id.et_input_tox_id, "field 'mInputToxID'", EditText.class);
        target.mInputName = Utils.findRequiredViewAsType(source, R.id.et_input_name, "field 'mInputName'", EditText.class);
        target.mInputRemark = Utils.findRequiredViewAsType(source, R.id.et_input_remark, "field 'mInputRemark'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AddFriendActivity target = this.target;
        // Because target is nulled below, calling unbind a second time always throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mInputToxID = null;
        target.mInputName = null;
        target.mInputRemark = null;
    }
}
