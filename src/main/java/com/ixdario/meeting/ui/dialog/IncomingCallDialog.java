/*
 * Builds an incoming call dialog that shows a title, the caller's name and status, an optional
 * avatar, and hang-up and accept buttons. Setters record values and resolve drawables at once.
 * build hands off to createDialog, which inflates the layout, gets a dialog from the base builder
 * or creates one styled PopupDialog, fills the views and wires both buttons. Each button dismisses
 * the dialog before calling its listener, and both buttons are always shown whether or not their
 * setters ran.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.ixdario.common.dialog.DialogBuilder;
import com.ixdario.common.dialog.ManagedDialog;
import com.ixdario.meeting.R;
import com.ixdario.utils.Log;

public class IncomingCallDialog extends ManagedDialog {
    public IncomingCallDialog(Context context, @StyleRes int id) {
        super(context, id);
    }

    public static class Builder extends DialogBuilder<IncomingCallDialog, Builder> {

        private String title = "";
        private String userName = "";
        private String status = "";
        private Drawable avatar = null;
        /**
         * Unlike the other texts these start null; setText(null) shows an empty label when the
         * setter never runs.
         */
        private String hangupText;
        private Drawable hangupIcon = null;
        private View.OnClickListener hangupListener = null;
        private String acceptText;
        private Drawable acceptIcon = null;
        private View.OnClickListener acceptListener = null;

        public Builder(Context context) {
            super(context);
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setUserName(@NonNull String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setStatus(@NonNull String status) {
            this.status = status;
            return this;
        }

        /**
         * Resolved from the builder's context at call time; a missing resource is logged and the
         * previous avatar stays in place.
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
         * Text may be null here; the listener may be null too, which makes the button a plain
         * dismiss.
         */
        public Builder setHangupButton(String text, @DrawableRes int iconId,
                                       View.OnClickListener listener) {
            this.hangupText = text;
            this.hangupListener = listener;
            try {
                this.hangupIcon = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException nfe) {
                Log.logException(nfe);
            }
            return this;
        }

        public Builder setAcceptButton(String text, @DrawableRes int iconId,
                                      View.OnClickListener listener) {
            this.acceptText = text;
            this.acceptListener = listener;
            try {
                this.acceptIcon = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException nfe) {
                Log.logException(nfe);
            }
            return this;
        }

        @Override
        public ManagedDialog build() {
            // Same as createDialog, widened to the ManagedDialog return type that the base builder
            // declares.
            return createDialog();
        }

        public IncomingCallDialog createDialog() {
            View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_incoming_call, null);
            // A null from the base builder means a new dialog is made below with the PopupDialog
            // style.
            IncomingCallDialog dialog = createDialog(IncomingCallDialog.class);

            if (dialog == null) {
                dialog = new IncomingCallDialog(context, R.style.PopupDialog);
            }

            TextView tvTitle = rootView.findViewById(R.id.tv_title);
            ImageView avatarView = rootView.findViewById(R.id.iv_user_icon);
            TextView nameView = rootView.findViewById(R.id.tv_use_name);
            TextView statusView = rootView.findViewById(R.id.tv_status);
            TextView btnHangup = rootView.findViewById(R.id.btn_hangup);
            TextView btnAccept = rootView.findViewById(R.id.btn_accept);

            tvTitle.setText(title);
            nameView.setText(userName);
            statusView.setText(status);
            if (this.avatar != null) {
                avatarView.setImageDrawable(avatar);
            }

            btnHangup.setText(hangupText);
            // Effectively final copy so both lambdas can capture the dialog after the possible
            // reassignment.
            IncomingCallDialog finalDialog = dialog;
            btnHangup.setOnClickListener(v -> onHangupClicked(finalDialog, v));
            if (hangupIcon != null) {
                // The drawable becomes the whole background, replacing the layout's background
                // only when it loaded.
                btnHangup.setBackground(hangupIcon);
            }

            btnAccept.setText(acceptText);
            btnAccept.setOnClickListener(v -> onAcceptClicked(finalDialog, v));
            if (acceptIcon != null) {
                btnAccept.setBackground(acceptIcon);
            }

            // Content is set last, after every view is filled and wired.
            dialog.setContentView(rootView);
            return dialog;
        }

        /**
         * dismiss is called before the listener runs, so the dialog is dismissed even if the
         * listener throws.
         */
        private void onHangupClicked(IncomingCallDialog dialog, View v) {
            dialog.dismiss();
            if (hangupListener != null) {
                hangupListener.onClick(v);
            }
        }

        private void onAcceptClicked(IncomingCallDialog  dialog, View v) {
            dialog.dismiss();
            if (acceptListener != null) {
                acceptListener.onClick(v);
            }
        }
    }
}
