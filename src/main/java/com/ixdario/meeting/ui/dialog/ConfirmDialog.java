/*
 * Builds a confirmation dialog with a title, a message, a level icon and two buttons, reject and
 * agree. Setters store values and load the button drawables. build inflates the layout, takes a
 * dialog from the base builder's createDialog or makes one with the PopupDialog style, and fills
 * every view. Both buttons are always shown and wired: each click dismisses the dialog and then
 * calls that button's listener if one was set.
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

public class ConfirmDialog extends ManagedDialog {
    public ConfirmDialog(Context context, @StyleRes int id) {
        super(context, id);
    }

    public static class Builder extends DialogBuilder<ConfirmDialog, Builder> {

        /**
         * Index of the info icon in LEVEL_ICONS, and the default level.
         */
        private static final int INFO = 2;

        // indexed by level: error, warning, info
        private static final int[] LEVEL_ICONS = new int[] {
                R.drawable.ic_confim_error,
                R.drawable.ic_confirm_warning,
                R.drawable.ic_confirm_info,
        };

        /**
         * Valid values are 0, 1 and 2; for example setLevel(1) picks the warning icon. setLevel
         * does not check its argument and build indexes LEVEL_ICONS with this value, so any other
         * number throws ArrayIndexOutOfBoundsException there.
         */
        private int level = INFO;
        /**
         * Title, message and both button texts start null; TextView.setText(null) shows empty
         * text, so unset fields appear blank.
         */
        private String title;
        private String message;
        private String rejectText;
        private Drawable rejectIcon = null;
        private String agreeText;
        private Drawable agreeIcon = null;
        private View.OnClickListener rejectListener = null;
        private View.OnClickListener agreeListener = null;

        public Builder(Context context) {
            super(context);
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        /**
         * A failed drawable lookup is logged and the icon stays as before, so the button keeps its
         * layout background.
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
            ConfirmDialog dialog = createDialog(ConfirmDialog.class);

            if (dialog == null) {
                dialog = new ConfirmDialog(context, R.style.PopupDialog);
            }

            final View contentView = LayoutInflater.from(context).inflate(
                    R.layout.dialog_confirm, null);

            ((TextView) contentView
                    .findViewById(R.id.tv_confirm_title)).setText(title);
            ((TextView) contentView
                    .findViewById(R.id.tv_confirm_message)).setText(message);

            ImageView iconView = contentView.findViewById(R.id.iv_confirm_level);
            // The level icon is set straight from the table, replacing any image in the layout.
            iconView.setImageResource(LEVEL_ICONS[level]);

            TextView btnReject = contentView.findViewById(R.id.btn_reject);
            TextView btnAgree = contentView.findViewById(R.id.btn_agree);
            btnReject.setText(rejectText);
            // Effectively final copy for the two lambdas, since dialog may have been reassigned.
            ConfirmDialog finalDialog = dialog;
            btnReject.setOnClickListener(v -> onRejectClicked(finalDialog, v));
            if (rejectIcon != null) {
                // The drawable replaces the button's whole background, not just an icon beside the
                // text.
                btnReject.setBackground(rejectIcon);
            }
            btnAgree.setText(agreeText);
            btnAgree.setOnClickListener(v -> onAgreeClicked(finalDialog, v));
            if (agreeIcon != null) {
                btnAgree.setBackground(agreeIcon);
            }
            dialog.setContentView(contentView);
            return dialog;
        }

        /**
         * Dismiss runs before the listener, so the dialog is already closing when caller code
         * runs.
         */
        private void onRejectClicked(ConfirmDialog dialog, View view) {
            dialog.dismiss();
            if (rejectListener != null) {
                rejectListener.onClick(view);
            }
        }

        private void onAgreeClicked(ConfirmDialog  dialog, View view) {
            dialog.dismiss();
            if (agreeListener != null) {
                agreeListener.onClick(view);
            }
        }
    }
}
