/*
 * Runs the call screen: it drives the agent from AgentHolder and keeps CallManager's call records
 * in step with six slot views. An intent either opens a friend picker that places a call, or finds
 * an incoming call to answer at once or offer in a dialog; every dialog is tagged by call index so
 * that any path that ends the call can dismiss it. SDK callbacks arrive off the main thread and
 * are posted with runOnUiThread before they touch views or CallInfo fields. Every call end goes
 * through removeCall, which frees the call's slots, drops its record and closes the screen once
 * CallManager holds no calls. The screen registers with ListenerDispatcher in onCreate and
 * unregisters in onDestroy.
 */
package com.ixdario.meeting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.notification.NotificationHelper;
import com.ixdario.common.utils.AppConfig;
import com.ixdario.meeting.R;
import com.ixdario.meeting.calls.CallInfo;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.display.FixSurfaceView;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.listeners.CallEventListener;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.live.DanmakuParser;
import com.ixdario.meeting.live.MessageListener;
import com.ixdario.meeting.live.bean.LiveMessage;
import com.ixdario.meeting.ui.adapter.UserAdapter;
import com.ixdario.meeting.ui.dialog.CallingOutDialog;
import com.ixdario.meeting.ui.dialog.IncomingCallDialog;
import com.ixdario.meeting.ui.dialog.UserPickerDialog;
import com.ixdario.meeting.ui.surface.SurfaceLayouts;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.media.BaseCodec;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.d;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The call and meeting screen: calls a friend picked from the list (extra VideoAction=1), or
 * answers the incoming call ListenerDispatcher or the call notification opens it for; shows each
 * connected call's video in its view slot, the local camera, the call time, and the barrages of
 * the call or of the live room.
 */
public class VideoActivity extends BaseActivity implements CallEventListener, MessageListener {
    private static final String TAG = "VideoActivity";
    /** Slot views by view index: 0 full screen, 1 the local camera, 2..5 the calls' video and shares. */
    private static final int[] SURFACE_IDS = {R.id.surface_view_0, R.id.surface_view_1, R.id.surface_view_2,
            R.id.surface_view_3, R.id.surface_view_4, R.id.surface_view_5};
    /** Video channels: a call's camera and its shared screen. */
    private static final int CHANNEL_CAMERA = 0;
    private static final int CHANNEL_SHARE = 2;

    RelativeLayout rootLayout;
    ImageView ivChangeCamera;
    LinearLayout layoutCall;
    TextView tvCallStatus;
    TextView tvCallTime;
    RecyclerView rvUserView;
    LinearLayout layoutTopBar;
    LinearLayout layoutControl;
    AppCompatCheckBox cbRemoteCamera;
    AppCompatCheckBox cbRemoteShare;
    AppCompatCheckBox cbShowBarrage;
    SurfaceView surfaceTemp;
    DanmakuView danmakuView;
    TextView tvNetStatus;

    /**
     * Main-thread handler that carries the once-a-second call timer; onDestroy clears everything
     * posted to it so that no tick runs after the views are gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled in onCreate in SURFACE_IDS order, so surfaces[i] is the view whose view index and
     * position index are both i; call records store these indexes to find their slot.
     */
    private final FixSurfaceView[] surfaces = new FixSurfaceView[SURFACE_IDS.length];
    private final DanmakuContext danmakuContext = DanmakuContext.create();
    /**
     * Connected members shown in rvUserView; the same list object is handed to every UserAdapter,
     * and updateMembers rebuilds it in place.
     */
    private final List<User> members = new ArrayList<>();
    /**
     * elapsedRealtime of the first call that connected; the timer counts from it, and because that
     * clock does not jump with wall-clock changes the shown duration stays steady.
     */
    private long connectedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Registered before handleIntent runs, so callbacks for a call placed or answered below
        // already reach this screen; the live session set here is cleared with null in onDestroy.
        ListenerDispatcher.getInstance().addCallListener(this);
        ListenerDispatcher.getInstance().setLiveSession(this);

        // Each slot gets its index twice, as view index and as position index, plus layout params
        // that SurfaceLayouts derives from that same index.
        for (int i = 0; i < SURFACE_IDS.length; i++) {
            surfaces[i] = findViewById(SURFACE_IDS[i]);
            surfaces[i].setViewIndex(i);
            surfaces[i].setPositionIndex(i);
            surfaces[i].setLayoutParams(SurfaceLayouts.createLayoutParams(getResources(), i));
        }
        // The local camera opens once its view has a surface.
        Size size = AppConfig.getInstance().videoSize;
        FixSurfaceView local = surfaces[1];
        local.setNormalMode();
        local.setTitle("我");
        // Puts the small local preview above the other surface views, which would otherwise cover
        // it.
        local.setZOrderMediaOverlay(true);
        // Camera 0 at the configured video size, with a bitrate BaseCodec derives from that size
        // and the current screen orientation; the arguments are fixed now, so a later change of
        // AppConfig.videoSize does not reach this camera.
        local.setSurfaceCreatedListener(new LocalCameraSurfaceListener(this, 0, size.getWidth(), size.getHeight(),
                BaseCodec.getBitrate(size.getWidth(), size.getHeight(), 1), getResources().getConfiguration().orientation));

        rvUserView.setLayoutManager(new LinearLayoutManager(this));
        rvUserView.setAdapter(new UserAdapter<>(members, false, true));
        ivChangeCamera.setOnClickListener(v -> AgentHolder.getAgent().changeCamera());
        // Toggling shows or hides only the slots of calls that exist now; bindCallView reads the
        // same boxes, so slots bound later follow them.
        cbRemoteCamera.setOnCheckedChangeListener((button, checked) -> showCallViews(false, checked));
        cbRemoteShare.setOnCheckedChangeListener((button, checked) -> showCallViews(true, checked));
        // While unchecked, showBarrage drops incoming barrages instead of queueing them.
        cbShowBarrage.setOnCheckedChangeListener((button, checked) -> danmakuView.setVisibility(checked ? View.VISIBLE : View.GONE));
        danmakuView.prepare(danmakuContext);

        // Runs after the views and listeners are set up, since placing or answering a call reaches
        // code that uses them.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent for any later reader, because the
        // activity is reused rather than recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    private void handleIntent(Intent intent) {
        // VideoAction 1 starts an outgoing call; any other value, including a missing extra that
        // reads as 0, takes the incoming path.
        if (intent.getIntExtra("VideoAction", 0) == 1) {
            UserPickerDialog picker = UserPickerDialog.newInstance(AgentHolder.getAgent().getToxID(), false, "选择参会人");
            // Tap and long tap both place the call.
            picker.setListener(new UserPickerDialog.OnUserSelectListener() {
                @Override
                public void onUserSelected(User user) {
                    callFriend(user);
                }

                @Override
                public void onUserLongSelected(User user) {
                    callFriend(user);
                }
            });
            // showNow adds the dialog synchronously, so it is on screen before this method
            // returns.
            picker.showNow(getSupportFragmentManager(), "pick-user");
            return;
        }
        // An incoming call: named by the notification, else the one waiting for an answer.
        CallInfo call = CallManager.getInstance().getCall(intent.getIntExtra("call_id", -1));
        if (call == null) {
            // Picks an incoming call that is not yet connected; with several waiting, the last one
            // in getCallList order wins, because the loop keeps overwriting.
            for (CallInfo waiting : CallManager.getInstance().getCallList()) {
                if (waiting.incoming && !waiting.connected) {
                    call = waiting;
                }
            }
        }
        if (call == null) {
            // With nothing to answer and no other call the screen closes; if other calls exist it
            // stays on them.
            if (CallManager.getInstance().getCallCount() == 0) {
                finish();
            }
            return;
        }
        // The answer action goes straight to acceptCall without a dialog; any other options value
        // shows the incoming-call dialog.
        if ("action_answer".equals(intent.getStringExtra("options"))) {
            answer(call);
        } else {
            showIncomingCall(call);
        }
    }

    private void callFriend(User user) {
        Size size = AppConfig.getInstance().videoSize;
        int mediaType = AppConfig.getInstance().getCallMediaType();
        // A negative result is an error code for getOperationError; otherwise it is the call index
        // that keys the CallManager record and the dialog tag.
        int index = AgentHolder.getAgent().sendCallRequest(user.toxID, mediaType, mediaType, size, "");
        if (index < 0) {
            showToast("呼叫失败：" + AgentHolder.getOperationError(index));
            // Closes the screen only if no other call is going on.
            finishWithoutCalls();
            return;
        }
        CallInfo call = CallManager.getInstance().getOrCreateCall(index, user.devType, mediaType, false);
        // call.user lets updateMembers find the friend later, and displayName titles the slot and
        // the status text.
        call.user = user.toxID;
        call.displayName = user.name;
        CallingOutDialog.Builder builder = new CallingOutDialog.Builder(this)
                .setOperatorName("正在呼叫 " + user.name + "…")
                .setAvatar(user.getIconRes())
                .setLeftButton("取消", v -> hangup(index));
        // Tagged by call index, so index 3 gives call-3, and onConnected or removeCall can dismiss
        // it without holding the dialog.
        disposableManager.createAndShow(dialogTag(index), builder);
    }

    private void showIncomingCall(CallInfo call) {
        // The caller may be unknown to UserManager, in which case a default avatar is shown.
        User user = UserManager.getInstance().findUser(call.user);
        IncomingCallDialog.Builder builder = new IncomingCallDialog.Builder(this)
                .setTitle("来电")
                .setUserName(call.displayName)
                .setStatus("邀请您进行视频通话")
                .setAvatar(user != null ? user.getIconRes() : R.drawable.ic_mobile_icon)
                .setHangupButton("拒绝", R.drawable.bg_red_btn_selector, v -> reject(call))
                .setAcceptButton("接听", R.drawable.bg_green_btn_selector, v -> answer(call));
        disposableManager.createAndShow(dialogTag(call.index), builder);
    }

    private static String dialogTag(int callIndex) {
        return "call-" + callIndex;
    }

    private void answer(CallInfo call) {
        int result = AgentHolder.getAgent().acceptCall(call.index, call.mediaType, AppConfig.getInstance().videoSize);
        // 0 means accepted; the dialog then stays until onCallConnected dismisses it. On failure
        // the record is dropped, which may also close the screen.
        if (result != 0) {
            showToast("接听失败：" + AgentHolder.getOperationError(result));
            removeCall(call.index);
        }
    }

    private void reject(CallInfo call) {
        // 0: the callee refused
        AgentHolder.getAgent().rejectCall(call.index, 0);
        removeCall(call.index);
    }

    private void hangup(int callIndex) {
        AgentHolder.getAgent().hangupCall(callIndex);
        removeCall(callIndex);
    }

    /** Hangs up every call and leaves. */
    private void hangupAll() {
        List<CallInfo> calls = CallManager.getInstance().getCallList();
        // Several calls end with one hangupAllCall and a single call is hung up by index; with no
        // calls only the finish below runs.
        if (calls.size() > 1) {
            AgentHolder.getAgent().hangupAllCall();
        } else if (calls.size() == 1) {
            AgentHolder.getAgent().hangupCall(calls.get(0).index);
        }
        // Local records are removed here at once, without waiting for the SDK to report each
        // hangup.
        for (CallInfo call : calls) {
            removeCall(call.index);
        }
        // Leaves even when there were no calls to remove.
        finish();
    }

    /** The screen removes ended calls itself while it is registered with ListenerDispatcher. */
    private void removeCall(int callIndex) {
        // Dismissed first, so an invite or outgoing dialog never outlives its call.
        disposableManager.dismissDialog(dialogTag(callIndex));
        CallInfo call = CallManager.getInstance().getCall(callIndex);
        if (call != null) {
            // Both the camera slot and the share slot are freed; releaseView ignores indexes that
            // isSharedViewIndex rejects, so a call without a share slot passes through.
            releaseView(call.viewIndex);
            releaseView(call.shareViewIndex);
            CallManager.getInstance().removeCallByIndex(callIndex);
        }
        // The call notification goes only once no call is left.
        if (CallManager.getInstance().getCallCount() == 0) {
            NotificationHelper.getInstance().cancelCallNotification();
        }
        updateMembers();
        finishWithoutCalls();
    }

    private void finishWithoutCalls() {
        if (CallManager.getInstance().getCallCount() == 0) {
            finish();
        }
    }

    private void releaseView(int viewIndex) {
        // Only indexes accepted by CallManager.isSharedViewIndex touch a slot; the listener is
        // cleared first so that a late surface creation cannot attach a stream to a freed view.
        if (CallManager.isSharedViewIndex(viewIndex)) {
            FixSurfaceView view = surfaces[viewIndex];
            view.setSurfaceCreatedListener(null);
            view.setUse(false);
            view.setVisibility(View.GONE);
        }
    }

    /** Shows a call's video (or share) in its slot; the stream is bound once the slot has a surface. */
    private void bindCallView(CallInfo call, boolean share) {
        // CallManager writes the slot index (camera or share) onto the record first; everything
        // below reads it back from the call.
        CallManager.getInstance().bindViewToCall(call, share);
        int viewIndex = share ? call.shareViewIndex : call.viewIndex;
        FixSurfaceView view = surfaces[viewIndex];
        view.setUse(true);
        view.setCallIndex(call.index);
        view.setVideoType(share ? CHANNEL_SHARE : CHANNEL_CAMERA);
        view.setNormalMode();
        view.setTitle(call.displayName != null ? call.displayName : "");
        // A newly bound slot follows the matching checkbox, so it stays hidden while remote camera
        // or share is unticked.
        view.setVisibility((share ? cbRemoteShare : cbRemoteCamera).isChecked() ? View.VISIBLE : View.GONE);
        // While the call's size is still unknown, 0 by 0 is passed on to setFixedSize.
        int width = call.size != null ? call.size.getWidth() : 0;
        int height = call.size != null ? call.size.getHeight() : 0;
        CallViewSurfaceListener listener = new CallViewSurfaceListener(this, call.index,
                share ? CHANNEL_SHARE : CHANNEL_CAMERA, viewIndex, width, height);
        view.setSurfaceCreatedListener(listener);
        // A surface that already exists has passed its creation callback, so the stream is
        // attached now instead of waiting for a callback that will not come.
        if (view.getSurface() != null && view.getSurface().isValid()) {
            listener.onSurfaceCreated();
        }
    }

    private void showCallViews(boolean share, boolean visible) {
        for (CallInfo call : CallManager.getInstance().getCallList()) {
            int viewIndex = share ? call.shareViewIndex : call.viewIndex;
            // Calls whose index isSharedViewIndex rejects have no slot of that kind and are
            // skipped.
            if (CallManager.isSharedViewIndex(viewIndex)) {
                surfaces[viewIndex].setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** A call's stream goes to its slot's surface. */
    static void attachCallVideo(VideoActivity activity, int callIndex, int channel, int viewIndex,
                                int width, int height) {
        FixSurfaceView view = activity.surfaces[viewIndex];
        // The last argument is true only for the camera channel. A failed bind is only logged, and
        // the view still takes the size.
        int result = AgentHolder.getAgent().setCallVideoView(callIndex, channel, view.getSurface(), channel == CHANNEL_CAMERA);
        if (result != 0) {
            Log.error(TAG, "setCallVideoView[%d] error: %s", callIndex, AgentHolder.getOperationError(result));
        }
        view.setFixedSize(width, height, false);
    }

    /** The local camera opens on its view. */
    static void openLocalCamera(VideoActivity activity, int cameraId, int width, int height,
                                int bitrate, int orientation) {
        // The preview goes to slot 1, the local camera's view; a failure shows a toast and leaves
        // the screen open.
        int result = AgentHolder.getAgent().openLocalCamera(cameraId, new Size(width, height),
                activity.surfaces[1].getSurfaceView(), bitrate, orientation, true);
        if (result != 0) {
            activity.showToast("打开摄像头失败：" + AgentHolder.getOperationError(result));
        }
    }

    /** Runs on the main thread for a call that ended: its reason shows, and the screen closes with the last call. */
    static void showCallEnded(VideoActivity activity, int callIndex, int reason, CallInfo call,
                              String reasonText) {
        // Works without a record too, as when the call was already removed: the name is then empty
        // and the text starts with a space.
        String name = call != null && call.displayName != null ? call.displayName : "";
        activity.tvCallStatus.setText(name + " " + reasonText);
        activity.showToast(name + " " + reasonText);
        // removeCall finishes the screen when this was the last call.
        activity.removeCall(callIndex);
    }

    private final Runnable tickCallTime = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since connectedAt, split into hours, minutes within the hour and
            // seconds: 3725 s shows 01:02:05; past 99 hours the hour field just widens.
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            tvCallTime.setText(String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            // Reposts itself every second until onDestroy clears the handler.
            handler.postDelayed(this, 1000);
        }
    };

    private void onConnected(int callIndex, Size videoSize) {
        CallInfo call = CallManager.getInstance().getCall(callIndex);
        if (call == null) {
            return;
        }
        disposableManager.dismissDialog(dialogTag(callIndex));
        // Read before this call is marked connected, so it is true only when no other call was
        // connected; only that first connection starts the timer.
        boolean first = !CallManager.getInstance().hasConnectedCall();
        call.connected = true;
        // Stored before bindCallView, which sizes the slot from call.size.
        call.size = videoSize;
        bindCallView(call, false);
        tvCallStatus.setText("正在与 " + call.displayName + " 通话");
        // The invite notice, if any, becomes a plain status notice without buttons.
        NotificationHelper.getInstance().updateCallState(callIndex, call.displayName, "正在通话中", VideoActivity.class);
        layoutCall.setVisibility(View.VISIBLE);
        if (first) {
            connectedAt = SystemClock.elapsedRealtime();
            // Drops any pending tick so that only one chain runs, then ticks at once to show
            // 00:00:00.
            handler.removeCallbacks(tickCallTime);
            tickCallTime.run();
        }
        updateMembers();
    }

    private void updateMembers() {
        // Lists only connected calls whose user UserManager finds; a fresh adapter then replaces
        // the old one instead of being notified.
        members.clear();
        for (CallInfo call : CallManager.getInstance().getCallList()) {
            User user = UserManager.getInstance().findUser(call.user);
            if (call.connected && user != null) {
                members.add(user);
            }
        }
        rvUserView.setAdapter(new UserAdapter<>(members, false, true));
    }

    /** A barrage, as the &lt;d&gt; element the players send or as plain text, onto danmaku_view while shown. */
    private void showBarrage(String barrage) {
        if (!cbShowBarrage.isChecked()) {
            return;
        }
        // Text that is not already an element is HTML-escaped and wrapped in a fixed <d> attribute
        // set, so characters such as < or & cannot break the markup.
        String xml = barrage.startsWith("<d") ? barrage : "<d p=\"0,1,25,16777215,0,0,0,0\">" + TextUtils.htmlEncode(barrage) + "</d>";
        d item = DanmakuParser.parseDanmaku(danmakuContext, xml);
        if (item != null) {
            // Stamped with the view's current time so it shows now rather than at the time it
            // carried; a null parse result is dropped.
            item.time = danmakuView.getCurrentTime();
            danmakuView.addDanmaku(item);
        }
    }

    public void onClick(View v) {
        // Back and hang-up both end every call and leave.
        if (v.getId() == R.id.iv_back || v.getId() == R.id.iv_hangup) {
            hangupAll();
        }
    }

    @Override
    public void onBackPressed() {
        // Without a call to super, back never just closes the screen; it always ends the calls.
        hangupAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen-capture grant of a share started from this screen.
        AgentHolder.getAgent().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the call timer, whose runnable would otherwise keep reposting itself.
        handler.removeCallbacksAndMessages(null);
        ListenerDispatcher.getInstance().removeCallListener(this);
        ListenerDispatcher.getInstance().setLiveSession(null);
        // Closes camera 0, the one opened on slot 1.
        AgentHolder.getAgent().closeLocalCamera(0, false);
        danmakuView.release();
    }

    // SDK callbacks: they come on the SDK's thread and move to the main thread.

    @Override
    public void onCallConnected(int callIndex, int friendIndex, Size videoSize) {
        runOnUiThread(() -> onConnected(callIndex, videoSize));
    }

    @Override
    public void onCallHangup(int index, int reason) {
        // The record is captured on the SDK thread; the posted runnable keeps that reference even
        // if the record leaves CallManager before it runs.
        CallInfo call = CallManager.getInstance().getCall(index);
        runOnUiThread(new CallHangupRunnable(this, index, reason, call, AgentHolder.getCallError(reason)));
    }

    @Override
    public void onCallRequest(String id, int friendIndex, int devType, int callType, Size videoSize, String nick) {
        runOnUiThread(() -> {
            // Looks the record up by friendIndex, and shows nothing unless CallManager already
            // holds a record under that key.
            CallInfo call = CallManager.getInstance().getCall(friendIndex);
            if (call != null) {
                showIncomingCall(call);
            }
        });
    }

    @Override
    public void onMemberStatus(int callIndex, int mediaType, int status) {
        runOnUiThread(this::updateMembers);
    }

    @Override
    public void onShareVideo(int callIndex, int friendIndex, int mediaType) {
        runOnUiThread(() -> {
            CallInfo call = CallManager.getInstance().getCall(callIndex);
            // Binds a share slot only when the call has none yet, so repeated share notices do not
            // bind again.
            if (call != null && !CallManager.isSharedViewIndex(call.shareViewIndex)) {
                bindCallView(call, true);
            }
        });
    }

    @Override
    public void onStopShareVideo(int callIndex, int friendIndex, int mediaType) {
        runOnUiThread(() -> {
            CallInfo call = CallManager.getInstance().getCall(callIndex);
            if (call != null) {
                // The agent drops the share window first; then the slot is freed and CallManager
                // forgets the share index.
                AgentHolder.getAgent().removeCallWindow(callIndex, CHANNEL_SHARE, false);
                releaseView(call.shareViewIndex);
                CallManager.getInstance().unbindView(call, true);
            }
        });
    }

    @Override
    public void onShareVideoResult(int callIndex, int friendIndex, boolean accepted, boolean isStatus) {
        // Accepted status results open the share view and refusals close it; an accepted
        // non-status result changes nothing. The 0 passed as media type is not read by either
        // handler.
        if (accepted && isStatus) {
            onShareVideo(callIndex, friendIndex, 0);
        } else if (!accepted) {
            onStopShareVideo(callIndex, friendIndex, 0);
        }
    }

    @Override
    public void onMediaChanged(int callIndex, int friendIndex, Size videoSize) {
        runOnUiThread(() -> {
            CallInfo call = CallManager.getInstance().getCall(callIndex);
            if (call != null && CallManager.isSharedViewIndex(call.viewIndex)) {
                // friendIndex carries the media type: bit 2 video
                if ((friendIndex & 2) == 0) {
                    surfaces[call.viewIndex].setAudioMode();
                } else {
                    surfaces[call.viewIndex].setNormalMode();
                }
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int callIndex, int friendIndex, Size videoSize) {
        runOnUiThread(() -> {
            CallInfo call = CallManager.getInstance().getCall(callIndex);
            if (call != null) {
                // The size is kept even without a slot, so a later bindCallView uses it.
                call.size = videoSize;
                if (CallManager.isSharedViewIndex(call.viewIndex)) {
                    surfaces[call.viewIndex].setFixedSize(videoSize.getWidth(), videoSize.getHeight(), false);
                }
            }
        });
    }

    @Override
    public void onNetworkStatus(int callIndex, int friendIndex, int status) {
        runOnUiThread(() -> {
            CallInfo call = CallManager.getInstance().getCall(callIndex);
            if (call != null) {
                // 0 good, 1 poor, 2 and above broken
                call.networkWarning = status == 1;
                call.networkError = status >= 2;
            }
            // The label shows CallManager's summary over all calls and hides when that summary is
            // empty.
            String warning = CallManager.getInstance().getNetworkWarning();
            tvNetStatus.setText(warning);
            tvNetStatus.setVisibility(TextUtils.isEmpty(warning) ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void onCallBarrage(int index, String nick, String content) {
        runOnUiThread(() -> showBarrage(content));
    }

    /** A live-room message to this screen as the anchor: barrages (type 4) carry a Base64 &lt;d&gt; element. */
    @Override
    public void onMessage(String message) {
        // Parsed and decoded on the calling thread, and only the view work is posted; other
        // message types and empty bodies are ignored.
        LiveMessage liveMessage = JSON.parseObject(message, LiveMessage.class);
        if (liveMessage != null && liveMessage.type == 4 && !TextUtils.isEmpty(liveMessage.message)) {
            // new String decodes the bytes with the platform's default charset.
            String xml = new String(Base64.decode(liveMessage.message, Base64.DEFAULT));
            runOnUiThread(() -> showBarrage(xml));
        }
    }

    @Override
    public void onPlayerCount(int callIndex, int count) {
    }

    @Override
    public void onSendBandwidth(int callIndex, int friendIndex, int videoBitRate, int audioLost, int audioDelay) {
    }

    @Override
    public void onCallQueue(String queueJson) {
    }

    @Override
    public void onHdmiDetect(boolean stream, Size videoSize) {
    }
}
