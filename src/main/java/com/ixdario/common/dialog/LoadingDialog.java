/*
 * Shows a progress indicator with an optional message, built through the nested
 * LoadingDialogBuilder. create inflates the loading layout, gets a LoadingDialog from
 * DialogBuilder.createDialog, and constructs one directly with the PopupDialog style if reflection
 * returned null. It then fills in or hides the message view and applies a custom indeterminate
 * drawable when one is set. Finally it stores the message view on the dialog and sets the layout
 * as the dialog's content. build() simply delegates to create, so DialogManager.createAndShow can
 * use this builder like any other.
 */
package com.ixdario.common.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdario.meeting.R;

/**
 * Use LoadingDialogBuilder
 */
public class LoadingDialog extends ManagedDialog {
    private TextView messageView;

    /**
     * This public (Context, int) constructor is the one createDialog looks up by reflection.
     */
    public LoadingDialog(Context context, int themeId) {
        super(context, themeId);
    }

    public static class LoadingDialogBuilder extends DialogBuilder<LoadingDialog, LoadingDialogBuilder> {
        /**
         * The message is shown by default; when no message was set, setText receives null and the
         * text view stays empty.
         */
        private boolean showMessage = true;
        private String message;
        private Drawable indeterminateDrawable = null;

        @Override
        public ManagedDialog build() {
            return this.create();
        }

        public LoadingDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        public LoadingDialogBuilder(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
            super(context, cancelable, cancelOnTouchOutside);
        }

        public LoadingDialogBuilder setShowMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return this;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialog create() {
            @SuppressLint("InflateParams")
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);

            LoadingDialog dialog = createDialog(LoadingDialog.class);
            if (dialog == null) {
                // Fallback for a failed reflective construction; the cancel and focus options from
                // createDialog are not applied to this instance.
                dialog = new LoadingDialog(context, R.style.PopupDialog);
            }

            TextView messageTv = layout.findViewById(R.id.tv_message);
            if (showMessage) {
                messageTv.setText(message);
            } else {
                messageTv.setVisibility(View.GONE);
            }

            if (indeterminateDrawable != null) {
                // A custom drawable replaces the progress bar's indeterminate animation; without
                // one the layout's default is kept.
                ProgressBar progressBar = layout.findViewById(R.id.pb_loading);
                progressBar.setIndeterminateDrawable(indeterminateDrawable);
            }

            // The outer class's private field is reachable because the builder is nested inside
            // it.
            dialog.messageView = messageTv;

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
