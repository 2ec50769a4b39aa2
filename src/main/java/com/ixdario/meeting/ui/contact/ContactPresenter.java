/*
 * Keeps a contact strip in a RecyclerView in step with friend events from the agent. attach loads
 * the list, installs the inner adapter and subscribes to the status of the shown friends. Later
 * events post either a full rebuild or a plain redraw to the handler. The adapter reads the same
 * users list the presenter fills. The index values (-3 self, -2 more, 0 and up for shown friends)
 * decide both which icon is drawn and which toxIDs get subscribed. Friend requests become dialogs
 * whose buttons call the agent and then delete the stored request from the database.
 */
package com.ixdario.meeting.ui.contact;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.common.dialog.DialogManager;
import com.ixdario.meeting.R;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.listeners.FriendListener;
import com.ixdario.meeting.ui.dialog.FriendRequestDialog;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the self entry, the shown friends and an optional "more" entry for a RecyclerView. Friend
 * events post the list rebuild and the adapter refresh to the handler, so the list only changes
 * there.
 */
public class ContactPresenter implements FriendListener {

    private final Context context;
    private final Handler handler;
    /**
     * Entries built once and reused by every reload; their negative index keeps them out of
     * subscribeStatus and picks their own icons in the adapter.
     */
    private final User selfUser, moreUser;
    private final DialogManager dialogManager;

    private ContactClickListener listener;
    /**
     * Shared with ContactAdapter, whose item count and bindings read it directly; reloadUsers
     * clears and refills this same instance rather than replacing it.
     */
    private final List<User> users;
    private ContactAdapter adapter;

    public ContactPresenter(Context context, Handler handler, DialogManager dialogManager) {
        this.context = context;
        this.handler = handler;
        this.dialogManager = dialogManager;

        this.users = new ArrayList<>();

        this.moreUser = new User();
        this.moreUser.index = -2;
        this.moreUser.toxID = "USER_ID_MORE";
        this.moreUser.name = "更多";

        this.selfUser = new User();
        this.selfUser.index = -3;
        this.selfUser.toxID = "USER_ID_SELF";
        this.selfUser.online = true;
        this.selfUser.devType = 1;
        this.selfUser.name = AgentHolder.getAgent().getAlias();

        // An empty or null alias falls back to a fixed label, so the self entry does not start
        // blank.
        if (TextUtils.isEmpty(this.selfUser.name))
            this.selfUser.name = "我";
    }

    public void updateSelfName(String alias) {
        // selfUser is the same object every reload puts first, so the new name appears once the
        // posted refresh rebinds it; attach must have run first, since refresh uses the adapter it
        // creates.
        selfUser.name = alias;
        refresh();
    }

    /**
     * Rebuilds the list as self, then friends, then "more" if needed, with at most 8 entries. With
     * 10 friends shownCount is 6, giving self + 6 + more = 8. With 7 friends it gives self + 7 = 8,
     * and with 3 friends self + 3 = 4.
     */
    private void reloadUsers() {
        users.clear();

        List<User> dataUsers = UserManager.getInstance().getUsers();
        // Sorts the list returned by the manager in place by User's natural order, so which
        // friends make the first slots depends on that ordering.
        Collections.sort(dataUsers);

        int count = dataUsers.size();

        // one slot is kept for the "more" entry when there are too many friends
        int maxFriends = 7, shownCount = (count > maxFriends ? maxFriends - 1 : maxFriends);
        List<User> shownUsers = new ArrayList<>(8);

        for (int i = 0; i < count && i < shownCount; i++) {
            // Shown friends get their list position as index, which marks them as friends for
            // subscribeStatus and the adapter; friends past shownCount keep whatever index they
            // already had.
            dataUsers.get(i).index = i;
            shownUsers.add(dataUsers.get(i));
        }

        users.add(selfUser);
        users.addAll(shownUsers);

        // This holds only when count exceeds 7, because shownCount is then 6: with 8 friends, 8 >
        // 6 adds more, while with 7 friends, 7 > 7 does not.
        if (count > shownCount) users.add(moreUser);
    }

    /**
     * Collects the toxIDs of the friends now in users (index 0 or more), skipping self and more,
     * and asks the agent to subscribe or unsubscribe them in one call. Nothing is sent when no
     * friend is shown, and a non-zero return is only logged.
     */
    public void subscribeStatus(boolean subscribe) {
        List<String> toxes = new ArrayList<>();

        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).index >= 0) toxes.add(users.get(i).toxID);
        }

        if (toxes.size() <= 0) return;

        int ret = AgentHolder.getAgent().subscribeFriends(toxes, subscribe);
        if (ret != 0) {
            Log.error("UserPresenter", "subscribe friends status failed: %s", AgentHolder.getOperationError(ret));
        }
    }


    public void attach(RecyclerView recyclerView, ContactClickListener listener) {
        this.listener = listener;

        // The list is filled before the adapter is set, so the first layout pass already sees
        // every entry; subscribing afterwards reads that same list.
        reloadUsers();

        this.adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);
        subscribeStatus(true);
    }

    /**
     * Compares case-insensitively with every entry in users, so the self and more IDs are checked
     * too; friends not currently shown are not found.
     */
    private boolean containsUser(String userID) {
        for (User user : users) {
            if (user.toxID.equalsIgnoreCase(userID))
                return true;
        }
        return false;
    }

    public void refresh() {
        // The list is rebuilt and the adapter notified on the handler's thread.
        handler.post(this::refreshFriendList);
    }

    /**
     * Runs on the handler; adapter is only set by attach, so this relies on attach having run.
     */
    private void refreshFriendList() {
        reloadUsers();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFriendAdded(User user, boolean subscribe) {
        // Eight entries is the most reloadUsers produces, so at that count a new friend triggers
        // no reload.
        // Until attach runs there is no list to refresh.
        if (adapter == null || adapter.getItemCount() >= 8)
            return;

        handler.post(this::refreshUserList);
    }

    private void refreshUserList() {
        reloadUsers();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAddFriendFailed(String toxID, int error) {
        if (handler != null) {
            // The toast is shown on the handler's thread with the agent's text for the error code
            // appended.
            handler.post(() -> showAddFailedToast(error));
        }
    }

    private void showAddFailedToast(int error) {
        Toast.makeText(context, "添加好友失败:" + AgentHolder.getOperationError(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFriendRequest(int devType, String toxID, String reqMsg, String status) {
        // The dialog is built on the calling thread but shown through the handler. reqMsg is used
        // both as the displayed name and as the second argument when accepting. devType 0 picks
        // the box icon, any other value the mobile icon.
        FriendRequestDialog.Builder builder =
                new FriendRequestDialog.Builder(context)
                        .setTitle("好友请求")
                        .setUserName(reqMsg)
                        .setStatus(status)
                        .setAvatar(devType == 0 ? R.drawable.ic_box_icon : R.drawable.ic_mobile_icon)
                        .setRejectButton("拒绝", R.drawable.bg_red_btn_selector, (v) -> rejectRequest(toxID, v))
                        .setAgreeButton("同意", R.drawable.bg_green_btn_selector, (v) -> acceptRequest(toxID, reqMsg, devType, v));

        // DialogManager gets a key made from the requester's toxID.
        handler.post(() -> showRequestDialog(toxID, builder));
    }

    /**
     * The agent is told first, then any stored request for that toxID is deleted inside the
     * database's execute.
     */
    private void rejectRequest(String toxID, View view) {
        AgentHolder.getAgent().rejectFriendRequest(toxID);

        AbstractDatabase database = AbstractDatabase.getInstance(context);
        database.execute(() -> removeRequest(database, toxID));
    }

    /**
     * A missing row is skipped, so a request that was never stored or is already gone causes no
     * error.
     */
    private static void removeRequest(AbstractDatabase database, String toxID) {
        FriendRequest request = database.friendRequestDAO().get(toxID);
        if (request != null)
            database.friendRequestDAO().delete(request);
    }

    /**
     * Same order as rejectRequest: the agent accepts, then the stored request for that toxID, if
     * any, is deleted.
     */
    private void acceptRequest(String toxID, String sourceToxID, int devType, View view) {
        AgentHolder.getAgent().acceptFriendRequest(toxID, sourceToxID, devType);

        AbstractDatabase database = AbstractDatabase.getInstance(context);
        database.execute(() -> removeAcceptedRequest(database, toxID));
    }

    private static void removeAcceptedRequest(AbstractDatabase database, String toxID) {
        FriendRequest request = database.friendRequestDAO().get(toxID);
        if (request != null)
            database.friendRequestDAO().delete(request);
    }

    private void showRequestDialog(String toxID, FriendRequestDialog.Builder builder) {
        dialogManager.createAndShow("friend-" + toxID, builder);
    }

    @Override
    public void onFriendOnline(String toxID, int devType) {
        // Nothing to update before attach. The whole list is rebuilt because online state reaches
        // the icons only through the User objects reloadUsers takes from UserManager.
        if (adapter == null) return;

        handler.post(this::refreshStatusList);
    }

    private void refreshStatusList() {
        reloadUsers();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFriendName(String toxID, String newName) {
        // A rename of someone not in the shown list is ignored; for a shown one only a redraw is
        // posted, with no reload, so it shows whatever name the listed User object holds.
        if (adapter == null || !containsUser(toxID)) return;

        handler.post(this::refreshInfoList);
    }

    private void refreshInfoList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSetNameResult(int ret) { }

    @Override
    public void onFriendSignature(String toxID, String signature) { }

    @Override
    public void onConnectionChanged(boolean connected) { }

    /**
     * Set through attach; callbacks may receive the self or more entries as well as friends.
     */
    public interface ContactClickListener {
        void onUserClick(User user);

        void onUserLongClick(User user);
    }

    private static class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_user_icon);
            name = itemView.findViewById(R.id.tv_user_name);
        }
    }


    /**
     * An inner class, so it reads the presenter's users, listener and handler directly.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_land, parent, false);
            return new UserViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A position past the list means it shrank since the last notify. The holder is left
            // unbound and a full refresh is requested after the current layout pass.
            if (position >= users.size()) {
                handler.post(this::notifyDataSetChanged);
                return;
            }

            User user = users.get(position);

            UserViewHolder userHolder = (UserViewHolder) holder;

            userHolder.name.setText(user.name);

            // The icon follows the index values set in the constructor and reloadUsers: -2 is
            // more, -3 is self with its online flag, and anything else uses the user's own online
            // or offline icon.
            if (user.index == -2) {
                userHolder.icon.setImageResource(R.drawable.ic_more_user_selector);
            } else if (user.index == -3) {
                userHolder.icon.setImageResource(user.online ? R.drawable.ic_self_icon_online : R.drawable.ic_self_icon_offline);
            } else {
                userHolder.icon.setImageResource(user.online ? user.getIconRes() : user.getOfflineIconRes());
            }


            // Listeners are set on every bind, so a recycled view reports the user now at its
            // position.
            holder.itemView.setOnClickListener((v) -> onItemClick(user, v));
            holder.itemView.setOnLongClickListener((v) -> onItemLongClick(user, v));
        }

        private void onItemClick(User user, View v) {
            if (listener != null)
                listener.onUserClick(user);
        }

        private boolean onItemLongClick(User user, View v) {
            if (listener != null)
                listener.onUserLongClick(user);
            // Returning true consumes the long press, so a plain click is not also delivered.
            return true;
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

    }

}
