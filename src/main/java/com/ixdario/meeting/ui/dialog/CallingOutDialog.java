/*
 * Builds a call-out dialog that shows an operator name, an optional avatar and up to two buttons.
 * The Builder setters only record values. build inflates the layout, reuses the dialog from the
 * base builder's createDialog or makes a PopupDialog-styled one, fills the views and wires each
 * button that is shown. A shown button dismisses the dialog before calling its listener, and on
 * show the right button is asked to take focus.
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

import com.ixdario.common.dialog.DialogBuilder;
import com.ixdario.common.dialog.ManagedDialog;
import com.ixdario.meeting.R;
import com.ixdario.utils.Log;

public class CallingOutDialog extends ManagedDialog {
    public CallingOutDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder extends DialogBuilder<CallingOutDialog, Builder> {

        /**
         * The defaults leave the name empty and both buttons hidden until their setters run.
         */
        private String operatorName = "";
        private Drawable avatar = null;
        private boolean showLeft = false;
        private String leftText = "";
        private View.OnClickListener leftListener = null;
        private boolean showRight = false;
        private String rightText = "";
        private View.OnClickListener rightListener = null;

        public Builder(Context context) {
            super(context);
        }

        public Builder setOperatorName(@NonNull String operatorName) {
            this.operatorName = operatorName;
            return this;
        }

        /**
         * A missing resource is logged and the earlier avatar, null by default, is kept, so build
         * leaves the layout's own image.
         */
        public Builder setAvatar(@DrawableRes int resId) {
            try {
                this.avatar = ContextCompat.getDrawable(context, resId);
            } catch (Resources.NotFoundException nfe) {
                Log.logException(nfe);
            }
            return this;
        }

        /**
         * Calling this makes the left button visible; with a null listener the button still shows
         * and only dismisses.
         */
        public Builder setLeftButton(String text, View.OnClickListener listener) {
            this.showLeft = true;
            this.leftText = text;
            this.leftListener = listener;
            return this;
        }

        public Builder setRightButton(String text, View.OnClickListener listener) {
            this.showRight = true;
            this.rightText = text;
            this.rightListener = listener;
            return this;
        }

        @Override
        public ManagedDialog build() {
            View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_calling_out, null);
            CallingOutDialog dialog = createDialog(CallingOutDialog.class);

            // Fallback for when the base builder yields no dialog.
            if (dialog == null) {
                dialog = new CallingOutDialog(context, R.style.PopupDialog);
            }

            ImageView avatarView = rootView.findViewById(R.id.iv_user_icon);
            TextView operatorView = rootView.findViewById(R.id.tv_operator);
            Button btnLeft = rootView.findViewById(R.id.btn_left);
            Button btnRight = rootView.findViewById(R.id.btn_right);
            operatorView.setText(operatorName);
            if (this.avatar != null) {
                avatarView.setImageDrawable(this.avatar);
            }

            // 左侧按钮
            if (showLeft) {
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(leftText);
                // Copied to an effectively final local because dialog may be reassigned above and
                // the lambda needs a fixed reference.
                CallingOutDialog finalDialog = dialog;
                btnLeft.setOnClickListener(v -> onLeftClicked(finalDialog, v));
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
                btnLeft.setVisibility(View.GONE);
            }

            // 右侧按钮
            if (showRight) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(rightText);
                CallingOutDialog finalDialog = dialog;
                btnRight.setOnClickListener(v -> onRightClicked(finalDialog, v));
            } else {
                btnRight.setVisibility(View.GONE);
            }

            dialog.setContentView(rootView);
            // Focus is requested on show, after the content is attached; a right button left GONE
            // will not take focus.
            dialog.setOnShowListener((d) -> focusButton(btnRight, d));
            return dialog;
        }

        /**
         * Dismisses first, then runs the caller's listener with the clicked view, so the listener
         * sees a dialog already dismissed.
         */
        private void onLeftClicked(CallingOutDialog dialog, View view) {
            dialog.dismiss();
            if (leftListener != null) {
                leftListener.onClick(view);
            }
        }

        private void onRightClicked(CallingOutDialog dialog, View view) {
            dialog.dismiss();
            if (rightListener != null) {
                rightListener.onClick(view);
            }
        }

        /**
         * The DialogInterface argument is unused; it is there only to match the show listener's
         * signature.
         */
        private static void focusButton(Button button, DialogInterface d) {
           button.requestFocus();
        }
    }
}
