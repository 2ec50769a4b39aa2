/*
 * Playback control bar for a player, implementing IMediaController. Built in code, it inflates its
 * layout into itself on setAnchorView and shows itself in a PopupWindow near the anchor; inflated
 * from XML, it binds its children in onFinishInflate and toggles its own visibility. show()
 * displays the controls, refreshes the play icon and queues a FADE_OUT message that calls hide();
 * touches and most keys restart that timer. Clicks go to the full-screen, input and pause
 * listeners. setMediaPlayer must run before anything that reads player.
 */
package com.ixdario.meeting.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixdario.meeting.R;
import com.pili.pldroid.player.IMediaController;

/**
 * A view containing the play/pause, full screen and barrage controls for a player.
 * <p>
 * When created programmatically, the controls are shown in a popup window
 * placed relative to the view specified with setAnchorView(). When inflated from
 * XML, the view itself is shown and hidden. The controller hides itself after the
 * default timeout. Subclasses may override {@link #createControllerView()} to
 * provide their own layout.
 */
public class MediaController extends FrameLayout implements IMediaController {

    /**
     * listener for some media play status
     */

    public interface OnShownListener {
        /**
         * Called from show() only when the controller changes from hidden to shown.
         */
        void onShown();
    }

    public interface OnHiddenListener {
        /**
         * Called from hide() only when the controller was shown.
         */
        void onHidden();
    }

    public interface OnFullScreenListener {
        /**
         * Called after the controller hides, when the full-screen button is clicked.
         */
        void onFullScreen();
    }

    public interface OnMediaPauseListener {
        /**
         * Called with false by updatePlayButton when the player is playing; nothing in this class
         * passes true.
         */
        void onMediaPause(boolean pauseFlag);
    }
    public interface OnShowInputListener{
        /**
         * Called after hide() when the barrage input is clicked.
         */
        void onShowInput();
    }

    /**
     * Set by setMediaPlayer and must be set before show, key handling, setEnabled or any
     * play-button update.
     */
    private MediaPlayerControl player;

    private PopupWindow popupWindow;

    /**
     * Static and non-final: setAnchorView(null) sets it to 0 for every instance, and a 0 timeout
     * queues no fade-out.
     */
    private static int DEFAULT_TIMEOUT = 10000;

    private View anchorView;

    private Context context;

    private OnShownListener shownListener;

    private OnHiddenListener hiddenListener;

    private OnFullScreenListener fullScreenListener;

    private OnMediaPauseListener pauseListener;

    private OnShowInputListener showInputListener;

    /**
     * Tracks visibility in both modes; show and hide do their setup only on a change.
     */
    private boolean shown;


    private ImageView playButton;

    private TextView playTimeText;

    private ImageView fullScreenButton;

    private LinearLayout barrageLayout;

    private ImageView barrageToggle;

    private TextView barrageInput;


    /**
     * Applied to the popup on each show, starting as android.R.style.Animation from initPopup.
     */
    private int animationStyle;

    /**
     * Ends up as this view in both modes, since createControllerView inflates with this as the
     * root.
     */
    private View controllerView;

    /**
     * Set only by the XML constructor, after super, so the code constructor always sees false.
     */
    private boolean inflatedFromXml = false;

    /**
     * Kept before any views exist and applied to them in bindViews.
     */
    private boolean barrageEnabled = false;

    private boolean showFullScreenButton = true;

    /**
     * Construct a new MediaController shown in a popup window.
     *
     * @param context the Context to use.
     */
    public MediaController(Context context, boolean showFullScreenButton) {
        super(context);

        // Must be set before bindViews, which reads it.
        this.showFullScreenButton = showFullScreenButton;

        // inflatedFromXml is still false here and bindContext always returns true, so the popup is
        // always created.
        if (!inflatedFromXml && bindContext(context)) {
            initPopup();
        }
    }

    /**
     * XML mode: the view is its own controller, and its children are bound in onFinishInflate.
     */
    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        controllerView = this;
        inflatedFromXml = true;
        bindContext(context);
    }

    private boolean bindContext(Context context) {
        // Keeps the application context, which the popup and the inflater use.
        this.context = context.getApplicationContext();
        return true;
    }

    @Override
    public void onFinishInflate() {
        // Only the XML constructor sets controllerView this early.
        if (controllerView != null) {
            bindViews(controllerView);
        }
        super.onFinishInflate();
    }

    /**
     * Called once from the code constructor; the popup's content and size are set later in
     * setAnchorView.
     */
    private void initPopup() {
        popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(true);
        animationStyle = android.R.style.Animation;
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     *
     * @return The controller view.
     */
    protected View createControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout to this view and returns this view,
        // so the popup's content is the MediaController itself.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.layout_media_controller, this);
        return v;
    }

    /**
     * Looks up the controls by id and wires their clicks; the layout must contain each id, or the
     * calls on the missing view throw.
     */
    private void bindViews(View v) {
        playButton = v.findViewById(R.id.ib_toggle_play);
        playButton.requestFocus();
        playButton.setOnClickListener(MediaController.this::onPlayPauseClick);

        playTimeText = v.findViewById(R.id.tv_play_time);

        fullScreenButton = v.findViewById(R.id.ib_toggle_full);
        // When the button is hidden, no click listener is attached to it.
        if (!showFullScreenButton) {
            fullScreenButton.setVisibility(View.GONE);
        } else {
            fullScreenButton.setOnClickListener(MediaController.this::onFullScreenClick);
        }

        barrageLayout = v.findViewById(R.id.layout_barrage);
        barrageToggle = v.findViewById(R.id.btn_barrage_enable);
        barrageInput = v.findViewById(R.id.btn_barrage_input);
        // Applies any barrage state set before the views were bound.
        barrageToggle.setSelected(barrageEnabled);
        barrageInput.setVisibility(barrageEnabled ? VISIBLE : GONE);
        barrageInput.setOnClickListener(MediaController.this::onInputClick);
    }

    private void onPlayPauseClick(View v) {
        Log.v("MediaController", "dev-trace mPauseButton click");
        togglePlayback();
        // Restarts the fade-out timer after a toggle.
        show(DEFAULT_TIMEOUT);
    }

    private void onFullScreenClick(View v) {
        // Without a listener the click does nothing, not even hide.
        if (fullScreenListener != null) {
            hide();
            fullScreenListener.onFullScreen();
        }
    }

    private void onInputClick(View v) {
        hide();
        if(showInputListener != null){
            showInputListener.onShowInput();
        }
    }

    private void updatePlayEnabled() {
        try {
            // Only disables the button; enabling it again is left to setEnabled.
            if (playButton != null && !player.canPause()) {
                playButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // The player may not implement canPause(); the button then stays enabled.
            ex.printStackTrace();
        }
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void setFullScreen(final boolean isFullScreen) {
        // Applied 300 ms later on the handler; updateFullScreen also shows the controller and
        // needs the views bound.
        handler.postDelayed(() -> updateFullScreen(isFullScreen), 300);
    }

    private void updateFullScreen(boolean isFullScreen) {
        show();
        fullScreenButton.setImageResource(isFullScreen ? R.drawable.ic_normal_screen : R.drawable.ic_full_screen);
        // Full screen shows the barrage row; normal size makes it INVISIBLE, so its space is kept.
        barrageLayout.setVisibility(isFullScreen ? VISIBLE : INVISIBLE);
        if (isFullScreen) {
            if (barrageToggle != null) {
                barrageToggle.setSelected(barrageEnabled);
                barrageInput.setVisibility(barrageEnabled ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Before the views are bound only the flag changes, and bindViews applies it later.
     */
    public void setBarrageEnabled(boolean showBarrage) {
        barrageEnabled = showBarrage;
        Log.v("MediaController", "showBarrage: showBarrage = " + barrageEnabled);
        if (barrageToggle != null) {
            barrageToggle.setSelected(showBarrage);
            barrageInput.setVisibility(showBarrage ? VISIBLE : GONE);
        }
    }

    public boolean isBarrageEnabled() {
        return barrageEnabled;
    }

    public void performPlayClick() {
        // The click toggles playback and restarts the timeout; the icon then shows the state that
        // results.
        playButton.performClick();
        updatePlayButton();
    }

    public void setOnShownListener(OnShownListener l) {
        shownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        hiddenListener = l;
    }

    public void setOnFullScreenListener(OnFullScreenListener l) {
        fullScreenListener = l;
    }

    public void setOnPauseListener(OnMediaPauseListener l) {
        pauseListener = l;
    }

    public void setOnShowInputListener(OnShowInputListener l){
        showInputListener = l;
    }

    /**
     * Any touch shows the controller, restarts the timer and consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(DEFAULT_TIMEOUT);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first event of a key press counts; repeats of these keys fall through to the
        // last branch.
        if (event.getRepeatCount() == 0 &&
                (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                        keyCode == KeyEvent.KEYCODE_SPACE)) {
            // Only the press toggles; the release is consumed as well.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            togglePlayback();
            show(DEFAULT_TIMEOUT);
            if (playButton != null) {
                playButton.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (player.isPlaying()) {
                player.pause();
                updatePlayButton();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        } else {
            // Any other key shows the controller and is then dispatched normally.
            show(DEFAULT_TIMEOUT);
        }

        return super.dispatchKeyEvent(event);
    }

    private void updatePlayButton() {
        // Returns early until the views are bound; past this point player must be set.
        if (controllerView == null || playButton == null) {
            return;
        }

        // Only the playing state notifies the pause listener.
        if (player.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_media_pause);
            if (pauseListener != null) {
                pauseListener.onMediaPause(false);
            }
        } else {
            playButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAnchorView(View view) {
        Log.v("MediaController", "setAnchorView: " + view);
        anchorView = view;

        // A null anchor turns off auto-hide for all instances, since DEFAULT_TIMEOUT is static.
        if (anchorView == null) {
            DEFAULT_TIMEOUT = 0;
        }

        // Popup mode rebuilds its content on each call, and removeAllViews first drops the earlier
        // inflation.
        if (!inflatedFromXml) {
            removeAllViews();
            controllerView = createControllerView();
            popupWindow.setContentView(controllerView);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Both modes rebind, so the click listeners and barrage state apply to the current views.
        bindViews(controllerView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        // Refreshes the icon at once; if the views are not bound yet this does nothing.
        updatePlayButton();
    }


    /**
     * Show the controller on screen. It will go away
     * automatically after the default timeout.
     */
    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    @Override
    public void show(int timeout) {
        Log.v("MediaController", "show: " + timeout);
        // The setup only runs when hidden; the icon refresh, progress message and timer below run
        // on every call.
        if (!shown) {
            // The system UI call needs the anchor to be attached to a window.
            if (anchorView != null && anchorView.getWindowToken() != null) {
                anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            if (playButton != null) {
                playButton.requestFocus();
            }

            updatePlayEnabled();

            if (inflatedFromXml) {
                setVisibility(VISIBLE);
            } else {
                int[] location = new int[2];
                if (anchorView != null) {
                    anchorView.getLocationOnScreen(location);
                    popupWindow.setAnimationStyle(animationStyle);
                    // Placed at the anchor's left x and at the anchor's height minus 24 from the
                    // top, e.g. y 576 for a 600-pixel anchor; the anchor's screen y is not used.
                    popupWindow.showAtLocation(anchorView, Gravity.TOP, location[0], anchorView.getHeight() - 24);
                    Log.v("dev-trace", "show at position:(" + location[0] + " , " + anchorView.getHeight() + ")");
                } else {
                    // Without an anchor, location stays 0,0, so the popup sits at the bottom over
                    // controllerView at x 0.
                    Rect anchorRect = new Rect(location[0], location[1], location[0] + controllerView.getWidth(), location[1] + controllerView.getHeight());
                    popupWindow.setAnimationStyle(animationStyle);
                    popupWindow.showAtLocation(controllerView, Gravity.BOTTOM, anchorRect.left, 0);
                }
            }
            shown = true;
            if (shownListener != null) {
                shownListener.onShown();
            }

        }
        updatePlayButton();
        // Starts the SHOW_PROGRESS loop, which repeats while the controller is shown and the
        // player is playing.
        handler.sendEmptyMessage(SHOW_PROGRESS);

        // A timeout of 0 leaves any queued fade-out in place, e.g. show(0) after show(10000) still
        // hides after the first delay.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            Message msg = handler.obtainMessage(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShowing() {
        return shown;
    }


    /**
     * Remove the controller from the screen.
     */

    @Override
    public void hide() {
        if (shown) {
            try {
                // Stops the progress loop; a queued FADE_OUT stays but finds shown false and does
                // nothing.
                handler.removeMessages(SHOW_PROGRESS);
                if (inflatedFromXml) {
                    setVisibility(GONE);
                } else {
                    popupWindow.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                com.ixdario.utils.Log.debug("MediaController", "MediaController already removed");
            }
            // Reached even if dismissal threw IllegalArgumentException, so the controller is
            // always marked hidden.
            shown = false;
            if (hiddenListener != null) {
                hiddenListener.onHidden();
            }
        }
    }


    /**
     * Uses the looper of the thread that builds the view, since the Handler is created without
     * one.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    if (shown) {
                        // Reschedules itself every 500 ms and stops once the controller is hidden
                        // or the player stops.
                        if (player.isPlaying() && shown) {
                            Message temp = obtainMessage(SHOW_PROGRESS);
                            sendMessageDelayed(temp, 500);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Sets the button first, then turns it back off if the player cannot pause; player must be set
     * when the button exists.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
        updatePlayEnabled();
        super.setEnabled(enabled);
    }


    /**
     * Null when the controller was inflated from XML.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Message codes for handler: FADE_OUT hides, and SHOW_PROGRESS repeats while playing.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

}
