/*
 * Exercises app start and the home screen under Robolectric. The start tests go through the
 * launcher: privacy dialog, storage permission, core start and handoff to the home screen. The
 * other tests start the SDK directly on a temporary directory and open MainActivity. Every
 * activity built through open is kept in screens, so teardown can destroy any still alive before
 * AppHost stops the SDK. Friend-request tests play a remote peer through NativeCore, drain work
 * with AppHost.deliver and read the database through AppHost.query. They then check dialogs,
 * notifications keyed by the peer ID's hashCode, and core state.
 */
package com.ixdario.meeting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixdario.AppHost;
import com.ixdario.common.notification.NotificationService;
import com.ixdario.common.widget.SectorMenuView;
import com.ixdario.meeting.R;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.ui.activity.AddFriendActivity;
import com.ixdario.meeting.ui.activity.CameraActivity;
import com.ixdario.meeting.ui.activity.LauncherActivity;
import com.ixdario.meeting.ui.activity.MainActivity;
import com.ixdario.meeting.ui.activity.QRCodeScanActivity;
import com.ixdario.meeting.ui.activity.SettingActivity;
import com.ixdario.meeting.ui.activity.VideoActivity;
import com.ixdario.meeting.ui.activity.VideoPlayerActivity;
import com.ixdario.meeting.ui.activity.WebViewActivity;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.nativecore.NativeCore;
import com.ixdario.sdk.agent.AgentHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
    /**
     * A fixed 40-character peer ID; tests that need several distinct peers change only its last
     * characters.
     */
    private static final String PEER = "FACE00123456789ABCDEF0123456789ABCDEF001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers made by open, in creation order; screens.get(0) and the last element are used to
     * reach the home screen again.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void stopSdk() {
        for (ActivityController<?> screen : screens) {
            // Skips controllers a test has already destroyed, so each activity goes through
            // destroy at most once.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The SDK is stopped only after every screen has been torn down.
        AppHost.stopSdk();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // returned activity is already resumed.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LauncherActivity launch() {
        // Registers AppHost's service binders with the application before the launcher exists, and
        // the intent below mirrors a real launcher start with MAIN and LAUNCHER.
        AppHost.registerServiceBinders(app);
        return open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName()));
    }

    @Test
    public void agreeingGrantingAndStartingReachesTheHomeScreen() {
        LauncherActivity launcher = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        WebView page = privacy.findViewById(R.id.web_view);
        // The privacy page comes from the app's assets. A link in it is expected to open the web
        // screen with the service-agreement title rather than load inside the dialog.
        assertEquals("file:///android_asset/privacy_V1.0.0.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.vendor.example/teamfreefwxy");
        Intent agreement = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("服务协议", agreement.getStringExtra("Title"));

        // The right button agrees and leads straight to a permission request that must include
        // external-storage write.
        privacy.findViewById(R.id.btn_right).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        int[] granted = new int[request.requestedPermissions.length];
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Waits for the core start that the granted result triggers; afterwards the agent is
        // initialised and its work directory sits under external storage, named after the package.
        AppHost.awaitCore();

        assertTrue(AgentHolder.getAgent().isInit());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ExampleVendor/" + app.getPackageName()).getAbsolutePath(),
                NativeCore.workDir());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher hands off to MainActivity and finishes itself.
        assertTrue(launcher.isFinishing());

        // The next start, privacy agreed and storage granted, goes straight to the home screen.
        AppHost.stopSdk();
        LauncherActivity again = launch();
        // The latest dialog is still the one from the first start, so no new privacy dialog was
        // created once the policy was agreed.
        assertSame(privacy, ShadowDialog.getLatestDialog());
        AppHost.awaitCore();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingThePrivacyPolicyEndsTheStart() {
        LauncherActivity launcher = launch();
        // The left button declines the policy; after the looper drains, the launcher finishes and
        // the agent was never initialised.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        idle();
        assertTrue(launcher.isFinishing());
        assertFalse(AgentHolder.getAgent().isInit());
    }

    private MainActivity home() throws Exception {
        // Starts the SDK directly on a fresh temporary directory, skipping the launcher's dialog
        // and permission steps.
        AppHost.startSdk(app, Files.createTempDirectory("work").toFile());
        return open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    @Test
    public void theFanMenuOpensTheCameraTheMeetingAndTheScanner() throws Exception {
        MainActivity main = home();
        SectorMenuView menu = main.findViewById(R.id.smv_bottom_menu);
        // Exactly three items, which the test reaches by index 0, 1 and 2.
        assertEquals(3, menu.getChildCount());

        menu.getChildAt(0).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        menu.getChildAt(1).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Two denied results, one for each permission granted later, make the meeting item show
        // the refusal toast and start nothing.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("您已拒绝摄像头或录音权限，会议功能不可用", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With camera and audio granted, the same click starts VideoActivity with VideoAction 1.
        menu.getChildAt(1).performClick();
        Intent meeting = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(1, meeting.getIntExtra("VideoAction", 0));

        menu.getChildAt(2).performClick();
        // The scanner is started for a result, so each later scan outcome is fed back through
        // receiveResult on this intent.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        String qr = "{\"type\":1,\"toxID\":\"" + PEER + "\",\"name\":\"孙七\"}";
        // A "tox:" result opens AddFriendActivity, with the text after the prefix passed unchanged
        // as Content.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "tox:" + qr));
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddFriendActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(qr, add.getStringExtra("Content"));

        // A "player:" result holding JSON opens the player. The play URL is a fixed server prefix
        // joined with the url field, the anchor name is passed on, and the room name is that name
        // plus a fixed suffix.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "player:{\"anchorName\":\"主播\",\"url\":\"/live/" + PEER + "\"}"));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("rtmp://pili-live-rtmp.example/live/" + PEER, player.getStringExtra("PlayURL"));
        assertEquals("主播", player.getStringExtra("AnchorName"));
        assertEquals("主播的直播会议", player.getStringExtra("RoomName"));

        // Cleared so that a leftover started intent cannot satisfy the null check below.
        shadowOf(main).clearNextStartedActivities();
        // "player:" followed by text that is not JSON starts nothing, while an empty result shows
        // the recognition-failure toast.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "player:主播"));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
        assertEquals("二维码识别失败，请重试", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.iv_setting).performClick();
        // The settings start is checked only after the looper drains, so it is not expected
        // synchronously.
        idle();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addingAFriendReachesTheCoreAndTheAcceptanceTheHomeScreen() throws Exception {
        home();
        AddFriendActivity add = open(AddFriendActivity.class, new Intent(app, AddFriendActivity.class));
        // A null view is passed; with the ID field empty, the screen toasts and stays open.
        add.onAddFriend(null);
        assertEquals("请输入好友的Tox ID", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.et_input_tox_id)).setText(PEER);
        ((EditText) add.findViewById(R.id.et_input_remark)).setText("我是张三");
        add.onAddFriend(null);
        // A filled ID and remark send the request and finish the screen at once, before any answer
        // arrives.
        assertTrue(add.isFinishing());
        // Plays the peer accepting; after delivery the success toast shows and the peer is stored
        // in the user table.
        NativeCore.remoteAcceptsFriendRequest(PEER, "孙七");
        AppHost.deliver();
        assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppHost.query(() -> AbstractDatabase.getInstance(null).userDAO().get(PEER)));
    }

    /**
     * Plays an incoming request from the given peer. It checks both the dialog's name and the
     * stored request row before returning the dialog for the caller to answer.
     */
    private Dialog friendRequest(String peer) {
        NativeCore.remoteFriendRequest(1, peer, "周八", "加个好友");
        AppHost.deliver();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("周八", ((TextView) dialog.findViewById(R.id.tv_use_name)).getText().toString());
        assertNotNull(AppHost.query(() -> AbstractDatabase.getInstance(null).friendRequestDAO().get(peer)));
        return dialog;
    }

    @Test
    public void aFriendRequestIsAnsweredFromItsDialogOrItsNotification() throws Exception {
        ActivityController<?> homeScreen;
        home();
        // Taken as the last controller because home() added it last; it is stopped and restarted
        // later.
        homeScreen = screens.get(screens.size() - 1);
        String accepted = "FACE00123456789ABCDEF0123456789ABCDEF011";
        // Agreeing makes the peer a friend in the core and in UserManager, and removes the stored
        // request.
        friendRequest(accepted).findViewById(R.id.btn_agree).performClick();
        AppHost.deliver();
        assertTrue(NativeCore.isFriend(accepted));
        assertNotNull(UserManager.getInstance().findUser(accepted));
        assertNull(AppHost.query(() -> AbstractDatabase.getInstance(null).friendRequestDAO().get(accepted)));

        String rejected = "FACE00123456789ABCDEF0123456789ABCDEF021";
        // Rejecting clears both the pending request in the core and the stored row, with no
        // deliver call needed.
        friendRequest(rejected).findViewById(R.id.btn_reject).performClick();
        assertFalse(NativeCore.hasPendingRequest(rejected));
        assertNull(AppHost.query(() -> AbstractDatabase.getInstance(null).friendRequestDAO().get(rejected)));

        // In the background the request becomes a notification; its tap brings the home screen.
        homeScreen.pause().stop();
        String later = "FACE00123456789ABCDEF0123456789ABCDEF031";
        NativeCore.remoteFriendRequest(1, later, "吴九", "hi");
        AppHost.deliver();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is the peer ID's hashCode, so each peer gets its own notification.
        Notification notice = shadowOf(notifications).getNotification(later.hashCode());
        assertEquals("吴九", notice.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved intent goes to the restarted home screen as a new intent,
        // which opens the request dialog for that peer.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        homeScreen.start().resume().newIntent(tap);
        assertEquals("吴九", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_use_name)).getText().toString());
    }

    @Test
    public void eachWaitingNoticeRejectsItsOwnRequest() throws Exception {
        home();
        // Stopping the home screen first makes both requests arrive as notifications instead of
        // dialogs.
        screens.get(0).pause().stop();
        String first = "FACE00123456789ABCDEF0123456789ABCDEF041";
        String second = "FACE00123456789ABCDEF0123456789ABCDEF051";
        NativeCore.remoteFriendRequest(1, first, "郑十", "hi");
        NativeCore.remoteFriendRequest(1, second, "王五", "hi");
        AppHost.deliver();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(first.hashCode());
        // Cleared so that the next started service is the one sent by the left action.
        shadowOf(app).clearStartedServices();
        // Inflates the expanded layout from the notification's RemoteViews and clicks its left
        // action, which starts NotificationService with a reject intent.
        notice.bigContentView.apply(app, null).findViewById(R.id.tv_action_left).performClick();
        Intent reject = shadowOf(app).getNextStartedService();
        // Builds the service with that intent and gives it one start command, as the system would.
        Robolectric.buildService(NotificationService.class, reject).create().startCommand(0, 1);
        AppHost.deliver();

        // Only the first peer's request is rejected and its notification removed; the second stays
        // pending in the core, notified and stored.
        assertFalse(NativeCore.hasPendingRequest(first));
        assertNull(shadowOf(notifications).getNotification(first.hashCode()));
        assertTrue(NativeCore.hasPendingRequest(second));
        assertNotNull(shadowOf(notifications).getNotification(second.hashCode()));
        assertNotNull(AppHost.query(() -> AbstractDatabase.getInstance(null).friendRequestDAO().get(second)));
    }

    @Test
    public void aRequestWhileScanningShowsOnTheScanner() throws Exception {
        MainActivity main = home();
        // Builds the scan intent the way the ZXing integration does, with QRCodeScanActivity as
        // the capture screen, so the scanner runs on top of the home screen.
        Intent scan = new IntentIntegrator(main).setCaptureActivity(QRCodeScanActivity.class).createScanIntent();
        QRCodeScanActivity scanner = open(QRCodeScanActivity.class, scan);
        // A request arriving while the scanner is open shows its dialog there, and the scanner
        // keeps running.
        assertTrue(friendRequest(PEER).isShowing());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void withoutNetworkTheBannerShowsAndBackLeavesTheHomeScreenRunning() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set before home(), so the home screen finds no connection from its
        // first check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = home();
        TextView banner = main.findViewById(R.id.tv_network_status);
        assertEquals("网络连接不可用", banner.getText().toString());
        assertEquals(ViewGroup.VISIBLE, banner.getVisibility());

        // Back on the home screen does not finish it, even with the network banner showing.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
