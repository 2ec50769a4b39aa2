/*
 * Builds a warning dialog from a layout, with a title, a message, an OK button and an optional
 * cancel button. It reuses the dialog returned by createDialog when there is one. Both buttons
 * dismiss the dialog before calling their listener, and the OK button takes focus when the dialog
 * is shown.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixdario.common.dialog.DialogBuilder;
import com.ixdario.common.dialog.ManagedDialog;
import com.ixdario.meeting.R;

public class WarningDialog extends ManagedDialog {

    public WarningDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder extends DialogBuilder<WarningDialog, Builder> {

        private boolean showCancel = false;
        /**
         * An empty okText or cancelText keeps the button text from the layout; with showCancel
         * false the cancel button is hidden entirely.
         */
        private String title, message, okText = "", cancelText = "";

        private View.OnClickListener cancelListener = null, okListener = null;

        public Builder(Context context) {
            super(context);
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        @Override
        public ManagedDialog build() {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_warning, null);

            WarningDialog dialog = createDialog(WarningDialog.class);
            // When createDialog gives null, a new dialog with the PopupDialog style is made
            // directly.
            if (dialog == null) dialog = new WarningDialog(context, R.style.PopupDialog);

            TextView titleView = layout.findViewById(R.id.tv_title);
            TextView messageView = layout.findViewById(R.id.tv_message);
            Button okBtn = layout.findViewById(R.id.btn_ok);
            Button cancelBtn = layout.findViewById(R.id.btn_cancel);

            titleView.setText(title);
            messageView.setText(message);
            // Cancel text is only applied when the button is visible.
            cancelBtn.setVisibility(showCancel ? View.VISIBLE : View.GONE);

            if (showCancel && !TextUtils.isEmpty(cancelText))
                cancelBtn.setText(cancelText);
            if (!TextUtils.isEmpty(okText))
                okBtn.setText(okText);

            // The click lambdas need an effectively final reference, and dialog may be reassigned
            // above.
            WarningDialog finalDialog = dialog;

            okBtn.setOnClickListener((v) -> onOkClicked(finalDialog, v));
            cancelBtn.setOnClickListener((v) -> onCancelClicked(finalDialog, v));

            dialog.setContentView(layout);
            // Focusing OK on show makes it the default target for key navigation.
            dialog.setOnShowListener((dialogInterface) -> focusButton(okBtn, dialogInterface));

            return dialog;
        }

        private void onOkClicked(WarningDialog dialog, View view) {
            // The dialog is gone before the listener runs, so a listener that opens another dialog
            // does so after this one is dismissed.
            dialog.dismiss();
            if (okListener != null) okListener.onClick(view);
        }

        private void onCancelClicked(WarningDialog dialog, View view) {
            dialog.dismiss();
            if (cancelListener != null) cancelListener.onClick(view);
        }

        private static void focusButton(Button okBtn, DialogInterface dialogInterface) {
            okBtn.requestFocus();
        }

    }
}
