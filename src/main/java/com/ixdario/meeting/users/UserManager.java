/*
 * Keeps the in-memory friend list and a separate pending-user list, mirrors friend changes to the
 * database through asynchronous db.execute tasks, and registers friends with the agent. Lookups
 * match IDs case-insensitively by linear scan. The loaded flag, set when the network connects, and
 * the asynchronous database load cooperate so friends are registered with the agent whichever
 * finishes first. Both lists are copy-on-write, so iteration can run while the background load is
 * still adding users.
 */
package com.ixdario.meeting.users;

import android.content.Context;
import android.text.TextUtils;

import com.ixdario.common.pinyin.PinyinConverter;
import com.ixdario.common.pinyin.PinyinSentence;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.entries.User;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.sdk.bean.ErrorMessages;
import com.ixdario.utils.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserManager {

    private static final UserManager instance = new UserManager();
    /**
     * Database writes are queued while this list changes at once, so it can be ahead of the stored
     * rows.
     */
    private final CopyOnWriteArrayList<User> users = new CopyOnWriteArrayList<>();
    /**
     * Users known only by ID and name, never written to the database here.
     */
    private final CopyOnWriteArrayList<User> pendingUsers = new CopyOnWriteArrayList<>();
    private boolean loaded = false;

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Returns before the load finishes, so users stays empty until the database task runs.
     */
    public void init(Context context) {
        AbstractDatabase db = AbstractDatabase.getInstance(context);
        db.execute(() -> loadUsers(db));
    }

    private void loadUsers(AbstractDatabase db) {
        List<User> all = db.userDAO().getAll();
        Log.debug("UserManager", "Get all users from database, count = " + all.size());
        if (all.size() > 0) {
            for (User user : all) {
                initSortKey(user);
                users.add(user);
            }
        }

        // If the connection came up before this load finished, onConnectDHT registered a partial
        // or empty list, so the friends are registered now.
        if (isLoaded()) {
            loadFriends();
        }
    }

    /**
     * Sort key is the name's pinyin string uppercased; a key not starting with a Latin letter gets
     * a '#' prefix so such names group together, e.g. pinyin "3d" gives "#3D" and "abc" gives
     * "ABC". An empty pinyin string leaves sortKey unchanged.
     */
    private static void initSortKey(User user) {
        user.pinyinSearchUnit = new PinyinSentence(user.name);
        PinyinConverter.annotate(user.pinyinSearchUnit);
        String pinyin = PinyinConverter.toPinyinString(user.pinyinSearchUnit);
        if (!TextUtils.isEmpty(pinyin)) {
            char first = pinyin.charAt(0);
            if (first < 'a' || first > 'z') {
                if (first < 'A' || first > 'Z') {
                    pinyin = '#' + pinyin;
                }
            }

            user.sortKey = pinyin.toUpperCase(Locale.CHINA);
        }
    }

    /**
     * A failed registration is logged and the loop goes on with the next friend.
     */
    public void loadFriends() {
        for (User friend : users) {
            int result = AgentHolder.getAgent().loadFriend(friend.toxID, friend.name, friend.devType);
            if (result != 0) {
                Log.error("UserManager", "load friend[%s] error:%s", friend.name,
                        ErrorMessages.getOperationErrorMessage(result));
            }
        }
    }

    /**
     * An existing friend is returned as is, without updating its name or device type. A new one
     * uses the ID as name when the name is empty and is marked top while fewer than 9 friends
     * exist, so the first 9 added are top.
     */
    public User addFriend(String id, String name, int deviceType) {
        User user = findUser(id);
        if (user != null) {
            Log.debug("UserManager", "Friend already exist, name = %s, toxID = %s", name, id);
            return user;
        }

        User newUser = new User();
        newUser.toxID = id;
        newUser.name = !TextUtils.isEmpty(name) ? name : id;
        newUser.devType = deviceType;
        newUser.isTop = users.size() < 9;    // 默认
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        db.execute(() -> insertUser(db, newUser));
        initSortKey(newUser);
        users.add(newUser);

        return newUser;
    }

    private static void insertUser(AbstractDatabase db, User user) {
        db.userDAO().insertAll(user);
    }

    /**
     * Only adds; an already pending ID keeps its old name and device type.
     */
    public void addPendingFriend(String id, String name, int deviceType) {
        User user = findPendingUser(id);
        if (user == null) {
            user = new User();
            user.toxID = id;
            user.name = !TextUtils.isEmpty(name) ? name : id;
            user.devType = deviceType;
            pendingUsers.add(user);
        }
    }

    /**
     * Returns true when the friend is absent, otherwise the list-removal result; the database
     * delete runs later, and pending users are untouched.
     */
    public boolean removeFriend(String id) {
        User user = findUser(id);
        if (user == null) {
            Log.debug("UserManager", "Friend hasn't exist, toxID = %s", id);
            return true;
        }
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        db.execute(() -> deleteUser(db, user));

        return users.remove(user);
    }

    private static void deleteUser(AbstractDatabase db, User user) {
        db.userDAO().delete(user);
    }

    public void updateStatus(String id, int status) {
        User user = findUser(id);
        if (user == null) {
            Log.debug("UserManager", "Friend hasn't exist, ID = %s", id);
            return;
        }

        user.status = status;
        // Any status other than 3 counts as online.
        user.online = status != 3;
    }

    public void clearSelection() {
        for (User user : users) {
            user.selected = false;
        }
    }

    /**
     * An unknown ID creates or renames a pending entry with no database write; a known friend is
     * renamed, re-keyed for sorting and saved with insertAll.
     */
    public void setFriendName(String id, String name) {
        User user = findUser(id);
        if (user == null) {
            User pending = findPendingUser(id);
            if (pending == null) {
                pending = new User();
                pending.toxID = id;
                pendingUsers.add(pending);
            }
            pending.name = name;
            return;
        }

        user.name = name;
        initSortKey(user);
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        db.execute(() -> updateUser(db, user));
    }

    private static void updateUser(AbstractDatabase db, User user) {
        db.userDAO().insertAll(user);
    }

    public void setSignature(String id, String signature) {
        User user = findUser(id);
        if (user == null) {
            Log.debug("UserManager", "Friend hasn't exist, toxID = %s", id);
            return;
        }

        user.signature = signature;
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        db.execute(() -> saveUser(db, user));
    }


    private static void saveUser(AbstractDatabase db, User user) {
        db.userDAO().insertAll(user);
    }

    /**
     * Returns the live list itself, so callers see later changes and any edit they make alters the
     * manager's state.
     */
    public List<User> getUsers() {
        return users;
    }

    public int getUserCount() {
        return users.size();
    }

    public boolean containsFriend(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        for (User user : users) {
            if (user.toxID.equalsIgnoreCase(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null id matches nothing, since equalsIgnoreCase(null) is false, so null is returned.
     */
    public User findUser(String id) {
        for (User user : users) {
            if (user.toxID.equalsIgnoreCase(id)) {
                return user;
            }
        }
        return null;
    }

    public User findPendingUser(String id) {
        for (User user : pendingUsers) {
            if (user.toxID.equalsIgnoreCase(id)) {
                return user;
            }
        }
        return null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
