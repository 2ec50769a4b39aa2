/*
 * Simulates calls against the native core under Robolectric and checks the call screen and
 * CallManager. Setup starts the SDK, has two friends accept friend requests through NativeCore's
 * remote side, delivers the queued events with AppHost.deliver, and tells ListenerDispatcher to
 * open VideoActivity for calls. Each test then acts as the remote peer through NativeCore,
 * delivers the events, and reads screens, dialogs, toasts and notifications. Teardown destroys
 * every opened screen, clears the activity class, removes leftover calls from the CallManager
 * singleton and stops the SDK, so no call outlives its test.
 */
package com.ixdario.meeting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdario.AppHost;
import com.ixdario.call.ScreenRecordListener;
import com.ixdario.common.service.KeepAppAliveService;
import com.ixdario.meeting.R;
import com.ixdario.meeting.calls.CallInfo;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.ui.activity.VideoActivity;
import com.ixdario.meeting.ui.activity.WebViewActivity;
import com.ixdario.meeting.ui.dialog.UserPickerDialog;
import com.ixdario.nativecore.NativeCore;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.sdk.service.ScreenRecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private static final String FRIEND = "C0FFEE0123456789ABCDEF0123456789ABCDEF01";
    private static final String OTHER = "C0FFEE0123456789ABCDEF0123456789ABCDEF11";
    private Application app;
    private final List<ActivityController<VideoActivity>> screens = new ArrayList<>();

    private VideoActivity open(Intent intent) {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.startSdk(app, Files.createTempDirectory("work").toFile());
        // Each friend is added locally and then accepted by the simulated peer under the name the
        // screens later show.
        for (String[] friend : new String[][]{{FRIEND, "赵六"}, {OTHER, "钱七"}}) {
            AgentHolder.getAgent().addFriend(friend[0], "", "");
            NativeCore.remoteAcceptsFriendRequest(friend[0], friend[1]);
        }
        // Events the native side queued reach the app only when delivered, so every remote action
        // below is followed by deliver.
        AppHost.deliver();
        ListenerDispatcher.getInstance().setActivityClass(VideoActivity.class);
    }

    @After
    public void stopSdk() {
        for (ActivityController<VideoActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        ListenerDispatcher.getInstance().setActivityClass(null);
        // Calls left in the singleton would be seen by the next test, so all of them are removed
        // by index.
        for (CallInfo call : CallManager.getInstance().getCallList()) {
            CallManager.getInstance().removeCallByIndex(call.index);
        }
        AppHost.stopSdk();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * VideoAction 1 opens the screen with the friend picker tagged pick-user. Clicking the row
     * with the given name starts a call to that friend, and idling runs what the click posted.
     */
    private VideoActivity startMeetingWith(String name) {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("VideoAction", 1);
        VideoActivity activity = open(intent);
        UserPickerDialog picker = (UserPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("pick-user");
        for (View item : rows(picker.getDialog().findViewById(R.id.recycler_view))) {
            if (name.equals(((TextView) item.findViewById(R.id.tv_user_name)).getText().toString())) {
                item.performClick();
                break;
            }
        }
        idle();
        return activity;
    }

    @Test
    public void aMeetingCallsThePickedFriendAndHangsUp() {
        VideoActivity activity = startMeetingWith("赵六");
        CallInfo call = CallManager.getInstance().getFirstCall();
        // callPeer maps a call index to its peer id and returns null once the native call is gone.
        assertEquals(FRIEND, NativeCore.callPeer(call.index));
        Dialog calling = ShadowDialog.getLatestDialog();
        assertTrue(calling.isShowing());
        assertTrue(((TextView) calling.findViewById(R.id.tv_operator)).getText().toString().contains("赵六"));

        // Once the peer answers, the calling dialog closes and the call is marked connected.
        NativeCore.remoteAnswers(call.index);
        AppHost.deliver();
        assertFalse(calling.isShowing());
        assertTrue(call.connected);
        assertEquals(2, call.viewIndex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_call_status).getVisibility());
        assertEquals("正在与 赵六 通话", ((TextView) activity.findViewById(R.id.tv_call_status)).getText().toString());
        // The call timer starts from zero on connection.
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.tv_call_time)).getText().toString());
        assertEquals(List.of("赵六"), memberNames(activity));

        // In the background with the call connected, the keep-alive service runs.
        screens.get(0).pause().stop();
        // Every started service is drained, since others may start too; only the keep-alive
        // service is looked for.
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(KeepAppAliveService.class.getName()));
        // The screen is brought back to the front before hanging up, so the click reaches a
        // resumed screen.
        screens.get(0).start().resume();

        // Hanging up ends the native call, removes it from CallManager, empties the member list
        // and finishes the screen.
        activity.findViewById(R.id.iv_hangup).performClick();
        idle();
        assertNull(NativeCore.callPeer(call.index));
        assertEquals(0, CallManager.getInstance().getCallCount());
        assertEquals(List.of(), memberNames(activity));
        assertTrue(activity.isFinishing());
    }

    /** A list's rows, laid out as on a 1000-pixel-wide screen. */
    private static List<View> rows(RecyclerView list) {
        // A RecyclerView makes its rows only in layout, so the list is measured 1000 wide and up
        // to 2000 high, then laid out before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The names rv_user_view shows. */
    private static List<String> memberNames(VideoActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.rv_user_view))) {
            names.add(((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
        }
        return names;
    }

    /** A screen of the app other than the call screen, started. */
    private ActivityController<WebViewActivity> openAScreenOfTheApp() {
        // The URL extra keeps the web screen from finishing during creation. The caller gets the
        // controller so it can stop the screen and put the app in the background.
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("URL", "about:blank")).setup();
    }

    /**
     * The call index comes back through the one-slot array, while the screen is the return value.
     */
    private VideoActivity incomingCall(int[] index) {
        // The app is in front (a screen of it started), so the call opens its screen.
        openAScreenOfTheApp();
        // The simulated peer calls and the app asks to start VideoActivity. The test opens that
        // intent itself because Robolectric records activity starts without running them.
        index[0] = NativeCore.remoteCall(FRIEND, 1, 3, 1280, 720);
        AppHost.deliver();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity activity = open(started);
        // The incoming dialog must name the caller as setup registered it.
        Dialog incoming = ShadowDialog.getLatestDialog();
        assertEquals("赵六", ((TextView) incoming.findViewById(R.id.tv_use_name)).getText().toString());
        return activity;
    }

    @Test
    public void anIncomingCallIsAnsweredOrRejected() {
        int[] index = new int[1];
        VideoActivity activity = incomingCall(index);
        // Accepting answers the call through the native core, and delivering brings back the
        // connection.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        AppHost.deliver();
        assertTrue(CallManager.getInstance().getCall(index[0]).connected);
        assertFalse(activity.isFinishing());

        // The peer hangs up: the reason shows and the screen closes.
        NativeCore.remoteEndsCall(index[0], NativeCore.REASON_HUNG_UP);
        AppHost.deliver();
        // The toast joins the peer's name with the text for the hang-up reason.
        assertEquals("赵六 对方挂断", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        VideoActivity second = incomingCall(index);
        // Rejecting from the dialog ends the native call at once, with no delivery needed, and
        // drops it from CallManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_hangup).performClick();
        assertNull(NativeCore.callPeer(index[0]));
        assertNull(CallManager.getInstance().getCall(index[0]));
        assertTrue(second.isFinishing());
    }

    @Test
    public void answeringFromTheNoticeLeavesAPlainStatusNotice() {
        // The app is in the background (its only screen stopped), so the call raises notice 4096.
        openAScreenOfTheApp().pause().stop();
        int index = NativeCore.remoteCall(FRIEND, 1, 3, 1280, 720);
        AppHost.deliver();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification invite = shadowOf(notifications).getNotification(4096);
        // The invite's expanded view is inflated from its RemoteViews so its right action can be
        // clicked; that starts the call screen, which the test then opens.
        invite.bigContentView.apply(app, null).findViewById(R.id.tv_action_right).performClick();
        open(shadowOf(app).getNextStartedActivity());
        AppHost.deliver();
        assertTrue(CallManager.getInstance().getCall(index).connected);

        // The same id is reused: once the call is answered, the invite is replaced by a plain
        // notice titled with the peer's name and without custom expanded or heads-up views.
        Notification status = shadowOf(notifications).getNotification(4096);
        assertEquals("赵六", status.extras.getString(Notification.EXTRA_TITLE));
        assertNull(status.bigContentView);
        assertNull(status.headsUpContentView);
    }

    @Test
    public void barragesShowOnlyWhileTheirBoxIsChecked() {
        VideoActivity activity = startMeetingWith("钱七");
        CallInfo call = CallManager.getInstance().getFirstCall();
        NativeCore.remoteAnswers(call.index);
        AppHost.deliver();
        master.flame.danmaku.ui.widget.DanmakuView danmaku = activity.findViewById(R.id.danmaku_view);

        NativeCore.remoteBarrage(call.index, "red", "大家好");
        AppHost.deliver();
        // A barrage from the peer lands in the danmaku view while the show box is checked.
        assertEquals(1, danmaku.getDanmakus().size());
        assertEquals("大家好", String.valueOf(danmaku.getDanmakus().get(0).b));

        ((CheckBox) activity.findViewById(R.id.cb_show_barrage)).setChecked(false);
        // With the box unchecked, the view hides and a new barrage is dropped, so the count stays
        // at one.
        NativeCore.remoteBarrage(call.index, "red", "看不见");
        AppHost.deliver();
        assertEquals(1, danmaku.getDanmakus().size());
        assertEquals(View.GONE, danmaku.getVisibility());
    }

    /** The system's screen-capture grant, as the capture dialog returns it. */
    private static Intent captureGrant() {
        // Every call on the proxy returns false for boolean, 0 for int and null otherwise, so code
        // that unboxes a result does not fail on null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // Attaching the proxy lets the binder hand it back locally when the grant is read from the
        // intent extra.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    @Test
    public void sharingTheScreenRecordsIntoACallWithThePeer() {
        Intent recordIntent = new Intent(app, ScreenRecordService.class);
        // The recording service is built directly and its binder registered with the shadow, so
        // the app's bindService receives that binder.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class, recordIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(recordIntent,
                new ComponentName(app, ScreenRecordService.class), service.onBind(recordIntent));
        VideoActivity activity = startMeetingWith("钱七");
        List<String> events = new ArrayList<>();
        ScreenRecordListener listener = new ScreenRecordListener() {
            @Override
            public void onRecordStart() {
                events.add("start");
            }

            @Override
            public void onRecordStop() {
                events.add("stop");
            }
        };

        // shareScreen returns 0 and asks for capture permission through an activity for result;
        // the fake grant is then returned to that request.
        assertEquals(0, AgentHolder.getAgent().shareScreen(activity, FRIEND, true, listener));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, captureGrant());
        int shareCall = -1;
        // The share starts a new call to FRIEND, a peer outside the meeting. The first 16 indexes
        // are scanned for it, keeping the last match.
        for (int i = 0; i < 16; i++) {
            if (FRIEND.equals(NativeCore.callPeer(i))) {
                shareCall = i;
            }
        }
        assertTrue(shareCall >= 0);
        // The listener hears start only once the peer answers the share call.
        NativeCore.remoteAnswers(shareCall);
        AppHost.deliver();
        assertEquals(List.of("start"), events);

        // Stopping reports stop and ends the share call.
        AgentHolder.getAgent().stopRecordScreen();
        idle();
        assertEquals(List.of("start", "stop"), events);
        assertNull(NativeCore.callPeer(shareCall));
    }
}
