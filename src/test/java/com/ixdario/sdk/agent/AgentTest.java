/*
 * Robolectric tests that start the SDK on a new temp work dir before each test and stop it after.
 * Each test drives the remote side of the simulated NativeCore, then checks what reaches the
 * agent, the friend listener, CallManager, the foreground activity, the crash dir and the
 * friend-request table. Core records reach listeners on another thread, so a test calls
 * AppHost.deliver, or polls with await, before it asserts on them.
 */
package com.ixdario.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixdario.AppHost;
import com.ixdario.common.notification.NotificationService;
import com.ixdario.controller.ControllerManager;
import com.ixdario.input.CaptureConfig;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.listeners.FriendListener;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Listener callbacks add to this list and the test thread reads it, so record and seen both
     * hold this object's lock.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Only failed adds, connection changes and name results record anything, as "failed <id>
     * <code>", "connected <flag>" and "name <code>"; the other callbacks stay empty, so records
     * the tests don't check add no events.
     */
    private final FriendListener friendListener = new FriendListener() {
        @Override
        public void onFriendRequest(int devType, String id, String name, String message) {
        }

        @Override
        public void onFriendAdded(User user, boolean autoAccepted) {
        }

        @Override
        public void onAddFriendFailed(String id, int code) {
            record("failed " + id + " " + code);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            record("connected " + connected);
        }

        @Override
        public void onFriendName(String id, String name) {
        }

        @Override
        public void onSetNameResult(int code) {
            record("name " + code);
        }

        @Override
        public void onFriendSignature(String id, String signature) {
        }

        @Override
        public void onFriendOnline(String id, int status) {
        }
    };
    private Application app;
    private File workDir;

    private synchronized void record(String event) {
        events.add(event);
    }

    private synchronized boolean seen(String event) {
        return events.contains(event);
    }

    /**
     * The simulated core reads the last character as the device type: '0' a box, any other a
     * phone, so peerId('2') is a phone peer. The fixed part makes 40 hex characters, the length
     * the core accepts.
     */
    private static String peerId(char last) {
        return "ABCDEF0123456789ABCDEF0123456789ABCDEF0" + last;
    }

    /**
     * Calls the callable once at once, then every 10 ms, until it gives something other than null
     * or false or 5 seconds pass. It returns the last value either way, so a timeout shows up as
     * the caller's assert failing.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        T result = value.call();
        while ((result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end) {
            AppHost.sleep(10);
            result = value.call();
        }
        return result;
    }

    /**
     * The listener is added before startSdk so callbacks raised while the SDK starts, such as the
     * connection change, can reach it. The new temp dir holds no saved identity, so the core makes
     * a new ID.
     */
    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        workDir = Files.createTempDirectory("work").toFile();
        ListenerDispatcher.getInstance().addFriendListener(friendListener);
        AppHost.startSdk(app, workDir);
    }

    @After
    public void stopSdk() {
        // ListenerDispatcher is one shared instance that outlives this test object, so without
        // this removal the listener would keep getting later tests' callbacks.
        ListenerDispatcher.getInstance().removeFriendListener(friendListener);
        AppHost.stopSdk();
    }

    @Test
    public void initConnectsAndKeepsTheIdOnTheWorkDir() throws Exception {
        assertTrue(await(() -> seen("connected true")));
        // The ending '1' shows the core was started in phone mode: the simulated core puts '1'
        // after 39 random hex characters.
        String id = AgentHolder.getAgent().getToxID();
        assertEquals(40, id.length());
        assertTrue(id.endsWith("1"));

        AppHost.stopSdk();
        // Stopped, the proxy answers for the core.
        assertEquals("", AgentHolder.getAgent().getToxID());
        // Starting again on the same work dir must give the same ID, because the core reloads it
        // from the identity file there.
        AppHost.startSdk(app, workDir);
        assertEquals(id, AgentHolder.getAgent().getToxID());
    }

    @Test
    public void setAliasReachesTheCoreAndItsResultTheListener() throws Exception {
        // The 0 is the direct result; the name result is a separate record, so "name 0" is only
        // seen after deliver.
        assertEquals(0, AgentHolder.getAgent().setAlias("张三"));
        AppHost.deliver();
        assertTrue(seen("name 0"));
        assertEquals("张三", AgentHolder.getAgent().getAlias());

        // The list is cleared so the earlier "name 0" can't satisfy the check. An empty alias must
        // be refused with -1, send no new name result and leave the stored alias as it was.
        events.clear();
        assertEquals(-1, AgentHolder.getAgent().setAlias(""));
        AppHost.deliver();
        assertFalse(seen("name 0"));
        assertEquals("张三", AgentHolder.getAgent().getAlias());
    }

    @Test
    public void aRefusedFriendRequestReportsItsCodeAndAnInvalidIdIsRefused() throws Exception {
        String stranger = peerId('2');
        // addFriend gives 0 once the request is sent. The refusal arrives as its own record with
        // result -4 and the given error code, which the listener turns into "failed <id> -4".
        assertEquals(0, AgentHolder.getAgent().addFriend(stranger, "", "hi"));
        NativeCore.remoteRefusesFriendRequest(stranger, -4);
        AppHost.deliver();
        assertTrue(seen("failed " + stranger + " -4"));

        assertEquals(-1, AgentHolder.getAgent().addFriend("not an id", "", "hi"));
    }

    @Test
    public void anIncomingCallIsKeptUntilThePeerHangsUp() throws Exception {
        String friend = peerId('4');
        // The peer is made a friend first, under the name the call later shows as displayName; a
        // stranger's call is refused, as the end of this test checks.
        AgentHolder.getAgent().addFriend(friend, "", "");
        NativeCore.remoteAcceptsFriendRequest(friend, "赵六");
        AppHost.deliver();

        int call = NativeCore.remoteCall(friend, 1, 3, 1280, 720);
        AppHost.deliver();
        assertNotNull(CallManager.getInstance().getCall(call));
        assertEquals("赵六", CallManager.getInstance().getCall(call).displayName);

        NativeCore.remoteEndsCall(call, NativeCore.REASON_HUNG_UP);
        AppHost.deliver();
        assertNull(CallManager.getInstance().getCall(call));

        // A stranger's call is refused by the app.
        int strangerCall = NativeCore.remoteCall(peerId('5'), 1, 3, 1280, 720);
        AppHost.deliver();
        assertNull(CallManager.getInstance().getCall(strangerCall));
        // A count of 0 means the refused call must also be ended, not only left out of
        // CallManager.
        assertEquals(0, AgentImpl.getCallCount());
    }

    public static class KeyRecordingActivity extends Activity {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add(keyCode);
            return true;
        }
    }

    @Test
    public void aControlMessageDeliversItsKeyToTheForegroundActivity() {
        // setup() takes the activity to the resumed state, so it is in the foreground when the
        // control message is dispatched.
        KeyRecordingActivity activity = Robolectric.buildActivity(KeyRecordingActivity.class).setup().get();
        ControllerManager.getInstance().start(new CaptureConfig(null, 1080));
        try {
            NativeCore.remoteMessage(peerId('6'), 1, "{\"type\":0,\"action\":0,\"keycode\":" + KeyEvent.KEYCODE_DPAD_CENTER + "}");
            AppHost.deliver();
            assertEquals(List.of(KeyEvent.KEYCODE_DPAD_CENTER), activity.keys);
        } finally {
            ControllerManager.getInstance().stop();
        }
    }

    @Test
    public void anUncaughtExceptionLeavesACrashFileWithTheOwnId() throws Exception {
        File crashDir = new File(app.getExternalFilesDir(null).getParent(), "crash");
        // Thrown on a separate thread so it reaches the default uncaught-exception handler instead
        // of failing the test. join waits until that handler has run, so the file exists before
        // the dir is listed.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();

        File[] files = crashDir.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("ID: " + AgentHolder.getAgent().getToxID()));
    }

    @Test
    public void rejectingAFriendRequestFromItsNotificationTellsTheCoreAndForgetsIt() throws Exception {
        String peer = peerId('7');
        // The incoming request leaves the peer pending in the core. The test stores the matching
        // database row itself, so the reject path has a row to delete.
        NativeCore.remoteFriendRequest(1, peer, "孙七", "hi");
        AppHost.deliver();
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        FriendRequest request = new FriendRequest();
        request.toxID = peer;
        request.name = "孙七";
        db.execute(() -> db.friendRequestDAO().insert(request));

        Intent intent = new Intent(app, NotificationService.class).setAction("action.add.friend.req")
                .putExtra("from_user_id", peer).putExtra("from_user_name", "孙七").putExtra("from_user_type", 1)
                .putExtra("code", peer.hashCode()).putExtra("options", "action_reject");
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);

        assertFalse(NativeCore.hasPendingRequest(peer));
        assertNull(AppHost.query(() -> db.friendRequestDAO().get(peer)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
