/*
 * Connects four clickable views of a CameraActivity layout to the activity's single onClick method
 * and later detaches them. The constructor looks up each view by id and gives it a listener that
 * passes the clicked view to target.onClick, so the activity must tell the buttons apart by that
 * view's id. unbind may run only once; it clears the target first, then removes each listener and
 * drops each view reference, so this object no longer reaches the activity or its views.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;

public class CameraActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; a null value is how unbind detects a second
     * call.
     */
    private CameraActivity target;

    private View backButton;
    private View savePictureButton;
    private View switchCameraButton;
    private View stopPreviewButton;

    @UiThread
    public CameraActivity_ViewBinding(CameraActivity target, View view) {
        this.target = target;

        // findRequiredView throws if the layout has no view with this id, and the string names the
        // binding in that error message.
        backButton = Utils.findRequiredView(view, R.id.iv_back, "method 'onClick'");
        // The debouncing listener ignores a rapid repeated tap instead of sending it to onClick
        // again.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        savePictureButton = Utils.findRequiredView(view, R.id.iv_save_picture, "method 'onClick'");
        savePictureButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        switchCameraButton = Utils.findRequiredView(view, R.id.iv_switch_camera, "method 'onClick'");
        switchCameraButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        stopPreviewButton = Utils.findRequiredView(view, R.id.iv_stop_preview, "method 'onClick'");
        stopPreviewButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second unbind throws here instead of silently clearing references that are already
        // null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;

        backButton.setOnClickListener(null);
        backButton = null;
        savePictureButton.setOnClickListener(null);
        savePictureButton = null;
        switchCameraButton.setOnClickListener(null);
        switchCameraButton = null;
        stopPreviewButton.setOnClickListener(null);
        stopPreviewButton = null;
    }
}
