/*
 * Binds NameSettingFragment's name input, icon and two buttons from its inflated layout. It
 * attaches debounced click listeners to the icon and both buttons, and all of them call the same
 * onClick, which tells them apart by view id. Each required lookup throws if the id is missing or
 * the view has the wrong type, so a layout mismatch fails at bind time rather than on first use.
 * unbind clears the four fields and the three listeners, and it throws if called a second time.
 */
package com.ixdario.meeting.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;

public class NameSettingFragment_ViewBinding implements Unbinder {
    private NameSettingFragment target;

    private View userIconView;
    private View btnPreviousView;
    private View btnDoneView;

    @UiThread
    public NameSettingFragment_ViewBinding(final NameSettingFragment target, View source) {
        this.target = target;

        View view;
        target.inputName = Utils.findRequiredViewAsType(source, R.id.et_name_input, "field 'inputName'", EditText.class);
        // The icon is both a field and a click source, so its raw view is kept for removing the
        // listener in unbind.
        view = Utils.findRequiredView(source, R.id.iv_my_icon, "field 'userIcon' and method 'onClick'");
        target.userIcon = Utils.castView(view, R.id.iv_my_icon, "field 'userIcon'", ImageView.class);
        userIconView = view;
        // Debouncing drops rapid repeat taps, so a double tap on done does not run saveName twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_previous, "field 'btnPrevious' and method 'onClick'");
        target.btnPrevious = Utils.castView(view, R.id.btn_previous, "field 'btnPrevious'", Button.class);
        btnPreviousView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_set_done, "field 'btnDone' and method 'onClick'");
        target.btnDone = Utils.castView(view, R.id.btn_set_done, "field 'btnDone'", Button.class);
        btnDoneView = view;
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
        NameSettingFragment target = this.target;
        // target is cleared just below, so this check is what makes a second unbind fail.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputName = null;
        target.userIcon = null;
        target.btnPrevious = null;
        target.btnDone = null;

        // Listeners are detached before the references are dropped, so the views stop calling into
        // the fragment.
        userIconView.setOnClickListener(null);
        userIconView = null;
        btnPreviousView.setOnClickListener(null);
        btnPreviousView = null;
        btnDoneView.setOnClickListener(null);
        btnDoneView = null;
    }
}
