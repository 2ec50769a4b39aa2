/*
 * Receives every SDK callback as a process-wide singleton and routes it: friend events first
 * update UserManager, call events create or drop records in CallManager, and each then goes to the
 * registered call, friend or control listeners in registration order. Update-download callbacks go
 * straight to UpdateManager, and live-streaming messages go to the single live session. init must
 * run before an incoming call arrives, since that path uses the stored context and box-mode flag,
 * and setActivityClass supplies the screen opened for incoming calls.
 */
package com.ixdario.meeting.listeners;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Size;

import com.ixdario.common.notification.NotificationHelper;
import com.ixdario.common.update.UpdateManager;
import com.ixdario.common.utils.ActivityLifecycleHelper;
import com.ixdario.meeting.CrashHandler;
import com.ixdario.meeting.R;
import com.ixdario.meeting.calls.CallInfo;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.live.MessageListener;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.sdk.agent.SDKListener;
import com.ixdario.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ListenerDispatcher implements SDKListener {

    private static final ListenerDispatcher instance = new ListenerDispatcher();
    /**
     * Call listeners in registration order; the contains check in addCallListener keeps each
     * listener at most once, so one remove call fully unregisters it.
     */
    private final List<CallEventListener> callListeners = new ArrayList<>();
    private final List<FriendListener> friendListeners = new ArrayList<>();
    private final List<ControlListener> controlListeners = new ArrayList<>();
    /**
     * Target for friend messages with sequence 4; while null those messages are dropped.
     */
    private MessageListener liveSession;
    private Context appContext;
    /**
     * Activity launched for incoming calls outside box mode; while null, such calls only wake the
     * screen and log an error.
     */
    private Class<? extends Activity> activityClass = null;
    /**
     * Read from the isBox boolean resource in init; when true and a call listener exists, incoming
     * calls go to the listeners instead of an activity.
     */
    private boolean boxMode;


    private ListenerDispatcher() {
    }

    public static ListenerDispatcher getInstance() {
        return instance;
    }

    /**
     * Keeps the application context rather than the given one so the singleton does not hold on to
     * an Activity; onReceiveCallRequest later wakes the screen and builds intents with it.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        this.boxMode = context.getResources().getBoolean(R.bool.isBox);
    }

    public void setLiveSession(MessageListener liveSession) {
        this.liveSession = liveSession;
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Adding the same listener twice keeps a single entry. Registering or removing listeners from
     * inside a dispatch loop would make the for-each over this ArrayList throw
     * ConcurrentModificationException.
     */
    public void addCallListener(CallEventListener callListener) {
        if (!callListeners.contains(callListener)) {
            callListeners.add(callListener);
        }
        Log.d("ListenerDispatch", "addCallListener: " + callListeners.size());
    }

    public void removeCallListener(CallEventListener callEventListener) {
        callListeners.remove(callEventListener);
    }

    public void addFriendListener(FriendListener friendStateListener) {
        if (!friendListeners.contains(friendStateListener)) {
            friendListeners.add(friendStateListener);
        }
    }

    public void removeFriendListener(FriendListener friendStateListener) {
        friendListeners.remove(friendStateListener);
    }

    /**
     * Re-registers every stored friend with the agent on each connection change, connected or not,
     * then records the state in UserManager; if the database load finishes later,
     * UserManager.loadUsers sees the loaded flag and registers the friends itself, so neither
     * ordering skips them.
     */
    @Override
    public void onConnectDHT(boolean connected) {
        UserManager.getInstance().loadFriends();
        UserManager.getInstance().setLoaded(connected);
        for (FriendListener listener : friendListeners) {
            listener.onConnectionChanged(connected);
        }

        // Hands the agent's current ID to the crash handler after each connection change.
        CrashHandler.getInstance().setToxID(AgentHolder.getAgent().getToxID());
    }

    @Override
    public void onSetNameResult(int code) {
        for (FriendListener listener : friendListeners) {
            listener.onSetNameResult(code);
        }
    }

    @Override
    public void onFriendState(int friendIndex, int friendState) {

    }

    /**
     * A code of 0 means the SDK added the friend; the user is stored, or the existing one reused,
     * and listeners get onFriendAdded. Otherwise listeners get onAddFriendFailed with the state
     * value as its code.
     */
    @Override
    public void onAddFriend(String id, String name, int devType, int code, int state, boolean autoAccepted) {
        if (code == 0) {
            User user = UserManager.getInstance().addFriend(id, name, devType);
            if (user != null) {
                for (FriendListener listener : friendListeners) {
                    listener.onFriendAdded(user, autoAccepted);
                }

                return;
            }
        }

        for (FriendListener listener : friendListeners) {
            listener.onAddFriendFailed(id, state);
        }
    }

    @Override
    public void onFriendRequest(int devType, String id, String name, String message) {
        for (FriendListener listener : friendListeners) {
            listener.onFriendRequest(devType, id, name, message);
        }
    }

    @Override
    public void onFriendOnline(String id, int status) {
        // UserManager is updated before listeners run so they read the new status; the same order
        // holds for signature and name below.
        UserManager.getInstance().updateStatus(id, status);

        for (FriendListener listener : friendListeners) {
            listener.onFriendOnline(id, status);
        }
    }

    @Override
    public void onFriendSignature(String id, String signature) {
        UserManager.getInstance().setSignature(id, signature);

        for (FriendListener listener : friendListeners) {
            listener.onFriendSignature(id, signature);
        }
    }

    @Override
    public void onFriendName(String id, String name) {
        UserManager.getInstance().setFriendName(id, name);

        for (FriendListener listener : friendListeners) {
            listener.onFriendName(id, name);
        }
    }

    /**
     * Only sequence 4 is handled, and only while a live session is set; every other message is
     * dropped here.
     */
    @Override
    public void onFriendMessage(String id, int messageSeq, String content) {
        if (messageSeq == 4) {  // live streaming
            if (liveSession != null) {
                liveSession.onMessage(content);
            }
        }
    }

    /**
     * Resolves the caller, ensures a call record, then either hands the request to call listeners
     * in box mode or surfaces it through a notification or activity.
     */
    @Override
    public void onReceiveCallRequest(String user, int friendIndex, int deviceType, int callType, Size videoSize, String nick) {
        User info = UserManager.getInstance().findUser(user);
        // An unknown caller is rejected with reason 4 unless the device type is 4, in which case
        // the pending-user list gets a second lookup; e.g. an unknown caller with device type 2 is
        // rejected at once.
        if (info == null && deviceType != 4) {
            com.ixdario.utils.Log.error("TAG", "user is not exists, id = %s", user);
            AgentHolder.getAgent().rejectCall(friendIndex, 4);
            return;
        }
        if (info == null) {
            info = UserManager.getInstance().findPendingUser(user);
            if (info == null) {
                com.ixdario.utils.Log.error("TAG", "user is not exists, id = %s", user);
                AgentHolder.getAgent().rejectCall(friendIndex, 4);
                return;
            }
        }
        // A record is created only once per friend index, so a repeated request keeps the first
        // record's user, name and media type.
        if (!CallManager.getInstance().hasCall(friendIndex)) {
            CallInfo call = CallManager.getInstance().getOrCreateCall(friendIndex, deviceType, callType, true);
            call.user = user;
            call.displayName = info.name;
            call.mediaType = callType;
        }
        if (boxMode && callListeners.size() > 0) { // 盒子模式且已有界面时，直接交给界面处理
            for (CallEventListener listener : callListeners) {
                listener.onCallRequest(user, friendIndex, deviceType, callType, videoSize, nick);
            }
            return;
        }

        // Reached only outside box mode or with no call listener; the screen is woken even if no
        // activity class is set below.
        CommonUtils.wakeUpScreen(appContext);

        if (activityClass == null) {
            com.ixdario.utils.Log.error("ListenerDispatch", "onReceiveCallRequest: activity class is null");
            return;
        }
        // A foreground flag of 1 posts a call notification instead of starting the activity
        // directly.
        if (ActivityLifecycleHelper.getForegroundFlag() == 1) {
            NotificationHelper.getInstance().notifyVideoCallRequest(user, info.name, info.devType, friendIndex, callType, activityClass);
        } else {

            Intent intent = new Intent(appContext, activityClass);
            // 启动新的Activity时必须设置
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If sending the PendingIntent throws, the exception is logged and the same intent is
            // started directly.
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
                pendingIntent.send();
            } catch (Exception exp) {
                com.ixdario.utils.Log.logException(exp);
                appContext.startActivity(intent);
            }
        }
    }

    /**
     * With listeners registered they own the hangup and the record is left for them; with none,
     * the record is removed here and the call notification is cancelled once no calls remain, e.g.
     * of two calls, hanging up the second cancels it but the first does not.
     */
    @Override
    public void onCallHangup(int callIndex, int reason) {
        if (callListeners.size() > 0) {
            for (CallEventListener listener : callListeners) {
                listener.onCallHangup(callIndex, reason);
            }
        } else {
            CallManager.getInstance().removeCallByIndex(callIndex);
            if (CallManager.getInstance().getCallCount() == 0) {
                NotificationHelper.getInstance().cancelCallNotification();
            }
        }
    }

    @Override
    public void onCallQueue(String queueJson) {
        for (CallEventListener listener : callListeners) {
            listener.onCallQueue(queueJson);
        }
    }

    @Override
    public void onCallConnected(int callIndex, int friendIndex, Size videoSize) {
        Log.v("ListenerDispatch", "onCallConnected: " + callListeners.size());
        for (CallEventListener listener : callListeners) {
            listener.onCallConnected(callIndex, friendIndex, videoSize);
        }
    }

    /**
     * Creates a record for an unknown call unless status is 3, passing whether status is 1 as the
     * flag onReceiveCallRequest sets to true, marks the friend selected, and takes the display
     * name from the friend or pending list, leaving it unset if neither knows the user. Listeners
     * are notified for every status, including 3.
     */
    @Override
    public void onMeetingMemberStatus(int callIndex, int friendIndex, int mediaType, int status, String user) {
        if (CallManager.getInstance().getCall(callIndex) == null &&
                status != 3) {
            CallInfo call = CallManager.getInstance().getOrCreateCall(callIndex, friendIndex, mediaType, status == 1);
            call.user = user;
            call.mediaType = mediaType;
            User info = UserManager.getInstance().findUser(user);
            if (info != null) {
                info.selected = true;
            }

            if (info == null) {
                info = UserManager.getInstance().findPendingUser(user);
                if (info != null) {
                    call.displayName = info.name;
                }
            } else {
                call.displayName = info.name;
            }
        }
        for (CallEventListener listener : callListeners) {
            listener.onMemberStatus(callIndex, mediaType, status);
        }
    }

    @Override
    public void onShareVideoResult(int callIndex, int friendIndex, boolean accepted, boolean isStatus) {
        for (CallEventListener listener : callListeners) {
            listener.onShareVideoResult(callIndex, friendIndex, accepted, isStatus);
        }
    }

    /**
     * The SDK's third argument is forwarded as the listener's mediaType; the same holds for
     * onStopShareVideo.
     */
    @Override
    public void onShareVideo(int callIndex, int friendIndex, int width) {
        for (CallEventListener listener : callListeners) {
            listener.onShareVideo(callIndex, friendIndex, width);
        }
    }

    @Override
    public void onStopShareVideo(int callIndex, int friendIndex, int width) {
        for (CallEventListener listener : callListeners) {
            listener.onStopShareVideo(callIndex, friendIndex, width);
        }
    }

    @Override
    public void onCallMediaChanged(int callIndex, int friendIndex, Size videoSize) {
        for (CallEventListener listener : callListeners) {
            listener.onMediaChanged(callIndex, friendIndex, videoSize);
        }
    }

    @Override
    public void onVideoSizeChanged(int callIndex, int friendIndex, Size videoSize) {
        for (CallEventListener listener : callListeners) {
            listener.onVideoSizeChanged(callIndex, friendIndex, videoSize);
        }
    }

    @Override
    public void onPlayerCount(int callIndex, int count) {
        for (CallEventListener listener : callListeners) {
            listener.onPlayerCount(callIndex, count);
        }
    }

    @Override
    public void onCallBarrage(int callIndex, String user, String content) {
        for (CallEventListener listener : callListeners) {
            listener.onCallBarrage(callIndex, user, content);
        }
    }

    @Override
    public void onNetworkStatus(int callIndex, int friendIndex, int networkStatus) {
        for (CallEventListener listener : callListeners) {
            listener.onNetworkStatus(callIndex, friendIndex, networkStatus);
        }
    }

    /**
     * Control events go to control listeners unchanged, with no state kept here.
     */
    @Override
    public void onReceiveControlRequest(int friendIndex) {
        for (ControlListener listener : controlListeners) {
            listener.onControlRequest(friendIndex);
        }
    }

    @Override
    public void onReceiveControlResult(int friendIndex, boolean accepted) {
        for (ControlListener listener : controlListeners) {
            listener.onControlResult(friendIndex, accepted);
        }
    }

    @Override
    public void onStopControl(int friendIndex) {
        for (ControlListener listener : controlListeners) {
            listener.onStopControl(friendIndex);
        }
    }

    @Override
    public void onSendBandwidth(int callIndex, int friendIndex, int videoBitRate, int audioLost, int audioDelay) {
        for (CallEventListener listener : callListeners) {
            listener.onSendBandwidth(callIndex, friendIndex, videoBitRate, audioLost, audioDelay);
        }
    }

    @Override
    public void onControllerMessage(String friendId, String cookie, String message, int length) {
        for (ControlListener listener : controlListeners) {
            listener.onControllerMessage(friendId, cookie, message, length);
        }
    }

    @Override
    public void onHDMIDetectResult(boolean insert, Size videoSize) {
        for (CallEventListener listener : callListeners) {
            listener.onHdmiDetect(insert, videoSize);
        }
    }

    /**
     * Update callbacks bypass the listener lists and go only to UpdateManager.
     */
    @Override
    public void onDownloadProgress(int id, int progress) {
        UpdateManager.getInstance().postProgress(id, progress);
    }

    @Override
    public void onDownloadFinish(int id, boolean success, String savePath) {
        UpdateManager.getInstance().notifyDownloadResult(id, success, savePath);
    }

    @Override
    public void onApkFileExists(int id, String path) {
        UpdateManager.getInstance().postShowUpdateDialog(id, path);
    }

    @Override
    public void onCheckUpdate(int id, int updates, String newestVersion) {
        UpdateManager.getInstance().onUpdateChecked(id, updates, newestVersion);
    }
}
