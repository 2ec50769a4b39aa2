/*
 * Builds a friend request dialog with a title, a user name, a status line, an optional avatar,
 * reject and agree buttons and a close icon. build delegates to the public createDialog. It
 * inflates the layout, takes a dialog from the base builder's createDialog(Class) or makes a
 * PopupDialog-styled one, fills the views and wires the clicks. Reject and agree dismiss the
 * dialog and then call their listeners; the close icon only dismisses and calls neither listener.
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

public class FriendRequestDialog extends ManagedDialog {
    public FriendRequestDialog(Context context, @StyleRes int id) {
        super(context, id);
    }

    public static class Builder extends DialogBuilder<FriendRequestDialog, Builder> {

        /**
         * Text fields default to empty strings, so unset texts show blank.
         */
        private String title = "";
        private String userName = "";
        private String status = "";
        private Drawable avatar = null;
        private String rejectText = "";
        private Drawable rejectIcon = null;
        private View.OnClickListener rejectListener = null;
        private String agreeText = "";
        private Drawable agreeIcon = null;
        private View.OnClickListener agreeListener = null;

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
         * A missing drawable is logged and ignored, leaving the avatar null so the layout's own
         * image stays.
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
         * Text and listener are stored before the drawable lookup, so they still take effect when
         * the icon fails to load.
         */
        public Builder setRejectButton(@NonNull String text, @DrawableRes int iconId,
                                       View.OnClickListener listener) {
            this.rejectText = text;
            this.rejectListener = listener;
            try {
                this.rejectIcon = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException nfe) {
                Log.logException(nfe);
            }
            return this;
        }

        public Builder setAgreeButton(@NonNull String text, @DrawableRes int iconId,
                                      View.OnClickListener listener) {
            this.agreeText = text;
            this.agreeListener = listener;
            try {
                this.agreeIcon = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException nfe) {
                Log.logException(nfe);
            }
            return this;
        }

        @Override
        public ManagedDialog build() {
            // Returns the typed dialog as the base type; callers that need FriendRequestDialog can
            // call createDialog directly.
            return createDialog();
        }

        /**
         * Each call inflates a fresh view tree and rebinds every field from the builder's current
         * values, so the builder can be called again.
         */
        public FriendRequestDialog createDialog() {
            View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_friend_request, null);
            // This overload comes from DialogBuilder; a null result falls back to a new dialog
            // with the PopupDialog style.
            FriendRequestDialog dialog = createDialog(FriendRequestDialog.class);

            if (dialog == null) {
                dialog = new FriendRequestDialog(context, R.style.PopupDialog);
            }

            TextView tvTitle = rootView.findViewById(R.id.tv_title);
            ImageView closeView = rootView.findViewById(R.id.iv_close);
            ImageView avatarView = rootView.findViewById(R.id.iv_user_icon);
            TextView nameView = rootView.findViewById(R.id.tv_use_name);
            TextView statusView = rootView.findViewById(R.id.tv_status);
            TextView btnRefuse = rootView.findViewById(R.id.btn_reject);
            TextView btnAccept = rootView.findViewById(R.id.btn_agree);

            tvTitle.setText(title);
            nameView.setText(userName);
            statusView.setText(status);
            if (this.avatar != null) {
                avatarView.setImageDrawable(avatar);
            }

            btnRefuse.setText(rejectText);
            // The lambdas need an effectively final reference, and dialog may have been
            // reassigned.
            FriendRequestDialog finalDialog = dialog;
            btnRefuse.setOnClickListener(v -> onRejectClicked(finalDialog, v));
            if (rejectIcon != null) {
                btnRefuse.setBackground(rejectIcon);
            }

            btnAccept.setText(agreeText);
            btnAccept.setOnClickListener(v -> onAgreeClicked(finalDialog, v));
            if (agreeIcon != null) {
                btnAccept.setBackground(agreeIcon);
            }

            // Closing gives the caller no callback; only the dismissal happens.
            closeView.setOnClickListener(v -> onCloseClicked(finalDialog, v));
            dialog.setContentView(rootView);
            return dialog;
        }

        /**
         * Dismisses first, then calls the listener with the clicked view; a null listener leaves
         * the click as a plain dismiss.
         */
        private void onRejectClicked(FriendRequestDialog dialog, View v) {
            dialog.dismiss();
            if (rejectListener != null) {
                rejectListener.onClick(v);
            }
        }

        private void onAgreeClicked(FriendRequestDialog  dialog, View v) {
            dialog.dismiss();
            if (agreeListener != null) {
                agreeListener.onClick(v);
            }
        }

        /**
         * Static because it uses no builder state.
         */
        private static void onCloseClicked(FriendRequestDialog  dialog, View v) {
            dialog.dismiss();
        }
    }
}
