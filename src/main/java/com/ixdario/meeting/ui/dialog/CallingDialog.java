/*
 * Builds a call-style dialog with an operator text, an optional icon and up to two buttons.
 * Callers fill in the builder's settings and then call create(). create() inflates a fresh layout,
 * reuses a dialog from getDialog or makes a new one, and binds the settings to the views. Each
 * visible button dismisses the dialog before running the caller's listener. The right button gets
 * focus when the dialog is shown.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixdario.common.dialog.BaseDialog;
import com.ixdario.common.dialog.BaseDialogBuilder;
import com.ixdario.meeting.R;
import com.ixdario.utils.Log;

public class CallingDialog extends BaseDialog {

    public CallingDialog(@NonNull Context context) {
        super(context);
    }

    public CallingDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    /**
     * The settings are read only inside create(), so changes made after create() do not reach a
     * dialog that has already been built. The public fields are assigned directly; the icon goes
     * through setIcon.
     */
    public static final class CallingDialogBuilder
            extends BaseDialogBuilder<CallingDialog, CallingDialogBuilder> {
        public String operatorText = "";
        private Drawable iconDrawable = null;
        public boolean showLeftButton = false;
        public String leftButtonText = "";
        public View.OnClickListener leftClickListener = null;
        public boolean showRightButton = false;
        public String rightButtonText = "";
        public View.OnClickListener rightClickListener = null;

        public CallingDialogBuilder(Context context) {
            super(context);
        }

        /**
         * The drawable is resolved right away against the builder's context. If the resource is
         * missing, the exception is logged and iconDrawable keeps its previous value, so create()
         * leaves the layout's own image in place.
         */
        public final CallingDialogBuilder setIcon(@DrawableRes int drawableId) {
            try {
                iconDrawable = ContextCompat.getDrawable(context, drawableId);
            } catch (Resources.NotFoundException exp) {
                Log.logException(exp);
            }
            return this;
        }

        @Override
        public final BaseDialog create() {

            // The layout is inflated with no parent and attached later through setContentView, so
            // each create() call gets new views even when the dialog is reused.
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_calling_out, null);

            CallingDialog dialog = getDialog(CallingDialog.class);
            // 未在缓存容器中获取到Dialog，重新创建一个
            if (dialog == null) {
                dialog = new CallingDialog(context, R.style.PopupDialog);
            }

            ImageView userIv = contentView.findViewById(R.id.iv_user_icon);
            TextView operateTv = contentView.findViewById(R.id.tv_operator);
            Button leftButton = contentView.findViewById(R.id.btn_left);
            Button rightButton = contentView.findViewById(R.id.btn_right);
            // 设置操作文字
            operateTv.setText(operatorText);
            // 设置图标
            if (iconDrawable != null) {
                userIv.setImageDrawable(iconDrawable);
            }
            // 设置按钮1
            if (showLeftButton) {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(leftButtonText);
                // Final copies let the lambda capture the builder and this particular dialog, so
                // the click is handled by onLeftClicked on that pair.
                final CallingDialogBuilder b = this;
                final CallingDialog d = dialog;
                leftButton.setOnClickListener(view -> b.onLeftClicked(d, view));
            } else {
                leftButton.setVisibility(View.GONE);
            }

            // 设置按钮2
            if (showRightButton) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(rightButtonText);
                final CallingDialogBuilder b = this;
                final CallingDialog d = dialog;
                rightButton.setOnClickListener(view -> b.onRightClicked(d, view));
            } else {
                rightButton.setVisibility(View.GONE);
            }

            dialog.setContentView(contentView);
            // The show listener runs on every show of this dialog, each time moving focus to the
            // right button.
            dialog.setOnShowListener(dialogInterface -> requestFocusOnShow(rightButton, dialogInterface));

            return dialog;
        }

        /**
         * Dismisses first, then calls the caller's listener with the clicked view. A null listener
         * only closes the dialog; onRightClicked follows the same order.
         */
        private void onLeftClicked(CallingDialog dialog, View v) {
            dialog.dismiss();
            if (leftClickListener != null) {
                leftClickListener.onClick(v);
            }
        }

        private void onRightClicked(CallingDialog dialog, View v) {
            dialog.dismiss();
            if (rightClickListener != null) {
                rightClickListener.onClick(v);
            }
        }

        private static void requestFocusOnShow(Button mBtnRight, DialogInterface dialog) {
            mBtnRight.requestFocus();
        }
    }
}
