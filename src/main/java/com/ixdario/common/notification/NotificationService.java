package com.ixdario.common.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.sdk.agent.AgentHolder;

/**
 * Handles the buttons of the friend-request and call notifications: accept or reject the
 * request, or reject the call, then removes the notification.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String options = intent.getStringExtra("options");
            int code = intent.getIntExtra("code", 0);
            if ("action.add.friend.req".equals(intent.getAction())) {
                String id = intent.getStringExtra("from_user_id");
                if ("action_answer".equals(options)) {
                    AgentHolder.getAgent().acceptFriendRequest(id, intent.getStringExtra("from_user_name"),
                            intent.getIntExtra("from_user_type", 0));
                } else {
                    AgentHolder.getAgent().rejectFriendRequest(id);
                }
                AbstractDatabase database = AbstractDatabase.getInstance(this);
                database.execute(() -> {
                    FriendRequest entity = database.friendRequestDAO().get(id);
                    if (entity != null) {
                        database.friendRequestDAO().delete(entity);
                    }
                });
                NotificationManagerCompat.from(this).cancel(code);
            } else if ("action.friend.call.req".equals(intent.getAction()) && "action_reject".equals(options)) {
                int callId = intent.getIntExtra("call_id", -1);
                // 0: refused by the callee
                AgentHolder.getAgent().rejectCall(callId, 0);
                CallManager.getInstance().removeCallByIndex(callId);
                NotificationHelper.getInstance().cancelCallNotification();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
