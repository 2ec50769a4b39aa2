/*
 * Plays one live stream, whose URL arrives as an intent extra, in a video view, and surrounds it
 * with controls for on-screen barrage messages, a raise-hand request and error handling. onCreate
 * rejects a malformed URL, then derives a cover URL from it. setupControls derives roomId and
 * restores the barrage settings saved in preferences, and only then can setupPlayer configure the
 * player, attach the MediaController listeners and enter the room, which onDestroy leaves again.
 * onConfigurationChanged switches between a portrait layout with a separate input row and a
 * full-screen landscape layout driven by the controller. The radio-group listeners update
 * barrageMode, barrageTextSize and barrageTextColor, which sendBarrage reads. showInputLayout
 * records screenHeight for toggleBarrageSettings, and onPlayerInfo resets the failCount and
 * firstLoad counters that onNetworkError reads.
 */
package com.ixdario.meeting.ui.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixdario.common.base.AppConfig;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.utils.DebugSettings;
import com.ixdario.common.utils.Device;
import com.ixdario.meeting.R;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.live.LivePlayerHelper;
import com.ixdario.meeting.live.MediaController;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.Locale;

public class LivePlayerActivity extends BaseActivity {

    /**
     * These ids run parallel to barrageFontSizeRes, and preferences store the index, not the id;
     * index 1 selects rb_barrage_big and barrage_font_size_big. Reordering either array changes
     * what a saved index means.
     */
    private static final int[] barrageSizeIds = new int[]{
           R.id.rb_barrage_normal,
           R.id.rb_barrage_big,
           R.id.rb_barrage_small
    };

    /**
     * Each entry is resolved with getResources().getInteger, and the result is written as the
     * third number of the p attribute in sendBarrage.
     */
    private static final int[] barrageFontSizeRes = new int[]{
            R.integer.barrage_font_size_normal,
            R.integer.barrage_font_size_big,
            R.integer.barrage_font_size_small
    };

    /**
     * These ids run parallel to barragePositionValues, so checking rb_position_top (index 1) sets
     * barrageMode to 5 and stores 1 under BarragePosition.
     */
    private static final int[] barragePositionIds = new int[]{
            R.id.rb_position_roll,
            R.id.rb_position_top,
            R.id.rb_position_bottom
    };

    private static final int[] barragePositionValues = new int[]{
            1,
            5,
            4
    };

    /**
     * There are twelve ids, parallel to barrageColorRes. The saved BarrageColor index must stay
     * below twelve, or setupControls falls back to index 0.
     */
    private static final int[] barrageColorIds = new int[]{
            R.id.rb_color_white,
            R.id.rb_color_red,
            R.id.rb_color_yellow,
            R.id.rb_color_green,
            R.id.rb_color_blue,
            R.id.rb_color_magenta,
            R.id.rb_color_yellow_green,
            R.id.rb_color_cyan,
            R.id.rb_color_orange,
            R.id.rb_color_dark_magenta,
            R.id.rb_color_light_cyan,
            R.id.rb_color_yellow_orange
    };

    /**
     * Each entry is resolved through getColorCompat into the packed colour int that becomes
     * barrageTextColor.
     */
    private static final int[] barrageColorRes = new int[]{
            R.color.barrage_color_white,
            R.color.barrage_color_red,
            R.color.barrage_color_yellow,
            R.color.barrage_color_green,
            R.color.barrage_color_blue,
            R.color.barrage_color_magenta,
            R.color.barrage_color_yellow_green,
            R.color.barrage_color_cyan,
            R.color.barrage_color_orange,
            R.color.barrage_color_dark_magenta,
            R.color.barrage_color_light_cyan,
            R.color.barrage_color_yellow_orange
    };

    @BindView(R.id.layout_root)
    FrameLayout rootLayout;

    @BindView(R.id.layout_top_bar)
    LinearLayout layoutBar;

    @BindView(R.id.layout_live_ctrl)
    LinearLayout layoutLiveCtrl;

    @BindView(R.id.layout_barrage_input)
    LinearLayout layoutInput;

    @BindView(R.id.layout_barrage_enable)
    LinearLayout layoutBarrageEnable;

    @BindView(R.id.layout_barrage_setting)
    LinearLayout layoutBarrageSet;

    @BindView(R.id.layout_player)
    RelativeLayout layoutPlayer;

    @BindView(R.id.tv_stat_info)
    TextView tvStatInfo;

    @BindView(R.id.layout_loading)
    LinearLayout layoutLoading;

    @BindView(R.id.iv_media_play)
    ImageView ivPauseIndicator;

    @BindView(R.id.video_view)
    PLVideoView videoView;

    @BindView(R.id.iv_cover)
    ImageView ivCover;

    @BindView(R.id.tv_live_title)
    TextView tvTitle;

    @BindView(R.id.input_barrage)
    EditText barrageInput;

    @BindView(R.id.btn_send_barrage)
    ImageView btnSendBarrage;

    @BindView(R.id.btn_show_input)
    TextView btnShowInput;

    @BindView(R.id.rg_barrage_size)
    RadioGroup barrageSize;

    @BindView(R.id.rg_barrage_position)
    RadioGroup barragePos;

    @BindView(R.id.rg_barrage_color)
    RadioGroup barrageColor;

    @BindView(R.id.iv_toggle_setting)
    CheckBox cbBarrageSet;

    @BindView(R.id.btn_barrage_enable)
    CheckBox cbBarrageEnable;

    @BindView(R.id.cb_show_barrage)
    CheckBox cbShowBarrage;

    @BindView(R.id.cb_raise_hand)
    CheckBox cbRaiseHand;

    /**
     * This is the config named "meeting". It holds BarrageEnable, BarrageSize, BarragePosition and
     * BarrageColor; the last three are stored as array indexes.
     */
    private AppConfig preferences;

    private String playUrl;
    private String roomName;
    private String anchorName;
    /**
     * Holds the text after the last '/' of playUrl. It is set in setupControls and used for
     * entering and leaving the room, for raise-hand requests and for sending barrages.
     */
    private String roomId;

    /**
     * Non-null while an alert is up. showAlert returns early in that case, so at most one alert
     * shows at a time.
     */
    private AlertDialog errorDialog;
    /**
     * Stays null until setupPlayer runs, which is after setupControls. The checkbox listeners
     * fired while restoring preferences therefore rely on the null checks.
     */
    private MediaController mediaController;

    /**
     * The visible window height measured in showInputLayout before the keyboard opens. It stays 0
     * until that method has run once.
     */
    private int screenHeight;
    /**
     * Copied from barragePositionValues at the selected index, and sent as the first number of the
     * p attribute.
     */
    private int barrageMode;
    private int barrageTextSize;

    @ColorInt
    private int barrageTextColor;

    private InputMethodManager inputMethodManager;

    /**
     * Stays true until the info event that onPlayerInfo logs as the first video render. While it
     * is true, any network error with a connection present is treated as final.
     */
    private boolean firstLoad = true;

    /**
     * Counts network errors since the last first-render event. It is reset in onPlayerInfo, and
     * reaching 6 ends playback in onNetworkError.
     */
    private int failCount = 0;

    /**
     * Handler() binds to the looper of the thread that constructs the activity. It is used only
     * for the delayed hideBarrageSettings, and onDestroy clears it.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected boolean isBoxMode() {
        return true;
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    /**
     * Order matters here: the URL must pass the check before getCoverUrl parses it. setupControls
     * derives roomId from the URL, and setupPlayer then passes it to enterLiveRoom.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        preferences = AppConfig.getConfig("meeting");

        // Missing extras leave the fields null. A null playUrl is then caught by the isEmpty check
        // below.
        if (getIntent() != null) {
            playUrl = getIntent().getStringExtra("PlayURL");
            roomName = getIntent().getStringExtra("RoomName");
            anchorName = getIntent().getStringExtra("AnchorName");
            if (TextUtils.isEmpty(roomName)) roomName = anchorName + "的直播会议";
        }

        // Requiring "://" also guarantees a '/' at index 2 or later, which getCoverUrl and
        // setupControls rely on.
        if (TextUtils.isEmpty(playUrl) || !playUrl.contains("://")) {
            showToast("播放URL错误");
            finish();
            return;
        }

        Log.info("LivePlayerActivity", "onCreate: play url = " + playUrl);

        // The cover URL is derived before setupControls, and both rely on playUrl having passed
        // the check above.
        String coverUrl = getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) loadCover(coverUrl);

        setupControls();    // setup all the controls
        setupPlayer();      // setup the player

        // onConfigurationChanged is only called on a change. A start that is already landscape is
        // therefore applied by hand, while portrait keeps the layout as inflated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes playback each time the activity returns to the foreground, including after
        // onPause paused it.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the controller's popup so it is not left showing over a paused activity.
        mediaController.getPopupWindow().dismiss();
        videoView.pause();

        // Unchecking the box runs onRaiseHandChanged, which sends sendAskRequest with false. This
        // happens only while CallManager reports an entry for type 4.
        if (cbRaiseHand.isChecked() && CallManager.getInstance().getIndexByType(4) >= 0) {
            cbRaiseHand.setChecked(false);   // cancel the speak request(maybe failed!)
        }
    }

    @Override
    public void onBackPressed() {
        // Playback stops before the activity finishes on the back key. onDestroy stops it again
        // for the other ways out, such as finish() from an alert.
        videoView.stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        videoView.stopPlayback();

        // Dismisses any alert still up, so its window does not outlive the activity.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // Pairs with enterLiveRoom in setupPlayer, using the same roomId.
        LivePlayerHelper.leaveLiveRoom(roomId);
        // Drops a pending hideBarrageSettings, so it cannot touch views after destruction.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        android.util.Log.v("devlog", "onConfigurationChanged: " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Device.setImmersiveMode(getWindow().getDecorView());
            // In landscape both the wrapper and the video view fill the window, through
            // setVideoViewSize.
            setVideoViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The pause indicator is resized only when it is already showing; onControllerHidden
            // sizes it when it appears.
            if (ivPauseIndicator.getVisibility() == View.VISIBLE) {
                setPauseIndicatorSize(getResources().getDimensionPixelSize(R.dimen.video_pause_indicator_width_land));
            }

            layoutLiveCtrl.setVisibility(View.VISIBLE);
            layoutInput.setVisibility(View.GONE);
            layoutBarrageEnable.setVisibility(View.GONE);
            if (mediaController != null) {
                mediaController.setFullScreen(true);
                // Carries the portrait checkbox state into the controller. The portrait branch
                // copies it back, so the choice survives rotation in both directions.
                mediaController.setBarrageEnabled(cbBarrageEnable.isChecked());
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // ADJUST_NOTHING keeps the keyboard from resizing the full-screen video, while
            // portrait uses ADJUST_RESIZE so the input row moves above the keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Device.clearImmersiveMode(getWindow().getDecorView());
            setVideoViewSize(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.video_normal_height));
            if (ivPauseIndicator.getVisibility() == View.VISIBLE) {
                setPauseIndicatorSize(getResources().getDimensionPixelSize(R.dimen.video_pause_indicator_width_port));
            }

            layoutLiveCtrl.setVisibility(View.GONE);
            layoutInput.setVisibility(View.GONE);
            layoutBarrageEnable.setVisibility(View.VISIBLE);
            if (mediaController != null) {
                mediaController.setFullScreen(false);
                // setChecked runs onBarrageEnableChanged, which persists the value and shows or
                // hides btnShowInput.
                cbBarrageEnable.setChecked(mediaController.isBarrageEnabled());
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @OnClick(R.id.iv_back_to_toolbar)
    public void onClickBack(View v) {
        onBackPressed();
    }

    private String getCoverUrl() {
        String coverUrl = "";

        int end = playUrl.lastIndexOf('/');
        if (end != -1) {
            end = playUrl.lastIndexOf('/', end - 1);
            if (end != -1) {
                String partUrl = playUrl.substring(end);
                coverUrl = String.format(Locale.CHINA, "%s%s.jpg", "http://pili-snapshot.example", partUrl);
            }
        }

        android.util.Log.v("LivePlayerActivity", "getCoverUrl: " + coverUrl);
        return coverUrl;
    }

    private void setupPlayer() {
        videoView.setAVOptions(LivePlayerHelper.createOptions());
        // The player toggles layoutLoading while buffering, and onControllerHidden reads its
        // visibility so the pause indicator is not drawn over it.
        videoView.setBufferingIndicator(layoutLoading);
        videoView.setVideoPath(playUrl);
        // Turns off looping for the live stream.
        videoView.setLooping(false);    // disable looping
        videoView.setKeepScreenOn(true);

        // The error listener's boolean result comes from onPlayerError, which returns false only
        // when a network error will be retried.
        videoView.setOnErrorListener(this::onPlayerError);
        videoView.setOnInfoListener(this::onPlayerInfo);
        videoView.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        videoView.setOnGenericMotionListener(this::onPlayerTouch);
        videoView.setOnKeyListener(this::onPlayerKey);

        mediaController = new MediaController(this, false);
        mediaController.setAnimationStyle(-1);

        mediaController.setOnFullScreenListener(this::toggleFullScreen);
        mediaController.setOnHiddenListener(this::onControllerHidden);
        mediaController.setOnShownListener(this::onControllerShown);
        mediaController.setOnPauseListener(this::onPauseChanged);
        mediaController.setOnShowInputListener(this::showInputLayout);

        // The controller is attached only after all its listeners are set.
        videoView.setMediaController(mediaController);

        // roomId must already be set, which is why onCreate calls setupControls before
        // setupPlayer.
        LivePlayerHelper.enterLiveRoom(roomId, anchorName);
    }

    /**
     * Returns false so the event is not consumed and other handling still runs; it only brings up
     * the controller.
     */
    private boolean onPlayerTouch(View view, MotionEvent event) {
        mediaController.show();
        return false;
    }

    private boolean onPlayerKey(View view, int keyCode, KeyEvent event) {
        mediaController.show();
        return false;
    }

    /**
     * Hides the input row and keyboard first, then requests the opposite orientation. The layout
     * for each orientation is applied in onConfigurationChanged.
     */
    private void toggleFullScreen() {
        hideInputLayout();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The top bar is hidden only in landscape. The pause indicator appears only when the video is
     * neither playing nor buffering, sized for the current orientation.
     */
    private void onControllerHidden() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutBar.setVisibility(View.GONE);
        }

        if (!videoView.isPlaying() && layoutLoading.getVisibility() != View.VISIBLE) {
            ivPauseIndicator.setVisibility(View.VISIBLE);
            int portWidth = getResources().getDimensionPixelSize(R.dimen.video_pause_indicator_width_port);
            setPauseIndicatorSize(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? getResources().getDimensionPixelSize(R.dimen.video_pause_indicator_width_land) : portWidth);
        }

        Device.setImmersiveMode(getWindow().getDecorView());
        layoutLiveCtrl.setVisibility(View.GONE);
    }

    private void onControllerShown() {
        layoutBar.setVisibility(View.VISIBLE);
        layoutLiveCtrl.setVisibility(View.VISIBLE);
        Device.setImmersiveMode(getWindow().getDecorView());
    }

    /**
     * Only hides the indicator when playback resumes; showing it is left to onControllerHidden.
     */
    private void onPauseChanged(boolean isPaused) {
        if (!isPaused) {
            ivPauseIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the indicator square, with the same size for width and height.
     */
    private void setPauseIndicatorSize(int size) {
        ViewGroup.LayoutParams ivParams = ivPauseIndicator.getLayoutParams();
        ivParams.width = size;
        ivParams.height = size;

        ivPauseIndicator.setLayoutParams(ivParams);
    }

    private void setupControls() {
        int idxStart = playUrl.lastIndexOf('/');
        if (idxStart > 0) {
            roomId = playUrl.substring(idxStart + 1);
            // When there is no room name, the user name that UserManager finds for roomId is used,
            // or failing that roomId itself.
            if (TextUtils.isEmpty(roomName) && !TextUtils.isEmpty(roomId)) {
                User u = UserManager.getInstance().findUser(roomId);
                if (u != null && !TextUtils.isEmpty(u.name)) {
                    roomName = u.name;
                } else {
                    roomName = roomId;
                }
            }
        }
        tvTitle.setText(roomName);

        ivPauseIndicator.setOnClickListener(this::onPauseIndicatorClick);

        // Starts disabled. The watcher below enables it once the field holds any character.
        btnSendBarrage.setEnabled(false);
        btnSendBarrage.setOnClickListener(this::onSendClick);

        barrageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is not trimmed, so whitespace enables the button; sendBarrage trims
                // and then sends nothing.
                btnSendBarrage.setEnabled(s.length() != 0);
            }
        });

        // Tapping the field unchecks the settings box, which brings the keyboard back and hides
        // the panel.
        barrageInput.setOnClickListener(this::onInputClicked);

        // The listeners are registered before setChecked, so restoring the saved value also sets
        // btnShowInput and persists it. mediaController is still null at that point.
        cbBarrageEnable.setOnCheckedChangeListener(this::onBarrageEnableChanged);
        cbShowBarrage.setOnCheckedChangeListener(this::onShowBarrageChanged);
        cbRaiseHand.setOnCheckedChangeListener(this::onRaiseHandChanged);

        boolean enable = preferences.getValue("BarrageEnable", Boolean.class);
        cbShowBarrage.setChecked(enable);
        cbBarrageEnable.setChecked(enable);

        btnShowInput.setOnClickListener(this::onShowInputClicked);

        cbBarrageSet.setOnCheckedChangeListener(this::onBarrageSettingChanged);

        // Each saved index outside its array range falls back to 0. For example, a stored size of
        // 7 against three sizes gives index 0, the normal size.
        int position, size, color;

        size = preferences.getValue("BarrageSize", Integer.class);
        if (size < 0 || size >= barrageSizeIds.length) {
            size = 0;
        }
        barrageSize.check(barrageSizeIds[size]);
        barrageTextSize = getResources().getInteger(barrageFontSizeRes[size]);

        position = preferences.getValue("BarragePosition", Integer.class);
        if (position < 0 || position >= barragePositionIds.length) {
            position = 0;
        }
        barragePos.check(barragePositionIds[position]);
        barrageMode = barragePositionValues[position];

        color = preferences.getValue("BarrageColor", Integer.class);
        if (color < 0 || color >= barrageColorIds.length) {
            color = 0;
        }
        barrageColor.check(barrageColorIds[color]);
        barrageTextColor = getColorCompat(barrageColorRes[color]);

        // The radio listeners are attached after the check calls, so restoring the saved choices
        // does not run them.
        barrageSize.setOnCheckedChangeListener(this::onBarrageSizeChanged);
        barragePos.setOnCheckedChangeListener(this::onBarragePositionChanged);
        barrageColor.setOnCheckedChangeListener(this::onBarrageColorChanged);
    }

    /**
     * Hands the tap to the controller's play control and hides the indicator at once, without
     * waiting for onPauseChanged.
     */
    private void onPauseIndicatorClick(View v) {
        if (mediaController != null) {
            mediaController.performPlayClick();
            ivPauseIndicator.setVisibility(View.GONE);
        }
    }

    private void onSendClick(View v) {
        sendBarrage();
    }

    private void onInputClicked(View v) {
        cbBarrageSet.setChecked(false);
    }

    /**
     * The portrait switch only decides whether the show-input button appears, and it shares the
     * BarrageEnable key with cbShowBarrage.
     */
    private void onBarrageEnableChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.putValue("BarrageEnable", isChecked);
        btnShowInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides whether the controller draws barrages. It is skipped while mediaController is null.
     */
    private void onShowBarrageChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.putValue("BarrageEnable", isChecked);
        if (mediaController != null) {
            mediaController.setBarrageEnabled(isChecked);
        }
    }

    /**
     * Sends a raise or withdraw request for the current roomId, depending on the checked state.
     */
    private void onRaiseHandChanged(CompoundButton buttonsView, boolean isChecked) {
        LivePlayerHelper.sendAskRequest(roomId, isChecked);
    }

    private void onShowInputClicked(View v) {
        showInputLayout();
    }

    private void onBarrageSettingChanged(CompoundButton buttonView, boolean isChecked) {
        toggleBarrageSettings(isChecked);
    }

    /**
     * Finds the index of the checked id. An id not in the array, such as -1 after a cleared check,
     * leaves the stored size and barrageTextSize unchanged.
     */
    private void onBarrageSizeChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < barrageSizeIds.length; i++) {
            if (barrageSizeIds[i] == checkedId) {
                preferences.putValue("BarrageSize", i);
                barrageTextSize = getResources().getInteger(barrageFontSizeRes[i]);
            }
        }
    }

    private void onBarragePositionChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < barragePositionIds.length; i++) {
            if (barragePositionIds[i] == checkedId) {
                preferences.putValue("BarragePosition", i);
                barrageMode = barragePositionValues[i];
            }
        }
    }

    private void onBarrageColorChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < barrageColorIds.length; i++) {
            if (barrageColorIds[i] == checkedId) {
                preferences.putValue("BarrageColor", i);
                barrageTextColor = getColorCompat(barrageColorRes[i]);
            }
        }
    }

    /**
     * The settings panel takes the keyboard's height. For example, with screenHeight 1800 and a
     * visible height of 1100 while the keyboard is open, the panel is 700 pixels tall.
     */
    private void toggleBarrageSettings(boolean on) {
        if (on) {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            int layoutHeight = r.bottom - r.top;
            int keyboardHeight = screenHeight - layoutHeight;

            android.util.Log.v("devlog", "showInputLayout: keyboardHeight = " + keyboardHeight);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutBarrageSet.getLayoutParams();
            layoutParams.height = keyboardHeight;
            layoutBarrageSet.setLayoutParams(layoutParams);

            // Adjustment is switched off before the keyboard is hidden, so the window is not
            // resized back while the panel fills the keyboard's space.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);

            layoutBarrageSet.setVisibility(View.VISIBLE);
        } else {
            inputMethodManager.showSoftInput(barrageInput, InputMethodManager.SHOW_FORCED);
            // The panel stays for 250 ms while the keyboard comes back, and only then is it
            // removed and ADJUST_RESIZE restored.
            mainHandler.postDelayed(this::hideBarrageSettings, 250);
        }
    }

    private void hideBarrageSettings() {
        layoutBarrageSet.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The visible height is captured here, before the keyboard opens, for use by
     * toggleBarrageSettings.
     */
    private void showInputLayout() {
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);
        // The height is taken before showSoftInput, so toggleBarrageSettings can subtract the
        // later, keyboard-reduced height.
        screenHeight = r.bottom - r.top;

        android.util.Log.v("devlog", "showInputLayout: " + screenHeight);

        layoutInput.setVisibility(View.VISIBLE);
        // The input row always opens with the keyboard, not the settings panel.
        layoutBarrageSet.setVisibility(View.GONE);
        barrageInput.requestFocus();
        inputMethodManager.showSoftInput(barrageInput, InputMethodManager.SHOW_FORCED);
    }

    private void hideInputLayout() {
        inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        layoutInput.setVisibility(View.GONE);
    }

    private void sendBarrage() {
        // Trims the text, so text made only of whitespace sends nothing.
        String text = barrageInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            // Clearing the field runs the watcher, which disables the send button again.
            barrageInput.setText("");

            String from = AgentHolder.getAgent().getToxID();
            String to = AgentHolder.getAgent().getToxID();

            // The text is prefixed with an agent id and a full-width colon before being escaped.
            text = to + "：" + text;

            // Builds one element whose p attribute holds 0, mode, size, colour, the current time
            // in ms, 0, the id hash and 0. The colour is a signed int, so an opaque 0xFFFFFFFF
            // prints as -1. htmlEncode escapes quotes and angle brackets in the text, so they
            // cannot break the element.
            String info = String.format(Locale.CHINA, "<d p=\"0,%d,%d,%d,%d,0,%d,0\">%s</d>",
                    barrageMode, barrageTextSize, barrageTextColor, System.currentTimeMillis(),
                    from.hashCode(), TextUtils.htmlEncode(text));

            // Base64.DEFAULT inserts line breaks every 76 output characters and ends with one.
            // getBytes uses the platform default charset.
            String encoded = Base64.encodeToString(info.getBytes(), Base64.DEFAULT);
            LivePlayerHelper.sendBarrage(roomId, from, encoded);
        }
    }

    /**
     * Applies the same size to the wrapper and to the video view, so a MATCH_PARENT video is not
     * held back by a fixed-height wrapper.
     */
    private void setVideoViewSize(int width, int height) {
        android.util.Log.v("LivePlayerActivity", "setVideoViewScale: " + width + "x" + height);

        ViewGroup.LayoutParams lpWrapper = layoutPlayer.getLayoutParams();
        lpWrapper.width = width;
        lpWrapper.height = height;

        layoutPlayer.setLayoutParams(lpWrapper);
        ViewGroup.LayoutParams lpView = videoView.getLayoutParams();
        lpView.width = width;
        lpView.height = height;

        videoView.setLayoutParams(lpView);
    }

    /**
     * Decides between retrying and ending playback. With no network, the connection alert is
     * shown. With a network, any error before the first render, or the sixth failure since the
     * last render, shows the live-ended alert; failures 1 to 5 after a render are retried. The
     * method returns false only in the retry case.
     */
    private boolean onNetworkError() {
        boolean tryAgain = false;
        failCount++;

        if (!CommonUtils.isNetworkConnected(getApplicationContext())) {
            Log.error("LivePlayerActivity", "onNetworkError: Unavailable");
            // runOnUiThread runs directly on the UI thread and posts otherwise, so the alert is
            // built on the main thread whichever thread reports the error.
            runOnUiThread(this::showConnectFailed);
        } else if (firstLoad || failCount >= 6) {
            Log.error("LivePlayerActivity", "onNetworkError: failCount = " + failCount);
            runOnUiThread(this::showLiveEnded);
        } else {
            Log.warn("LivePlayerActivity", "onNetworkError, try again!");
            tryAgain = true;
        }

        return !tryAgain;
    }

    private void showConnectFailed() {
        showAlert("连接失败，请检查网络！");
    }

    private void showLiveEnded() {
        showAlert("连接失败，可能直播已结束");
    }

    /**
     * The input row is hidden even when an alert is already up. The dialog cannot be cancelled, so
     * only its button closes it, and that also finishes the activity.
     */
    private void showAlert(String message) {
        hideInputLayout();
        if (errorDialog != null) return;

        errorDialog = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(message)
            .setTitle("注意")
            .setPositiveButton("确定", this::onAlertConfirmed)
            .show();
    }

    private void onAlertConfirmed(DialogInterface dialog, int which) {
        errorDialog.dismiss();
        errorDialog = null;

        // canPause is checked before pausing, and then the activity is finished.
        if (videoView.canPause()) videoView.pause();
        finish();
    }

    /**
     * Codes -5 and -4 only show a toast, and -2 shows the playback-failed alert. Those cases, and
     * unknown codes, return true; -3 returns the result of onNetworkError.
     */
    private boolean onPlayerError(int errorCode) {
        Log.error("LivePlayerActivity", "Error happened, errorCode = " + errorCode);
        switch (errorCode) {
            case -5:
                showToast("failed to cache url !");
                break;
            case -4:
                showToast("failed to seek !");
                break;
            case -3:
                // network or stream problem, may be retried
                return onNetworkError();
            case -2:
                runOnUiThread(this::showPlayFailed);
                break;
            default:
                showToast("unknown error !");
                break;
        }

        return true;
    }

    private void showPlayFailed() {
        showAlert("播放直播视频失败!");
    }

    private void onVideoSizeChanged(int width, int height) {
        Log.info("LivePlayerActivity", "onVideoSizeChanged: width = " + width + ", height = " + height);
    }

    private void onPlayerInfo(int what, int extra) {
        switch (what) {
            case 3:
                // The event logged as the first render resets the failure counter and marks the
                // stream as having played once, which changes how onNetworkError treats later
                // failures.
                failCount = 0;
                firstLoad = false;
                Log.info("LivePlayerActivity", "first video render time: " + extra + "ms");
                break;
            case 200:
                Log.info("LivePlayerActivity", "Player connected !");
                break;
            case 340:
                Log.debug("LivePlayerActivity", videoView.getMetadata().toString());
                break;
            case 802:
                Log.warn("LivePlayerActivity", "Hardware decoding failure, switching software decoding!");
                break;
            case 10002:
                Log.info("LivePlayerActivity", "audio frame rendering start, ts = " + extra);
                break;
            case 10003:
                Log.info("LivePlayerActivity", "Gop Time: " + extra);
                break;
            case 10004:
                Log.info("LivePlayerActivity", "video frame rendering, ts = " + extra);
                break;
            case 20001:
            case 20002:
                // Statistics refresh only when the debug setting is on, and runOnUiThread keeps
                // the TextView update on the main thread.
                if (DebugSettings.getInstance().isShowStatInfo()) {
                    runOnUiThread(this::updateStatInfo);
                }
                break;
            case 30008:
                Log.warn("LivePlayerActivity", "Player state paused");
                break;
            case 30009:
                Log.warn("LivePlayerActivity", "Player state released");
                break;
            default:
                break;
        }
    }

    private void updateStatInfo() {
        // The division binds before the string concatenation and is an integer division, so a
        // bitrate of 1,536,000 shows as 1500 kbps.
        tvStatInfo.setText("Video Info：" + videoView.getVideoBitrate() / 1024 + " kbps" + ", " + videoView.getVideoFps() + " fps");
    }

    private void loadCover(String coverUrl) {
    }
}
