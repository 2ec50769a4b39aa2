/*
 * Builds and posts the app's custom-layout notifications for friend requests, incoming video calls
 * and call-state updates, and opens the system notification settings. One lazily created instance
 * holds the application context, a NotificationManagerCompat and the app name, and every notify
 * method reuses them. Friend-request notices are keyed by a hash of the sender's ID, so several
 * can coexist. The call notice, its state update and its cancel all share the fixed id 4096, so
 * each one replaces or removes the one before. Buttons in the expanded and heads-up layouts fire
 * PendingIntents that reach either NotificationService or the caller's activity class.
 */
package com.ixdario.common.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixdario.common.utils.Device;
import com.ixdario.meeting.MainApplication;
import com.ixdario.meeting.R;
import com.ixdario.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class NotificationHelper {

    /**
     * Serializes first-time creation, so two threads racing into getInstance build only one
     * helper.
     */
    private static final Object LOCK = new Object();
    private static NotificationHelper instance = null;

    /**
     * The application context, not a caller's context, so the singleton keeps no reference to a
     * short-lived activity.
     */
    private final Context context;
    private final NotificationManagerCompat notificationManager;
    /**
     * Read once at construction and reused in every notice header.
     */
    private final String appName;

    /**
     * Requires MainApplication.getInstance() to return the running application, so getInstance()
     * must not run before that is set up.
     */
    private NotificationHelper() {
        this.context = MainApplication.getInstance().getApplicationContext();
        this.notificationManager = NotificationManagerCompat.from(this.context);
        this.appName = context.getString(R.string.app_name);
    }

    /**
     * The unsynchronized test skips locking once the instance exists. The second test, inside the
     * lock, stops a thread that waited on the lock from building a second helper.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Reports the user's app-wide notification switch, not the setting of any single channel.
     */
    public boolean isNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Always uses ACTION_APP_NOTIFICATION_SETTINGS but picks the extras by API level. On 8.0 and
     * later the package goes in EXTRA_APP_PACKAGE; on 5.0 to 7.1 it goes in the app_package and
     * app_uid extras; below 5.0 the intent carries a package URI and FLAG_ACTIVITY_NEW_TASK. The
     * caller's context starts the activity.
     */
    public void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        // 直接跳转到应用通知设置的代码
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // 5.0
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    /**
     * The notification id and the content request code are both fromUserId.hashCode(), so a repeat
     * request from the same user replaces the earlier notice instead of stacking, and fromUserId
     * must not be null. The same bundle of sender fields rides on the tap intent and on both
     * button intents, so whichever fires knows who asked.
     */
    public void notifyAddFriendRequest(String fromUserId, String fromUserName,
                                       int fromUserType, Class<? extends ContextWrapper> cls) {
        final int code = fromUserId.hashCode();
        // Time is shown as HH:mm in GMT+8 whatever the device zone, so at 06:30 UTC the header
        // reads 14:30. A new formatter on each call means no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.CHINA);
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String time = df.format(new Date());
        Bundle bundle = new Bundle();
        bundle.putString("from_user_id", fromUserId);
        bundle.putString("from_user_name", fromUserName);
        bundle.putInt("from_user_type", fromUserType);

        Intent intent = new Intent(context, cls);
        intent.putExtras(bundle);
        intent.putExtra("action", "action.add.friend.req");
        // When a PendingIntent with the same request code and an equal intent already exists,
        // FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent answerIntent = new Intent(context, NotificationService.class);
        answerIntent.putExtras(bundle);
        // Both button intents carry code, the id this notice is posted under, next to the sender
        // fields.
        answerIntent.putExtra("code", code);
        answerIntent.putExtra("options", "action_answer");
        answerIntent.setAction("action.add.friend.req");
        // Each notice's buttons get request codes of their own, derived from its code; fixed ones
        // would let the newest notice's extras replace the buttons of every earlier one.
        PendingIntent answerPendingIntent = PendingIntent.getService(
                context, code * 2, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(context, NotificationService.class);
        rejectIntent.putExtras(bundle);
        rejectIntent.putExtra("code", code);
        rejectIntent.putExtra("options", "action_reject");
        rejectIntent.setAction("action.add.friend.req");
        // Example: a hashCode of 7 gives notice id 7, content request code 7, answer code 14 and
        // reject code 15. Int multiplication wraps for large hash values.
        PendingIntent rejectPendingIntent = PendingIntent.getService(
                context, code * 2 + 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A fromUserType of 0 selects the box icon; any other value selects the mobile icon.
        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), fromUserType == 0
                ? R.drawable.ic_box_icon : R.drawable.ic_mobile_icon);

        // The collapsed layout has no button row, so accept and reject can only be reached from
        // the expanded view.
        RemoteViews compactRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        compactRemoteView.setTextViewText(R.id.tv_title, fromUserName);
        compactRemoteView.setTextViewText(R.id.tv_message, "请求添加您为好友");
        compactRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        // The header (small icon, app name and time) is filled only when the Device check returns
        // false.
        if (!Device.getInstance().isVivoDevice()) {
            compactRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
            compactRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_friend_dark);
            compactRemoteView.setTextViewText(R.id.tv_app_name, appName);
            compactRemoteView.setTextViewText(R.id.tv_time, time);
        }

        RemoteViews expandedRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        expandedRemoteView.setTextViewText(R.id.tv_title, fromUserName);
        expandedRemoteView.setTextViewText(R.id.tv_message, "请求添加您为好友");
        expandedRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        // Only the expanded view shows the divider and the button row, with reject on the left and
        // accept on the right.
        expandedRemoteView.setViewVisibility(R.id.view_action_split, View.VISIBLE);
        expandedRemoteView.setViewVisibility(R.id.layout_action, View.VISIBLE);
        expandedRemoteView.setTextViewText(R.id.tv_action_left, "拒绝");
        expandedRemoteView.setTextViewText(R.id.tv_action_right, "同意");
        expandedRemoteView.setOnClickPendingIntent(R.id.tv_action_left, rejectPendingIntent);
        expandedRemoteView.setOnClickPendingIntent(R.id.tv_action_right, answerPendingIntent);
        if (!Device.getInstance().isVivoDevice()) {
            expandedRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
            expandedRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_friend_dark);
            expandedRemoteView.setTextViewText(R.id.tv_app_name, appName);
            expandedRemoteView.setTextViewText(R.id.tv_time, time);
        }

        // The heads-up view always fills its header, whatever the device, and wires no buttons.
        RemoteViews headsUpRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        headsUpRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
        headsUpRemoteView.setTextViewText(R.id.tv_app_name, appName);
        headsUpRemoteView.setTextViewText(R.id.tv_time, time);
        headsUpRemoteView.setTextViewText(R.id.tv_title, fromUserName);
        headsUpRemoteView.setTextViewText(R.id.tv_message, "请求添加您为好友");
        headsUpRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        headsUpRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_friend_dark);

        // Posted on jcys_notify, which must already exist on 8.0 and later for the notice to show.
        // Auto-cancel removes the notice once its content is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jcys_notify")
                .setContentTitle(fromUserName)
                .setContentText("请求添加您为好友")
                .setSmallIcon(R.drawable.ic_notification_friend)
                .setLargeIcon(largeBitmap)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCustomHeadsUpContentView(headsUpRemoteView) // 定义通知的 heads-up view
                .setCustomContentView(compactRemoteView)
                .setCustomBigContentView(expandedRemoteView)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        // From 8.0 on, the channel's importance and settings apply. Below that, the defaults and
        // PRIORITY_HIGH set on the notice itself supply sound, vibration and heads-up display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Android 8.0
            builder.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        Log.info("BYNotificationManager", "notifyCallRequest: code = " + code);
        notificationManager.notify(code, builder.build());
    }

    /**
     * Only one call notice exists at a time: it is posted under the fixed id 4096, which
     * updateCallState reuses and cancelCallNotification removes. A tap opens cls with
     * action.friend.call.req. Accept also opens cls, with options set to action_answer, while
     * reject goes to NotificationService.
     */
    public void notifyVideoCallRequest(String fromUserId, String fromUserName, int fromUserType,
                                       int callId, int room, Class<? extends Activity> cls) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.CHINA);
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String time = df.format(new Date());

        Intent intent = new Intent(context, cls);
        intent.putExtra("call_id", callId);
        intent.setAction("action.friend.call.req");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 4096, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent answerIntent = new Intent(context, cls);
        answerIntent.putExtra("call_id", callId);
        answerIntent.putExtra("options", "action_answer");
        answerIntent.setAction("action.friend.call.req");
        // Its own request code: with the content intent's, the two would be one PendingIntent and a
        // tap on the notice would answer the call.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                context, 4097, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(context, NotificationService.class);
        rejectIntent.putExtra("call_id", callId);
        // 4096 is the id the call notice is posted under, and the reject intent passes it along
        // with callId.
        rejectIntent.putExtra("code", 4096);
        rejectIntent.putExtra("options", "action_reject");
        rejectIntent.setAction("action.friend.call.req");
        PendingIntent rejectPendingIntent = PendingIntent.getService(
                context, 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), fromUserType == 0
                ? R.drawable.ic_box_icon : R.drawable.ic_mobile_icon);

        RemoteViews compactRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        compactRemoteView.setTextViewText(R.id.tv_title, fromUserName);
        compactRemoteView.setTextViewText(R.id.tv_message, "邀请您进行视频通话");
        compactRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        if (!Device.getInstance().isVivoDevice()) {
            compactRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
            compactRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_call_dark);
            compactRemoteView.setTextViewText(R.id.tv_app_name, appName);
            compactRemoteView.setTextViewText(R.id.tv_time, time);
        }

        RemoteViews expandedRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        expandedRemoteView.setTextViewText(R.id.tv_title, fromUserName);
        expandedRemoteView.setTextViewText(R.id.tv_message, "邀请您进行视频通话");
        expandedRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        expandedRemoteView.setViewVisibility(R.id.view_action_split, View.VISIBLE);
        expandedRemoteView.setViewVisibility(R.id.layout_action, View.VISIBLE);
        expandedRemoteView.setTextViewText(R.id.tv_action_left, "拒绝");
        expandedRemoteView.setTextViewText(R.id.tv_action_right, "接听");
        expandedRemoteView.setOnClickPendingIntent(R.id.tv_action_left, rejectPendingIntent);
        expandedRemoteView.setOnClickPendingIntent(R.id.tv_action_right, answerPendingIntent);
        if (!Device.getInstance().isVivoDevice()) {
            expandedRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
            expandedRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_call_dark);
            expandedRemoteView.setTextViewText(R.id.tv_app_name, appName);
            expandedRemoteView.setTextViewText(R.id.tv_time, time);
        }

        // The heads-up view uses a separate call layout whose reject and answer controls fire the
        // same PendingIntents as the expanded view's buttons.
        RemoteViews headsUpRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_call_heads_up);
        headsUpRemoteView.setTextViewText(R.id.tv_content, fromUserName + " 来电");
        headsUpRemoteView.setOnClickPendingIntent(R.id.iv_reject, rejectPendingIntent);
        headsUpRemoteView.setOnClickPendingIntent(R.id.iv_answer, answerPendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jcys_notify")
                .setContentTitle(fromUserName)
                .setContentText("邀请您进行视频通话")
                .setSmallIcon(R.drawable.ic_notification_call)
                .setLargeIcon(largeBitmap)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setCustomHeadsUpContentView(headsUpRemoteView) // 定义通知的 heads-up view
                .setCustomContentView(compactRemoteView)
                .setCustomBigContentView(expandedRemoteView)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        // Ongoing stops the notice from being swiped away. On devices flagged by the Device check
        // it stays dismissible.
        if (!Device.getInstance().isVivoDevice()) {
            builder.setOngoing(true);
        }
        // Below 8.0 the defaults give vibration and lights but no sound, unlike the DEFAULT_ALL
        // used for friend requests.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Android 8.0
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        Log.info("BYNotificationManager", "notifyFriendRequest: code = " + 4096);
        notificationManager.notify(4096, builder.build());
    }

    /**
     * Overwrites whatever holds id 4096, normally the incoming-call notice, with an ongoing status
     * notice showing title and message. It sets no expanded or heads-up view, so it has no
     * buttons.
     */
    public void updateCallState(int callId, String title, String message, Class<? extends Activity> cls) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.CHINA);
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String time = df.format(new Date());

        Intent intent = new Intent(context, cls);
        intent.putExtra("action", "action.friend.call.state");
        // Same request code 4096 as the incoming-call tap intent, but the marker goes in an extra
        // named action and no intent action is set. The two intents therefore don't compare equal,
        // and this one doesn't overwrite the other's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 4096, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Always the mobile icon, since no caller type is passed in.
        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mobile_icon);

        RemoteViews compactRemoteView = new RemoteViews(
                context.getPackageName(), R.layout.layout_friend_notification);
        compactRemoteView.setTextViewText(R.id.tv_title, title);
        compactRemoteView.setTextViewText(R.id.tv_message, message);
        compactRemoteView.setImageViewBitmap(R.id.iv_large_icon, largeBitmap);
        if (!Device.getInstance().isVivoDevice()) {
            compactRemoteView.setViewVisibility(R.id.layout_header, View.VISIBLE);
            compactRemoteView.setTextViewText(R.id.tv_app_name, appName);
            compactRemoteView.setTextViewText(R.id.tv_time, time);
            compactRemoteView.setImageViewResource(R.id.iv_small_icon, R.drawable.ic_notification_call_dark);
        }

        // Ongoing with auto-cancel off, so neither a swipe nor a tap clears it. Only another
        // notify on 4096, cancelCallNotification or cancelAllNotifications removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jcys_notify")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_call)
                .setLargeIcon(largeBitmap)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setCustomContentView(compactRemoteView)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        Log.info("BYNotificationManager", "updateCallState: code = " + 4096);
        notificationManager.notify(4096, builder.build());
    }

    /**
     * Removes whichever call or call-state notice last used id 4096. Friend-request notices keep
     * their own ids and stay.
     */
    public void cancelCallNotification() {
        Log.info("BYNotificationManager", "cancelCallNotification: code = 4096");
        notificationManager.cancel(4096);
    }

    /**
     * Clears every notice this app has posted, including friend requests.
     */
    public void cancelAllNotifications() {
        Log.info("BYNotificationManager", "cancelAllNotification");
        notificationManager.cancelAll();
    }

}
