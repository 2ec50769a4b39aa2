/*
 * Sends live-room control and barrage messages to an anchor through the agent. Each public entry
 * point rejects an anchor that is empty or shorter than 40 characters, then calls sendMessage with
 * a type code: enter 0, leave 1, ask 2 or 3 and barrage 4. sendMessage makes sure the anchor is a
 * friend or pending friend, adds it as a temporary friend with the stored room password, and sends
 * a LiveMessage as JSON. enterLiveRoom stores the anchor and password in static fields that later
 * calls reuse.
 */
package com.ixdario.meeting.live;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ixdario.meeting.live.bean.LiveMessage;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;
import com.pili.pldroid.player.AVOptions;

public class LivePlayerHelper {


    /**
     * Static and set only by enterLiveRoom, so it holds the last room entered.
     */
    public static String anchorId;

    /**
     * Read by every sendMessage call, including those from leaveLiveRoom and sendBarrage, and
     * stays null until enterLiveRoom runs.
     */
    public static String roomPassword;

    /**
     * Builds a fresh AVOptions on each call, so one caller's changes do not reach another's
     * player.
     */
    public static AVOptions createOptions() {
        AVOptions options = new AVOptions();
        options.setString("dns-server", "223.5.5.5");
        options.setInteger("mediacodec", 1);
        options.setInteger("live-streaming", 1);
        options.setInteger("fast-open", 1);
        options.setInteger("open-retry-times", 3);

        options.setInteger("timeout", 10 * 1000);
        options.setInteger("cache-buffer-duration", 1000);
        options.setInteger("max-cache-buffer-duration", 4000);
        options.setInteger("log-level", 5);
        return options;
    }

    public static void enterLiveRoom(String anchor, String password) {
        // The 40-character minimum is the only format check made on the anchor, and the same test
        // is repeated in each entry point.
        if (TextUtils.isEmpty(anchor) || anchor.length() < 40) {
            Log.error("LivePlayerHelper", "enterLiveRoom: anchor is invalid");
            return;
        }

        anchorId = anchor;
        roomPassword = password;

        // The sender is this agent's own ID, and there is no message text.
        sendMessage(0, anchor, AgentHolder.getAgent().getToxID(), "");
    }

    public static void leaveLiveRoom(String anchor) {
        if (TextUtils.isEmpty(anchor) || anchor.length() < 40) {
            Log.error("LivePlayerHelper", "leaveLiveRoom: anchor is invalid");
            return;
        }

        sendMessage(1, anchor, AgentHolder.getAgent().getToxID(), "");
    }

    public static void sendAskRequest(String anchor, boolean ask) {
        if (TextUtils.isEmpty(anchor) || anchor.length() < 40) {
            Log.error("LivePlayerHelper", "sendAskRequest: anchor is invalid");
            return;
        }

        // ask true sends type 2 and false sends type 3.
        sendMessage(ask ? 2 : 3, anchor, AgentHolder.getAgent().getToxID(), "");
    }


    public static void sendBarrage(String anchor, String from, String message) {
        if (TextUtils.isEmpty(anchor) || anchor.length() < 40) {
            Log.error("LivePlayerHelper", "sendBarrage: anchor is invalid");
            return;
        }
        // Here the caller chooses the sender, whereas the other entry points use this agent's own
        // ID.
        sendMessage(4, anchor, from, message);
    }

    public static void sendMessage(int type, String anchor, String from, String message) {
        UserManager userManager = UserManager.getInstance();

        if (!userManager.containsFriend(anchor) && userManager.findPendingUser(anchor) == null) {  //not friend or pending friend
            // The pending entry is stored with the current roomPassword and 0.
            userManager.addPendingFriend(anchor, roomPassword, 0);
        }

        // A failed temporary-friend add is only logged, and the message is still sent.
        int retCode = AgentHolder.getAgent().addTempFriend(anchor, roomPassword);
        if(0 != retCode){
            Log.error("LivePlayerHelper", "addTempFriend[%s] error!", anchor);
        }

        LiveMessage liveMessage = new LiveMessage();
        liveMessage.type = type;
        liveMessage.name = AgentHolder.getAgent().getAlias();
        liveMessage.from = from;
        // An ID ending in '0' gives devType 0; any other ending, or an empty ID, gives 1.
        liveMessage.devType = from.endsWith("0") ? 0 : 1;

        // A null or empty message leaves the field unset, so it is left out of the JSON.
        if (!TextUtils.isEmpty(message)) {
            liveMessage.message = message;
        }

        String data = JSON.toJSONString(liveMessage);
        // The last argument is true for every type except barrage, type 4.
        retCode = AgentHolder.getAgent().sendCommonMessage(4, anchor, data, (type != 4));

        if (retCode != 0) {
            Log.error("LivePlayerHelper", "enterLiveRoom: send message error: %s", AgentHolder.getOperationError(retCode));
        }
    }
}
