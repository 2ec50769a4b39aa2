/*
 * Binds MyQRCodeFragment's image and button fields from its inflated layout and sends debounced
 * button clicks to onNext; unbind undoes this once.
 */
package com.ixdario.meeting.ui.fragment;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.common.widget.RoundAngleImageView;
import com.ixdario.meeting.R;

public class MyQRCodeFragment_ViewBinding implements Unbinder {
    private MyQRCodeFragment target;

    private View btnNextView;

    @UiThread
    public MyQRCodeFragment_ViewBinding(final MyQRCodeFragment target, View source) {
        this.target = target;

        View view;
        // Required lookups throw if the id is missing or the view has another type, so a layout
        // mismatch fails at bind time.
        target.mIvQRCode = Utils.findRequiredViewAsType(source, R.id.raiv_my_code, "field 'mIvQRCode'", RoundAngleImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_next, "field 'btnNext' and method 'onNext'");
        target.btnNext = Utils.castView(view, R.id.btn_next, "field 'btnNext'", Button.class);
        btnNextView = view;
        // The debouncing listener drops rapid repeat taps, so one gesture does not fire onNext
        // twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNext(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MyQRCodeFragment target = this.target;
        // The first unbind clears target, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIvQRCode = null;
        target.btnNext = null;

        // Removing the listener stops the view from holding the fragment through the anonymous
        // class.
        btnNextView.setOnClickListener(null);
        btnNextView = null;
    }
}
