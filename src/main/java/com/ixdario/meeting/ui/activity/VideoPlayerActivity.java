/*
 * Plays a live stream full screen from the URL passed in the intent, and lets the viewer send
 * styled barrage messages and raise a hand. onCreate checks the URL, loads the barrage settings
 * from the "meeting" config, sets up the player, and hooks keyboard and window-inset listeners;
 * onResume schedules playback, and onPause and onDestroy undo that work. The barrage input panel
 * slides up above the soft keyboard. It uses keyboardHeight, screenWidth and insetLeft, which the
 * keyboard, inset and animation code share, and a settings panel can take the keyboard's place.
 * Network errors are counted in failCount, which the first-render info event resets, and that
 * count decides whether to retry or leave. Call events uncheck the raise-hand box.
 */
package com.ixdario.meeting.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixdario.common.base.AppConfig;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.base.SimpleAnimatorListener;
import com.ixdario.common.utils.Device;
import com.ixdario.common.utils.KeyboardHelper;
import com.ixdario.common.utils.KeyboardListener;
import com.ixdario.meeting.R;
import com.ixdario.meeting.calls.CallInfo;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.meeting.listeners.CallEventListener;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.live.MediaController;
import com.ixdario.meeting.live.LivePlayerHelper;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.Locale;

public class VideoPlayerActivity extends BaseActivity implements CallEventListener {
    /**
     * Each pair of arrays is parallel: index i of an *_IDS array is a radio button, and index i of
     * the matching array is its font resource, position value or color resource. The index itself
     * is what gets saved in the config.
     */
    private static final int[] BARRAGE_SIZE_IDS = new int[]{R.id.rb_barrage_normal, R.id.rb_barrage_big, R.id.rb_barrage_small};
    private static final int[] BARRAGE_SIZE_FONT_RES = new int[]{R.integer.barrage_font_size_normal, R.integer.barrage_font_size_big, R.integer.barrage_font_size_small};
    private static final int[] BARRAGE_POSITION_IDS = new int[]{R.id.rb_position_roll, R.id.rb_position_top, R.id.rb_position_bottom};
    /**
     * Protocol values written as the second field of the barrage "p" attribute in sendBarrage;
     * e.g. the top button (index 1) sends 5.
     */
    private static final int[] BARRAGE_POSITION_VALUES = new int[]{1, 5, 4};
    private static final int[] BARRAGE_COLOR_IDS = new int[]{R.id.rb_color_white, R.id.rb_color_red, R.id.rb_color_yellow, R.id.rb_color_green,
            R.id.rb_color_blue, R.id.rb_color_magenta, R.id.rb_color_yellow_green, R.id.rb_color_cyan, R.id.rb_color_orange,
            R.id.rb_color_dark_magenta, R.id.rb_color_light_cyan, R.id.rb_color_yellow_orange};
    private static final int[] BARRAGE_COLOR_RES = new int[]{R.color.barrage_color_white, R.color.barrage_color_red, R.color.barrage_color_yellow,
            R.color.barrage_color_green, R.color.barrage_color_blue, R.color.barrage_color_magenta, R.color.barrage_color_yellow_green,
            R.color.barrage_color_cyan, R.color.barrage_color_orange, R.color.barrage_color_dark_magenta, R.color.barrage_color_light_cyan,
            R.color.barrage_color_yellow_orange};

    @BindView(R.id.layout_root)
    FrameLayout rootLayout;
    @BindView(R.id.layout_top_bar)
    LinearLayout layoutBar;
    @BindView(R.id.layout_barrage_input)
    LinearLayout layoutInput;
    @BindView(R.id.layout_barrage_setting)
    LinearLayout layoutSetting;
    @BindView(R.id.rg_barrage_size)
    RadioGroup barrageSize;
    @BindView(R.id.rg_barrage_position)
    RadioGroup barragePos;
    @BindView(R.id.rg_barrage_color)
    RadioGroup barrageColor;
    @BindView(R.id.input_barrage)
    EditText barrageInput;
    @BindView(R.id.video_view)
    PLVideoView videoView;
    @BindView(R.id.layout_loading)
    LinearLayout layoutLoading;
    @BindView(R.id.btn_send_barrage)
    ImageView btnSendBarrage;
    @BindView(R.id.iv_toggle_setting)
    CheckBox cbToggleSetting;
    @BindView(R.id.cb_raise_hand)
    CheckBox cbHandRaise;
    @BindView(R.id.tv_live_title)
    TextView tvTitle;

    /**
     * Must contain "://" or onCreate finishes the activity before any view setup.
     */
    private String playUrl;
    /**
     * Last path segment of playUrl, passed to every LivePlayerHelper call as the room key.
     */
    private String streamId;
    private String roomName;
    private String anchorName;
    private int barrageFontSize;
    private int barragePosition;
    /**
     * Packed ARGB color, printed as a signed decimal in the barrage payload.
     */
    @ColorInt
    private int barrageColorValue;
    private MediaController mediaController;
    private InputMethodManager inputMethodManager;
    private AudioManager audioManager;
    private AppConfig appConfig;
    /**
     * At most one error dialog exists at a time; showDialog drops new messages while it is
     * non-null.
     */
    private AlertDialog errorDialog;

    /**
     * Created during construction on the main thread, so posted playback starts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * True until the first frame renders; a network error while still true exits at once instead
     * of retrying.
     */
    private boolean initialLoad = true;
    /**
     * Network error count since the last first-frame render; reaching 6 ends the activity.
     */
    private int failCount = 0;
    /**
     * Set only by the keyboard size callback; it is the full width the input panel spans before
     * insetLeft is taken off.
     */
    private int screenWidth;
    /**
     * Target bottom margin for the input panel, so it sits just above the keyboard.
     */
    private int keyboardHeight;
    /**
     * True from a show-input request until hideBarrageInput; keyboard resizes re-layout the panel
     * only while it is set.
     */
    private boolean inputShowing = false;

    /**
     * Updated on each inset pass; navBarHeight is subtracted from keyboard heights only while the
     * bar is shown.
     */
    private boolean navBarShown = false;
    private int navBarHeight = 0;
    private int insetLeft = 0;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ListenerDispatcher.getInstance().addCallListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The "meeting" config holds the saved barrage choices; if it does not exist yet it is
        // initialised here and fetched again.
        appConfig = AppConfig.get("meeting");
        if (appConfig == null) {
            AppConfig.init(getApplicationContext(), false,"meeting" );
            appConfig = AppConfig.get("meeting");
        }

        if (getIntent() != null) {
            playUrl = getIntent().getStringExtra("PlayURL");
            roomName = getIntent().getStringExtra("RoomName");
            anchorName = getIntent().getStringExtra("AnchorName");
            // Without a room name, the title becomes anchorName followed by a fixed suffix.
            if (TextUtils.isEmpty(roomName)) {
                roomName = anchorName + "的直播会议";
            }
        }

        // initBarrageViews and setupVideoPlayer both parse and play this URL, so a missing scheme
        // separator stops the activity before they run.
        if (TextUtils.isEmpty(playUrl) || !playUrl.contains("://")) {
            showToast("播放URL错误");
            finish();
            return;
        }

        initBarrageViews();
        setupVideoPlayer();
        initWindowInsets();
        // Starts from the helper's stored height so the first slide-up has a target before any
        // resize callback arrives.
        keyboardHeight = KeyboardHelper.getKeyboardHeight(getApplicationContext());
        KeyboardHelper.addKeyboardListener(this, new KeyboardListener() {
            @Override
            public void onKeyboardSizeChanged(int width, int height) {
                screenWidth = width;
                // With the navigation bar shown, the reported height includes it and is reduced by
                // navBarHeight, except on Xiaomi devices, where the reported value is used as is.
                if (navBarShown && navBarHeight > 0) {
                    if (!Device.getInstance().isXiaomiDevice()) {
                        height -= navBarHeight;
                    }
                }
                // A changed height while the input is open reruns showBarrageInput, which animates
                // the margin from 0 up to the new height.
                if (inputShowing && keyboardHeight != height) {
                    keyboardHeight = height;
                    showBarrageInput();
                }
            }

            @Override
            public void onKeyboardVisibilityChanged(boolean shown) {
                // With the settings panel open the keyboard is hidden on purpose, so only a
                // keyboard hide without settings closes the input.
                if (!shown && !cbToggleSetting.isChecked()) {
                    hideBarrageInput();
                }
            }
        });
        Device.setImmersiveMode(getWindow().getDecorView());
        // A tap on the video closes the barrage input; returning false lets the touch still reach
        // the video view and its controller.
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideBarrageInput();
            }
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        layoutLoading.setVisibility(View.VISIBLE);
        layoutBar.setVisibility(View.VISIBLE);
        // Playback starts 300 ms after each resume, with the path set again each time. onPause
        // and onDestroy remove the pending start so it cannot run afterwards.
        handler.postDelayed(this::startPlayback, 300);
    }

    /**
     * Sets the path again before start so each resume reconnects to the live stream rather than
     * resuming a stale buffer.
     */
    private void startPlayback() {
        videoView.setVideoPath(playUrl);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller's popup belongs to this window, so it is dismissed before the activity
        // leaves the foreground.
        mediaController.getPopupWindow().dismiss();
        // Passing null removes every pending post, including a startPlayback not yet run.
        handler.removeCallbacksAndMessages(null);
        videoView.pause();
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Device.setImmersiveMode(barrageInput);
        }
    }

    @Override
    public void onBackPressed() {
        // Stopping first releases the stream before the activity finishes.
        videoView.stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters before the rest of teardown so no call events reach a destroyed activity;
        // the room is then left with the same streamId used to enter it.
        ListenerDispatcher.getInstance().removeCallListener(this);
        videoView.stopPlayback();
        LivePlayerHelper.leaveLiveRoom(streamId);
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick(R.id.iv_back)
    public void onBackClick(View v) {
        onBackPressed();
    }

    private void initBarrageViews() {
        // The stream id is the text after the last slash; for a URL ending in /room42 it is
        // room42. A trailing slash yields an empty id.
        final int i = playUrl.lastIndexOf('/');
        if (i > 0) {
            streamId = playUrl.substring(i + 1);
            if (TextUtils.isEmpty(roomName) && !TextUtils.isEmpty(streamId)) {
                final User user = UserManager.getInstance().findUser(streamId);
                if (user != null && (TextUtils.isEmpty(user.name))) {
                    roomName = user.name;
                } else {
                    roomName = streamId;
                }
            }
        }
        tvTitle.setText(roomName);

        // Starts disabled; the TextWatcher below enables it whenever the field holds any text.
        btnSendBarrage.setEnabled(false);
        btnSendBarrage.setOnClickListener(this::onSendClick);
        // Tapping the field unchecks the settings box, which in onSettingToggled brings the
        // keyboard back.
        barrageInput.setOnClickListener(this::onInputClicked);
        barrageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnSendBarrage.setEnabled(s.length() != 0);
            }
        });
        cbToggleSetting.setOnCheckedChangeListener(this::onSettingToggled);
        cbHandRaise.setOnCheckedChangeListener(this::onRaiseHandToggled);

        // Saved indexes outside the array range fall back to 0, the first option in each group.
        int size = appConfig.getValue("BarrageSize", Integer.class);
        if (size < 0 || size >= BARRAGE_SIZE_IDS.length) {
            size = 0;
        }
        barrageSize.check(BARRAGE_SIZE_IDS[size]);
        barrageFontSize = getResources().getInteger(BARRAGE_SIZE_FONT_RES[size]);

        int pos = appConfig.getValue("BarragePosition", Integer.class);
        if (pos < 0 || pos >= BARRAGE_POSITION_IDS.length) {
            pos = 0;
        }
        barragePos.check(BARRAGE_POSITION_IDS[pos]);
        barragePosition = BARRAGE_POSITION_VALUES[pos];

        int color = appConfig.getValue("BarrageColor", Integer.class);
        if (color < 0 || color >= BARRAGE_COLOR_IDS.length) {
            color = 0;
        }
        barrageColor.check(BARRAGE_COLOR_IDS[color]);
        barrageColorValue = getColorCompat(BARRAGE_COLOR_RES[color]);

        // Listeners are attached only after the initial check() calls, so restoring the saved
        // state does not write it back to the config.
        barrageSize.setOnCheckedChangeListener(this::onBarrageSizeChanged);
        barragePos.setOnCheckedChangeListener(this::onBarragePositionChanged);
        barrageColor.setOnCheckedChangeListener(this::onBarrageColorChanged);
    }

    private void onSendClick(View v) {
        sendBarrage();
    }

    private void onInputClicked(View v) {
        cbToggleSetting.setChecked(false);
    }

    private void onSettingToggled(CompoundButton buttonView, boolean isChecked) {
        android.util.Log.v("VideoPlayerActivity", "initView: cbToggleSetting " + isChecked);
        // A tag of true marks an uncheck caused by hideBarrageInput rather than by the user.
        final Boolean hiding = (Boolean) buttonView.getTag();
        if (isChecked) {
            // Opening settings hides the keyboard and moves the panel's bottom margin into the
            // settings panel height, so the settings fill the keyboard's space; e.g. a margin of
            // 600 becomes margin 0 and a panel 600 high.
            inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutInput.getLayoutParams();
            int height = layoutParams.bottomMargin;
            layoutParams.bottomMargin = 0;
            layoutInput.setLayoutParams(layoutParams);
            layoutSetting.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layoutSetting.getLayoutParams();
            param.height = height;
            layoutSetting.setLayoutParams(param);
        } else {
            // A programmatic uncheck only clears the tag; a user uncheck reopens the keyboard
            // input.
            if (hiding != null && hiding) {
                buttonView.setTag(false);
            } else {
                showBarrageInput();
            }
        }
    }

    private void onRaiseHandToggled(CompoundButton buttonView, boolean isChecked) {
        // Also runs when refreshRaiseHand unchecks the box, sending a lowered-hand request.
        LivePlayerHelper.sendAskRequest(streamId, isChecked);
    }

    /**
     * Stores the matching index and font size; a checkedId that matches no button, such as -1 when
     * the group is cleared, changes nothing.
     */
    private void onBarrageSizeChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < BARRAGE_SIZE_IDS.length; i++) {
            if (BARRAGE_SIZE_IDS[i] == checkedId) {
                appConfig.putValue("BarrageSize", i);
                barrageFontSize = getResources().getInteger(BARRAGE_SIZE_FONT_RES[i]);
            }
        }
    }

    private void onBarragePositionChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < BARRAGE_POSITION_IDS.length; i++) {
            if (BARRAGE_POSITION_IDS[i] == checkedId) {
                appConfig.putValue("BarragePosition", i);
                barragePosition = BARRAGE_POSITION_VALUES[i];
            }
        }
    }

    private void onBarrageColorChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < BARRAGE_COLOR_IDS.length; i++) {
            if (BARRAGE_COLOR_IDS[i] == checkedId) {
                appConfig.putValue("BarrageColor", i);
                barrageColorValue = getColorCompat(BARRAGE_COLOR_RES[i]);
            }
        }
    }

    /**
     * The buffering indicator lets the player show and hide layoutLoading itself while it buffers.
     */
    private void setupVideoPlayer() {
        videoView.setAVOptions(LivePlayerHelper.createOptions());
        videoView.setBufferingIndicator(layoutLoading);
        videoView.setVideoPath(playUrl);
        videoView.setLooping(false);
        videoView.setKeepScreenOn(true);
        videoView.setOnErrorListener(this::onPlayerError);
        videoView.setOnInfoListener(this::onPlayerInfo);
        videoView.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        videoView.setOnGenericMotionListener(this::onPlayerMotion);
        videoView.setOnKeyListener(this::onPlayerKey);

        // Its hide, show and show-input callbacks drive the top bar, the raise-hand box and the
        // barrage input.
        mediaController = new MediaController(this, false);
        mediaController.setAnimationStyle(-1);
        mediaController.setBarrageEnabled(true);
        mediaController.setOnHiddenListener(this::hideControls);
        mediaController.setOnShownListener(this::showControls);
        mediaController.setOnShowInputListener(this::onShowInputRequested);
        videoView.setMediaController(mediaController);

        // Also called again each time the player reports type 200 in onPlayerInfo.
        LivePlayerHelper.enterLiveRoom(streamId, anchorName);
    }

    /**
     * Any generic motion or key event on the player shows the controller; returning false leaves
     * the event unconsumed.
     */
    private boolean onPlayerMotion(View v, MotionEvent event) {
        mediaController.show();
        return false;
    }

    private boolean onPlayerKey(View v, int keyCode, KeyEvent event) {
        mediaController.show();
        return false;
    }

    /**
     * Bar and raise-hand box follow the controller's visibility, and immersive mode is set again
     * on each change.
     */
    private void hideControls() {
        layoutBar.setVisibility(View.GONE);
        cbHandRaise.setVisibility(View.GONE);
        Device.setImmersiveMode(getWindow().getDecorView());
    }

    private void showControls() {
        layoutBar.setVisibility(View.VISIBLE);
        cbHandRaise.setVisibility(View.VISIBLE);
        Device.setImmersiveMode(getWindow().getDecorView());
    }

    private void onShowInputRequested() {
        inputShowing = true;
        showBarrageInput();
    }

    /**
     * The width excludes the left system inset, and the margin start shifts the panel clear of it.
     */
    private void showBarrageInput() {
        layoutInput.setVisibility(View.VISIBLE);
        layoutSetting.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutInput.getLayoutParams();
        layoutParams.width = screenWidth - insetLeft;
        layoutParams.setMarginStart(insetLeft);
        // Resets the height that hideBarrageInput's animation leaves at 0, so the panel is visible
        // again.
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutInput.setLayoutParams(layoutParams);

        barrageInput.requestFocus();
        inputMethodManager.showSoftInput(barrageInput, InputMethodManager.SHOW_FORCED);

        // Slides the panel up by animating its bottom margin from 0 to keyboardHeight over 150 ms,
        // then sets immersive mode again on the input.
        ValueAnimator animator = ValueAnimator.ofInt(0, keyboardHeight);
        animator.setDuration(150);
        animator.addUpdateListener(this::onInputAnimatorUpdate);
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Device.setImmersiveMode(barrageInput);
            }
        });
        animator.start();
    }

    private void onInputAnimatorUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutInput.getLayoutParams();
        layoutParams.bottomMargin = value;
        layoutInput.setLayoutParams(layoutParams);
    }

    private void hideBarrageInput() {
        inputShowing = false;
        // With settings open, the tag makes the next uncheck skip reopening the keyboard. The
        // panel's height then shrinks to 0 over 200 ms before both panels are hidden.
        if (cbToggleSetting.isChecked()) {
            cbToggleSetting.setTag(true);
            cbToggleSetting.setChecked(false);
            ValueAnimator animator = ValueAnimator.ofInt(layoutInput.getHeight(), 0);
            animator.setDuration(200);
            animator.addUpdateListener(this::onSettingAnimatorUpdate);
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutInput.setVisibility(View.GONE);
                    layoutSetting.setVisibility(View.GONE);
                }
            });
            animator.start();
        } else {
            // Without settings the keyboard is what is showing, so both panels hide at once and
            // the keyboard is dismissed.
            layoutInput.setVisibility(View.GONE);
            layoutSetting.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }
    }

    private void onSettingAnimatorUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutInput.getLayoutParams();
        layoutParams.height = value;
        layoutInput.setLayoutParams(layoutParams);
    }

    public void initWindowInsets() {
        // Reads the platform navigation_bar_height dimension; if the identifier is not found the
        // height is 0 and nothing is subtracted.
        int navBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        navBarHeight = navBarId > 0 ? getResources().getDimensionPixelSize(navBarId) : 0;
        getWindow().getDecorView().setOnApplyWindowInsetsListener(this::onApplyInsets);
    }

    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        // Any non-zero bottom inset counts as a shown navigation bar. The insets are returned
        // unchanged so normal inset handling still happens.
        navBarShown = false;
        if (insets != null) {
            navBarShown = insets.getSystemWindowInsetBottom() != 0;
            insetLeft = insets.getSystemWindowInsetLeft();
        }
        return insets;
    }

    private void sendBarrage() {
        // Trimmed text is sent, so a message of only spaces is ignored.
        String message = barrageInput.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Clearing the field also disables the send button through the TextWatcher.
        barrageInput.setText("");
        String userId = AgentHolder.getAgent().getToxID();
        String userName = AgentHolder.getAgent().getAlias();
        // Fields are 0, position, font size, color, send time in ms, 0, hash of the user id, 0.
        // The body is the escaped "name：message" text. An opaque color has its top bit set, so %d
        // prints it negative; e.g. 0xFFFF0000 gives -65536.
        String content = String.format(Locale.CHINA, "<d p=\"0,%d,%d,%d,%d,0,%d,0\">%s</d>",
                barragePosition, barrageFontSize, barrageColorValue, System.currentTimeMillis(), userId.hashCode(), TextUtils.htmlEncode(userName + "：" + message));
        // The markup is encoded to bytes with the platform default charset, then sent as Base64
        // with the DEFAULT flag, which inserts line breaks.
        String data = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
        LivePlayerHelper.sendBarrage(streamId, userId, data);
    }

    private boolean onPlayerError(int errorCode) {
        Log.error("VideoPlayerActivity", "Error happened, errorCode = " + errorCode);
        // Only the -3 path can return false, and only on the branch that logs "try again"; every
        // other path returns true.
        switch (errorCode) {
            case -3:
                return handleNetworkError();
            case -2:
                runOnUiThread(this::showPlayError);
                break;
            case -4:
                showToast("failed to seek !");
                break;
            case -5:
                showToast("failed to cache url !");
                break;
            default:
                showToast("unknown error !");
                break;
        }
        return true;
    }

    private boolean handleNetworkError() {
        // Counts before checking, so after a first render the errors numbered 1 to 5 return false
        // and the 6th exits; before any render, the first error exits.
        failCount++;
        boolean isNetworkConnected = CommonUtils.isNetworkConnected(getApplicationContext());
        if (!isNetworkConnected) {
            Log.error("VideoPlayerActivity", "onNetworkError: Unavailable");
            runOnUiThread(this::showNetworkError);
            return true;
        }
        // A failure while still true means the stream never played, so the activity leaves instead
        // of retrying.
        if (initialLoad || failCount >= 6) {
            Log.error("VideoPlayerActivity", "onNetworkError: failCount = " + failCount);
            runOnUiThread(this::showConnectFailedAndExit);
            return true;
        }
        Log.warn("VideoPlayerActivity", "onNetworkError, try again!");
        return false;
    }

    private void showNetworkError() {
        showDialog("连接失败，请检查网络！");
    }

    private void showConnectFailedAndExit() {
        showToast("连接失败，可能直播已结束");
        // Pauses only when the player allows it, then closes the activity.
        if (videoView.canPause()) {
            videoView.pause();
        }
        finish();
    }

    private void showPlayError() {
        showDialog("播放直播视频失败!");
    }

    private void showDialog(String message) {
        if (errorDialog != null) {
            return;
        }
        // Not cancelable, so the only way out is the button, which clears the field, pauses if
        // possible and finishes.
        errorDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setTitle("注意").setPositiveButton("确定", (dialog, which) -> {
                    errorDialog.dismiss();
                    errorDialog = null;
                    if (videoView.canPause()) {
                        videoView.pause();
                    }
                    finish();
                }).show();
    }

    private void onVideoSizeChanged(int width, int height) {
        Log.info("VideoPlayerActivity", "onVideoSizeChanged: width = " + width + ", height = " + height);
    }

    private void onPlayerInfo(int type, int value) {
        switch (type) {
            case 200:
                Log.info("VideoPlayerActivity", "Player connected !");
                LivePlayerHelper.enterLiveRoom(streamId, anchorName);
                break;
            case 340:
                Log.debug("VideoPlayerActivity", videoView.getMetadata().toString());
                break;
            case 10002:
                Log.info("VideoPlayerActivity", "audio frame rendering start, ts = " + value);
                break;
            case 10004:
                Log.info("VideoPlayerActivity", "video frame rendering, ts = " + value);
                break;
            // First render: clears failCount and initialLoad so later network errors may retry,
            // and removes any error dialog on the UI thread.
            case 3:
                failCount = 0;
                initialLoad = false;
                Log.info("VideoPlayerActivity", "first video render time: " + value + "ms");
                runOnUiThread(this::dismissErrorDialog);
                break;
            case 10003:
                Log.info("VideoPlayerActivity", "Gop Time: "+ value);
                break;
            case 802:
                Log.warn("VideoPlayerActivity", "Hardware decoding failure, switching software decoding!");
                break;
            case 30008:
                Log.warn("VideoPlayerActivity", "Player state paused");
                break;
            case 30009:
                Log.warn("VideoPlayerActivity", "Player state released");
                break;
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onCallConnected(int callIndex, int friendIndex, Size videoSize) {
        // Posted to the UI thread because refreshRaiseHand changes a checkbox.
        runOnUiThread(() -> refreshRaiseHand(callIndex));
    }

    private void refreshRaiseHand(int internalIndex) {
        final CallInfo callInfo = CallManager.getInstance().getCall(internalIndex);
        // A type-4 call clears the raise-hand box, and the uncheck sends a lowered-hand request
        // through onRaiseHandToggled.
        if (callInfo != null && callInfo.type == 4) {
            cbHandRaise.setChecked(false);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean isBoxMode() {
        return true;
    }

    /**
     * Registered in onResume and released in onPause. Losing focus pauses playback, a duckable
     * loss halves the volume, and regaining focus restarts playback if needed at full volume.
     */
    private final AudioFocusListener audioFocusListener = new AudioFocusListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.warn("VideoPlayerActivity", "onAudioFocusChange: focusChange = %d", focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    break;
                // Only lowers the volume while playing; full volume returns in the AUDIOFOCUS_GAIN
                // case.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (videoView.isPlaying()) {
                        videoView.setVolume(0.5f, 0.5f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    }
                    videoView.setVolume(1.0f, 1.0f);
                    break;
            }
        }
    };

    /**
     * Gives the focus listener a fixed toString of "live_player" in place of the default
     * identity-based one.
     */
    private static abstract class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @NonNull
        @Override
        public String toString() {
            return "live_player";
        }
    }

    /**
     * This and the following CallEventListener callbacks have no behavior here; onCallConnected is
     * the only call event this activity uses.
     */
    @Override
    public void onMediaChanged(int callIndex, int friendIndex, Size videoSize) {
    }

    @Override
    public void onCallRequest(String id, int friendIndex, int devType, int callType, Size videoSize, String nick) {

    }

    @Override
    public void onCallQueue(String queueJson) {

    }

    @Override
    public void onShareVideo(int callIndex, int friendIndex, int mediaType) {

    }

    @Override
    public void onShareVideoResult(int callIndex, int friendIndex, boolean accepted, boolean isStatus) {

    }

    @Override
    public void onStopShareVideo(int callIndex, int friendIndex, int mediaType) {

    }

    @Override
    public void onCallHangup(int index, int reason) {

    }

    @Override
    public void onVideoSizeChanged(int callIndex, int friendIndex, Size videoSize) {

    }

    @Override
    public void onNetworkStatus(int callIndex, int friendIndex, int status) {

    }

    @Override
    public void onSendBandwidth(int callIndex, int friendIndex, int videoBitRate, int audioLost, int audioDelay) {

    }

    @Override
    public void onMemberStatus(int callIndex, int mediaType, int status) {

    }

    @Override
    public void onPlayerCount(int callIndex, int count) {

    }

    @Override
    public void onCallBarrage(int index, String nick, String content) {

    }

    @Override
    public void onHdmiDetect(boolean stream, Size videoSize) {

    }
}
