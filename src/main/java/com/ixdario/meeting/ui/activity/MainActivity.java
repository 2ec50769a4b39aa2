/*
 * Home screen of the meeting app: a bottom menu attached to a floating button launches the camera,
 * a video meeting or a QR scan, and the screen reacts to friend and network events. Friend
 * requests arrive through FriendListener and are saved to the database. Each is shown either as a
 * dialog on the current activity or as a notification, and accepting or rejecting one tells the
 * agent and deletes the saved row. Network callbacks from NetworkManager drive a status banner,
 * and that listener is registered only between onResume and onPause. A main-thread handler runs
 * the delayed notification-permission check and the network checks, and it is cleared in
 * onDestroy.
 */
package com.ixdario.meeting.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.base.ConfigStore;
import com.ixdario.common.notification.NotificationHelper;
import com.ixdario.common.update.UpdateManager;
import com.ixdario.common.utils.ActivityLifecycleHelper;
import com.ixdario.common.utils.AppConfig;
import com.ixdario.common.utils.BottomMenuBuilder;
import com.ixdario.common.utils.DhtInfoHelper;
import com.ixdario.meeting.R;
import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.entries.FriendRequest;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.listeners.FriendListener;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.live.bean.PlayUrlBean;
import com.ixdario.meeting.ui.dialog.ConfirmDialog;
import com.ixdario.meeting.ui.dialog.FriendRequestDialog;
import com.ixdario.meeting.utils.NetworkManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends BaseActivity implements FriendListener, NetworkManager.NetworkListener {

    @BindView(R.id.rl_root)
    RelativeLayout rootLayout;

    @BindView(R.id.iv_dht_info)
    ImageView ivDhtInfo;

    @BindView(R.id.fab_main)
    FloatingActionButton fabMain;

    @BindView(R.id.tv_network_status)
    TextView tvNetworkStatus;

    /**
     * Bound to the thread that constructs the activity, the main thread, so work posted from
     * network callbacks runs there. Its pending tasks are removed in onDestroy.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The friend listener added here stays registered until onDestroy, so friend callbacks
        // also reach this activity while it is paused.
        ListenerDispatcher.getInstance().setActivityClass(VideoActivity.class);
        ListenerDispatcher.getInstance().addFriendListener(this);

        // Initialised with the application context, which outlives this activity.
        NetworkManager.getInstance().init(getApplicationContext());

        // The notification check runs once, 3000 ms after creation. If the activity is destroyed
        // first, onDestroy removes it from the handler.
        handler.postDelayed(MainActivity.this::checkNotificationPermission, 3 * 1000);

        initBottomMenu();
    }

    /**
     * Each item handler receives the tapped view. The camera, meeting and scan actions all end by
     * clicking fabMain, the button this menu is attached to.
     */
    private void initBottomMenu() {
        BottomMenuBuilder.with(rootLayout, R.id.smv_bottom_menu)
            .attachFab(fabMain)
            .setBackground(R.color.bg_gradient_start)
            .addItem(R.drawable.ic_menu_camera, "定格拍摄", this::openCamera)
            .addItem(R.drawable.ic_menu_meeting, "会议", this::startMeeting)
            .addItem(R.drawable.ic_menu_scan, "扫一扫", this::onScanClicked)
            .build();
    }

    private void openCamera(View v) {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);

        fabMain.performClick();
    }

    private void startMeeting(View v) {
        // Both permissions are required. If either is missing, both are requested with code 0x31,
        // and the meeting is then opened from onPermissionsGranted instead.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            Intent intent = new Intent(MainActivity.this, VideoActivity.class);
            // The same VideoAction value 1 is set in onPermissionsGranted, so both paths open
            // VideoActivity alike.
            intent.putExtra("VideoAction", 1);
            startActivity(intent);

            fabMain.performClick();
        } else {
            EasyPermissions.requestPermissions(this, "会议功能需要录音和打开您的摄像头", 0x31,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void onScanClicked(View v) {
        startQrScan();

        fabMain.performClick();
    }

    @Override
    protected boolean isBoxMode() {
        return false;
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        // The request code is not checked. Both permissions are re-tested because a grant callback
        // can list only some of them, and the meeting opens only when both are held.
        boolean hasPermissions = EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO);
        if (hasPermissions) {
            Intent intent = new Intent(MainActivity.this, VideoActivity.class);
            intent.putExtra("VideoAction", 1);
            startActivity(intent);

            fabMain.performClick();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // A denial of either permission is enough for the toast.
        if (perms.contains(Manifest.permission.CAMERA) || perms.contains(Manifest.permission.RECORD_AUDIO)) {
            showToast("您已拒绝摄像头或录音权限，会议功能不可用");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents whose action extra is action.add.friend.req are handled. They carry
        // from_user_id, from_user_name and from_user_type, with the type defaulting to 0, and they
        // open the request dialog on this activity with an empty remark.
        String action = intent.getStringExtra("action");
        if (!TextUtils.isEmpty(action)) {
            if ("action.add.friend.req".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String friendId     = bundle.getString("from_user_id");
                    String friendName   = bundle.getString("from_user_name");
                    int    friendType   = bundle.getInt("from_user_type", 0);
                    Log.debug("MainActivity", "onNewIntent: ID= %s, name = %s, type = %d", friendId, friendName, friendType);

                    showFriendRequestDialog(this, friendType, friendId, friendName, "");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The DHT info icon is shown only in box mode, and this is rechecked on every resume.
        int isBox = AppConfig.getInstance().isBox() ? View.VISIBLE : View.GONE;
        ivDhtInfo.setVisibility(isBox);

        // The state is refreshed and pushed through onEvent with what 16 before the listener is
        // added. This way the banner matches the current network even if no change event ever
        // arrives.
        NetworkManager.getInstance().updateNetworkState();
        onEvent(16, NetworkManager.getInstance().getNetworkType(), null);
        NetworkManager.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the listener here pairs with the add in onResume, so network events never touch
        // the banner while the activity is paused.
        NetworkManager.getInstance().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ListenerDispatcher.getInstance().removeFriendListener(this);

        disposableManager.dismissAll();
        // A null token removes every pending callback and message, including the delayed
        // notification check.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 291 is the request code set in startQrScan; any other result goes to the superclass.
        // Empty scan contents show the retry toast.
        if (requestCode == 291 && resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            String qrText = result.getContents();

            if(!TextUtils.isEmpty(qrText)) {
                // Prefixes are tested in order. For tox:ABC, the 4-character prefix is cut and ABC
                // goes to AddFriendActivity. For player:, the 7-character prefix is cut and the
                // rest goes to openPlayer as JSON. Text with neither prefix is ignored without a
                // message.
                if (qrText.startsWith("tox:")) {
                    String toxID = qrText.substring(4);
                    Intent intent = new Intent(this, AddFriendActivity.class);
                    intent.putExtra("Content", toxID);
                    startActivity(intent);
                } else if (qrText.startsWith("player:")) {
                    String playUrl = qrText.substring(7);
                    openPlayer(playUrl);
                }
            } else {
                Toast.makeText(this, "二维码识别失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openPlayer(String playUrl) {
        final String API_HOST = "rtmp://pili-live-rtmp.example";

        PlayUrlBean bean;
        try {
            // The scanned text is parsed as JSON into PlayUrlBean, and a parse failure becomes
            // null rather than an exception.
            bean = JSON.parseObject(playUrl, PlayUrlBean.class);
        } catch (JSONException e) {
            bean = null;
        }
        // A missing or malformed bean or an empty url opens nothing. The url is appended to the fixed host.
        if (bean != null && !TextUtils.isEmpty(bean.url)) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            // For example, a bean url of /room1 gives the fixed host followed by /room1. The room
            // name is the anchor name with a fixed suffix.
            intent.putExtra("PlayURL", API_HOST + bean.url);
            intent.putExtra("AnchorName", bean.anchorName);
            intent.putExtra("RoomName", (bean.anchorName + "的直播会议"));
            startActivity(intent);
        }
    }

    @OnClick({R.id.iv_setting, R.id.iv_dht_info})
    public void onClick(View v) {
        // Both bound views share this handler, so it branches on the view id.
        if (v.getId() == R.id.iv_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.iv_dht_info) {
            DhtInfoHelper.showDhtInfo(this);
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        Log.debug("MainActivity", "onConnectDHT: " + isConnected);
    }

    @Override
    public void onSetNameResult(int errCode) {
        // Error code 0 means success. Any other code is turned into text by
        // AgentHolder.getOperationError and appended. The toast is posted with runOnUiThread so it
        // is shown from the UI thread whichever thread delivers the callback.
        String msg = String.format("设置昵称%s!", errCode == 0 ? "成功" : "失败:"+ AgentHolder.getOperationError(errCode));
        runOnUiThread(() -> showToast(msg));
    }

    private void showFriendAddedToast() {
        Toast.makeText(this, "添加好友成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFriendAdded(User friend, boolean isOnline) {
        // Only an online friend triggers the success toast; otherwise nothing is shown.
        if (isOnline) {
            // 添加成功.
            runOnUiThread(this::showFriendAddedToast);
        }
    }

    private void showAddFriendFailed(int errCode) {
        String msg = String.format("添加好友失败[%d]!", errCode);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onAddFriendFailed(String toxId, int errCode) {
        // Posted to the UI thread. The message shows the raw error code in brackets.
        runOnUiThread(() -> MainActivity.this.showAddFriendFailed(errCode));
    }

    @Override
    public void onFriendRequest(int boxSource, String fromID, String name, String welcomeMsg) {
        // A foreground flag of 0 shows the dialog on whatever activity ActivityLifecycleHelper
        // reports as current, cast to BaseActivity. Any other value posts a notification that
        // names MainActivity.
        if (ActivityLifecycleHelper.getForegroundFlag() == 0) {
            showFriendRequestDialog((BaseActivity)ActivityLifecycleHelper.getCurrentActivity(),
                boxSource, fromID, name, welcomeMsg);
        } else {
            // 显示通知
            NotificationHelper.getInstance().notifyAddFriendRequest(fromID, name, boxSource, MainActivity.class);
        }

        // The request is saved in both branches, so it persists past the dialog or notification.
        // acceptFriend and rejectFriend later delete it.
        saveFriendRequest(boxSource, fromID, name, welcomeMsg);
    }

    private void checkNotificationPermission() {
        // Nothing is stored or shown while notifications are already enabled.
        if (NotificationHelper.getInstance().isNotificationsEnabled()) {
            android.util.Log.v("MainActivity", "checkNotification: true");
            return;
        }

        ConfigStore configStore = ConfigStore.getInstance("meeting");
        long checkTime =  configStore.get("notify_check_time", Long.class);
        // Both times are epoch milliseconds, and a stored value of 0 means no reminder has been
        // recorded yet.
        long currTime = System.currentTimeMillis();
        android.util.Log.v("MainActivity", "checkNotification: " + checkTime);

        // 四天提示一次
        if (checkTime == 0 || (currTime - checkTime) > 4*24*60*60*1000) {
            // Stored before the dialog is built, so a reminder closed by cancel or an outside
            // touch still waits the full window. That window is 4*24*60*60*1000 = 345,600,000 ms,
            // which fits in an int.
            configStore.put("notify_check_time", currTime);
        } else {
            return;
        }

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCancelable(true);
        builder.setCancelOnTouchOutside(true);
        // Only the agree button has an action, which opens the system notification settings; the
        // reject button passes null.
        builder.setLevel(2)
                .setTitle("提示")
                .setMessage("为了您能及时收到消息，建议开启消息通知")
                .setRejectButton("取消", R.drawable.bg_red_btn_selector, null)
                .setAgreeButton("确定", R.drawable.bg_green_btn_selector, this::openNotificationSettings);
        // Shown through the activity's disposableManager, which onDestroy clears with dismissAll.
        disposableManager.createAndShow("hangupAll", builder);
    }

    private void openNotificationSettings(View v) {
        NotificationHelper.getInstance().openNotificationSettings(this);
    }

    private void saveFriendRequest(int type, String toxID, String name, String msg) {
        FriendRequest entity = new FriendRequest();
        entity.type = type;
        entity.toxID = toxID;
        entity.name = name;
        entity.remark = msg;

        // The row's time is stored as formatted text in the default time zone, not as
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        entity.time = sdf.format(new Date());

        AbstractDatabase database = AbstractDatabase.getInstance(this);
        // The insert is handed to database.execute rather than run inline on the calling thread.
        database.execute(() -> database.friendRequestDAO().insert(entity));
    }

    private void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Uses the app's own QRCodeScanActivity with camera 0, locked orientation and a beep, and
        // accepts only QR codes. The result comes back to onActivityResult under request code 291,
        // which must match the value checked there.
        integrator.setCaptureActivity(QRCodeScanActivity.class);
        integrator.setCameraId(0);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setRequestCode(291);
        integrator.setDesiredBarcodeFormats(BarcodeFormat.QR_CODE.name());
        integrator.initiateScan();
    }

    private void showFriendRequestDialog(BaseActivity activity, int type,
                                         String toxId, String name, String remark) {
        // Type 0 shows the box icon and any other type shows the mobile icon. The same type is
        // later passed to acceptFriend.
        int resId = type == 0 ? R.drawable.ic_box_icon : R.drawable.ic_mobile_icon;

        FriendRequestDialog.Builder builder = new FriendRequestDialog.Builder(activity);
        builder.setTitle("好友请求").setUserName(name).setStatus(remark)
                .setAvatar(resId)
                .setRejectButton("拒绝", R.drawable.bg_red_btn_selector, (view) -> rejectFriend(toxId, view))
                .setAgreeButton("同意", R.drawable.bg_green_btn_selector, (view) -> acceptFriend(toxId, name, type, view));
        // The dialog is registered in the given activity's manager. Creation goes through
        // runOnUiThread so it happens on the UI thread even when called from a listener callback.
        runOnUiThread(() -> addDialogToManager(activity, toxId, builder));
    }

    private void rejectFriend(String toxId, View v) {
        // The agent is told first. The saved request is then looked up by ID and deleted if
        // present, so a missing row is not an error.
        AgentHolder.getAgent().rejectFriendRequest(toxId);

        // 从数据库中删除.
        AbstractDatabase database = AbstractDatabase.getInstance(MainActivity.this);
        database.execute(() -> {
            FriendRequest entity = database.friendRequestDAO().get(toxId);
            if (entity != null) {
                database.friendRequestDAO().delete(entity);
            }
        });
    }

    private void acceptFriend(String toxId, String name, int type, View v) {
        // After the agent accepts with the request's name and type, the saved row is cleaned up
        // the same way as in rejectFriend.
        AgentHolder.getAgent().acceptFriendRequest(toxId, name, type);

        // 从数据库中删除.
        AbstractDatabase database = AbstractDatabase.getInstance(MainActivity.this);
        database.execute(() -> {
            FriendRequest entity = database.friendRequestDAO().get(toxId);
            if (entity != null) {
                database.friendRequestDAO().delete(entity);
            }
        });
    }

    private static void addDialogToManager(BaseActivity activity, String toxId,
            FriendRequestDialog.Builder builder) {
        // The key includes the ID, so requests from different users get distinct keys.
        activity.getDisposableManager().createAndShow("friend-" + toxId, builder);
    }

    @Override
    public void onFriendName(String toxId, String name) {

    }

    @Override
    public void onFriendOnline(String toxId, int status) {

    }

    @Override
    public void onFriendSignature(String toxId, String signature) {

    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        Log.debug("MainActivity", "onNetworkCallback what = " + what + " arg = " + arg);
        // Only what 16 is handled. -1 shows the banner; any other type hides it and triggers an
        // update check.
        if (what == 16) {
            // no network.
            if (arg == -1) {
                tvNetworkStatus.setVisibility(View.VISIBLE);
                tvNetworkStatus.setText("网络连接不可用");
            } else {
                tvNetworkStatus.setVisibility(View.GONE);
                // checkUpdate(false) runs each time a type other than -1 arrives, including the
                // call made from every onResume.
                UpdateManager.getInstance().checkUpdate(false);
            }
        }
    }

    @Override
    public void onDetectResult(int code, String portalUrl) {
        Log.debug("MainActivity", "onNetworkAuthentic: code = " + code + " url = " + portalUrl);
        // The code is only logged. The check is posted to the handler so the banner changes and
        // the browser launch happen on the main thread.
        handler.post(() -> checkNetworkAccess(portalUrl));
    }

    /**
     * Cases: internet up with no portal hides the banner. No internet and no portal shows a toast
     * and the unreachable banner. A non-empty portal URL always ends with the authentication
     * banner, replacing the text set above, and opens the URL through ACTION_VIEW.
     */
    private void checkNetworkAccess(String portalUrl) {
        boolean internetAvailable = NetworkManager.getInstance().isInternetAvailable();
        if (!internetAvailable && TextUtils.isEmpty(portalUrl)) {
            showToast("无法访问外网，请检查网络");
        }

        if (internetAvailable) {
            tvNetworkStatus.setVisibility(View.GONE);
        } else {
            tvNetworkStatus.setVisibility(View.VISIBLE);
            tvNetworkStatus.setText("当前网络无法访问外网，请检查");
        }

        // 显示认证页面.
        if (!TextUtils.isEmpty(portalUrl)) {
            tvNetworkStatus.setVisibility(View.VISIBLE);
            tvNetworkStatus.setText("当前网络需要鉴权");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl));
            startActivity(intent);
        }
    }
}
