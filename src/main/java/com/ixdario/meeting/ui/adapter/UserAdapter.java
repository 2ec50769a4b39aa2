/*
 * RecyclerView adapter that shows users as rows of name, status icon and navigation arrow. It
 * copies the given list when constructed, so later changes to the caller's list do not appear. The
 * item type is generic, but binding casts every item to User. A tap or long press on a row passes
 * the row position to whichever listener has been set.
 */
package com.ixdario.meeting.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.User;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter <T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Private copy of the constructor data; empty when null is passed in.
     */
    private List<T> items;
    /**
     * True hides the navigation arrow; false shows it and hides the checkbox.
     */
    private boolean hideNavigate;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public UserAdapter(List<T> data, boolean selectable, boolean hideNavigator) {
        this.hideNavigate = hideNavigator;
        items = new ArrayList<>();
        if(data != null) {
            items.addAll(data);
        }
        itemClickListener = null;
        itemLongClickListener = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    @NonNull
    public UserViewHolder createUserViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever viewType is.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_user, parent, false);
        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        // An item that is not a User throws a ClassCastException here.
        User item = (User) items.get(position);

        viewHolder.nameView.setText(item.name);
        // For offline users, devType 0 picks the box icon and any other value picks the mobile
        // icon.
        if(item.online) {
            viewHolder.avatarView.setImageResource(item.getIconRes());
        }else {
            // offline users get a grey icon by device type
            viewHolder.avatarView.setImageResource(item.devType == 0 ? R.drawable.ic_box_icon_offline : R.drawable.ic_mobile_icon_offline);
        }

        // When the arrow is hidden, the checkbox keeps whatever visibility the layout or an
        // earlier bind gave it.
        if(hideNavigate) {
            viewHolder.navigateView.setVisibility(View.GONE);
        }else {
            viewHolder.navigateView.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // Listeners are set on every bind because recycled rows would otherwise report the
        // position they were first bound to.
        viewHolder.itemView.setOnClickListener(v -> handleItemClick(position, v));
        viewHolder.itemView.setOnLongClickListener(v -> handleItemLongClick(position, v));
    }

    private void handleItemClick(int position, View v) {
        if(itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    private boolean handleItemLongClick(int position, View v) {
        if(itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(position);
        }
        // Returns true even with no listener, so a long press never also counts as a tap.
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reads from the internal copy and throws for a position outside 0 to size minus one.
     */
    public T getItem(int position) {
        return items.get(position);
    }


    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(int position);
    }

    /**
     * Looks up the four child views once per inflated row so binding does not search the row
     * again.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private ImageView avatarView;
        private ImageView navigateView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.iv_user_icon);
            nameView = itemView.findViewById(R.id.tv_user_name);
            navigateView = itemView.findViewById(R.id.iv_navigate);
            checkBox = itemView.findViewById(R.id.cb_selected);
        }
    }
}
