/*
 * Connects InputTextActivity's fields to views and routes clicks in ButterKnife style. The
 * constructor finds the required views in the source view, assigns mInputLayout and mIvClear, and
 * sends clear-icon clicks through a DebouncingOnClickListener to the activity's onClick. unbind
 * clears those fields and removes the click listener, and a second unbind throws
 * IllegalStateException.
 */
package com.ixdario.common.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.meeting.R;

public class InputTextActivity_ViewBinding implements Unbinder {
  private InputTextActivity activity;

  private View clearView;

  @UiThread
  public InputTextActivity_ViewBinding(InputTextActivity target, View source) {
    this.activity = target;

    target.mInputLayout = Utils.findRequiredViewAsType(source, R.id.text_input_layout, "field 'mInputLayout'", TextInputLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_clear_input, "field 'mIvClear' and method 'onClick'");
    target.mIvClear = Utils.castView(view, R.id.iv_clear_input, "field 'mIvClear'", ImageView.class);
    // Kept so unbind can remove the listener from the same view.
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputTextActivity target = activity;
    // The target is set to null just below, so this check turns a repeated unbind into an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    activity = null;

    target.mInputLayout = null;
    target.mIvClear = null;

    clearView.setOnClickListener(null);
    clearView = null;
  }
}
