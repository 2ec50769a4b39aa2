/*
 * Friend-list callbacks from ListenerDispatcher; for names, signatures and online status,
 * UserManager is updated before these run, so implementers read already-updated users.
 */
package com.ixdario.meeting.listeners;

import com.ixdario.meeting.entries.User;

public interface FriendListener {

    void onFriendRequest(int devType, String id, String name, String message);

    void onFriendAdded(User user, boolean autoAccepted);

    void onAddFriendFailed(String id, int code);

    void onConnectionChanged(boolean connected);

    void onFriendName(String id, String name);

    void onSetNameResult(int code);

    void onFriendSignature(String id, String signature);

    void onFriendOnline(String id, int status);
}
