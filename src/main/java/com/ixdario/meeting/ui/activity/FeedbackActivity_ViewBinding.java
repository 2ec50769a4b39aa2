/*
 * Fills FeedbackActivity's four widget fields from the given view and clears them again on unbind.
 * Each lookup throws if the id is missing or the view has a different type, so the view passed in
 * must already contain the feedback layout. unbind may run only once; it then clears the four
 * fields.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.meeting.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
    private FeedbackActivity target;

    @UiThread
    public FeedbackActivity_ViewBinding(FeedbackActivity target, View view) {
        this.target = target;

        // findRequiredViewAsType checks the view's type as well, and the quoted text names the
        // field in any error.
        target.gridView = Utils.findRequiredViewAsType(view, R.id.grid_view, "field 'gridView'", GridView.class);
        target.feedbackType = Utils.findRequiredViewAsType(view, R.id.rg_feedback_type, "field 'feedbackType'", RadioGroup.class);
        target.inputLayout = Utils.findRequiredViewAsType(view, R.id.text_input_layout, "field 'inputLayout'", TextInputLayout.class);
        target.inputPhone = Utils.findRequiredViewAsType(view, R.id.input_phone, "field 'inputPhone'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A local copy is taken so the fields can be cleared after the stored target has been
        // reset.
        FeedbackActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.gridView = null;
        target.feedbackType = null;
        target.inputLayout = null;
        target.inputPhone = null;
    }
}
