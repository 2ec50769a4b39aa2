/*
 * Runs as a started service that moves itself to the foreground as soon as it is created. Its
 * notification shows the app name and a fixed running-in-background text, and binding is refused
 * by returning null.
 */
package com.ixdario.common.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ixdario.meeting.R;

public class KeepAppAliveService extends Service {
    public KeepAppAliveService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1; startForeground needs a nonzero id.
        startForeground(1, createNotification());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification createNotification() {
        String appName = getString(R.string.app_name);
        String description = "正在后台运行中...";
        String channelId = "jcys_other";
        return new NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appName)
                .setContentText(description)
                .build();
    }
}
