/*
 * Registers the app's four notification channels with the system in one batch: a call channel and
 * a new-message channel at high importance, a download channel at default importance and a
 * catch-all channel at low importance. Each channel gets its own lights, vibration, badge and
 * lock-screen settings before the list goes to NotificationManager. Builders must pass one of
 * these IDs to post into a channel.
 */
package com.ixdario.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannels {

    /**
     * Needs API 26, because NotificationChannel does not exist on earlier versions, so callers
     * must check the SDK level first. If the system service is unavailable, it logs and registers
     * nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            Log.debug("NotificationChannels", "get NotificationManager error");
            return;
        }
        List<NotificationChannel> channels = new ArrayList<>();
        NotificationChannel callChannel = new NotificationChannel("jcys_call",
                "音视频通话通知", NotificationManager.IMPORTANCE_HIGH);
        callChannel.setDescription("收到音视频通话邀请时通知类别");
        callChannel.enableLights(true);
        callChannel.enableVibration(false);
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channels.add(callChannel);
        NotificationChannel notifyChannel = new NotificationChannel("jcys_notify",
                "新消息通知", NotificationManager.IMPORTANCE_HIGH);
        notifyChannel.setDescription("收到新消息时通知类别");
        notifyChannel.enableLights(true);
        notifyChannel.enableVibration(true);
        notifyChannel.setShowBadge(true);
        // VISIBILITY_PRIVATE hides the message content on a secure lock screen, while the call
        // channel above uses VISIBILITY_PUBLIC so its full notice shows there.
        notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channels.add(notifyChannel);
        NotificationChannel downloadChannel = new NotificationChannel("jcys_download",
                "下载进度通知", NotificationManager.IMPORTANCE_DEFAULT);
        downloadChannel.setDescription("下载进度通知类别");
        downloadChannel.enableLights(false);
        downloadChannel.enableVibration(false);
        downloadChannel.setShowBadge(false);
        channels.add(downloadChannel);
        NotificationChannel otherChannel = new NotificationChannel("jcys_other",
                "其他通知", NotificationManager.IMPORTANCE_LOW);
        otherChannel.setDescription("其他使用场景通知类别");
        otherChannel.enableLights(false);
        otherChannel.enableVibration(false);
        otherChannel.setShowBadge(false);
        channels.add(otherChannel);
        // Creating channels whose IDs already exist adds no duplicates, so this can run on every
        // start.
        notificationManager.createNotificationChannels(channels);
    }
}
