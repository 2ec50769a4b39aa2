package com.pili.pldroid.player.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import java.util.HashMap;

/**
 * Stand-in for PLDroidPlayer's video view (served by no registry; a player and renderer that are
 * not rebuilt here): it keeps the path and the playing state and reports what a player reports.
 * After start it shows the buffering indicator, then sends "connected" (200), the video size and
 * the first frame (3), and hides the indicator; a path without a scheme fails to open (-2).
 * It takes focus, so key listeners hear it, and a touch shows or hides its media controller.
 */
public class PLVideoView extends FrameLayout implements IMediaController.MediaPlayerControl {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AVOptions options;
    private View bufferingIndicator;
    private String path;
    private boolean playing;
    private boolean opened;
    private long startTime;
    private PLOnErrorListener errorListener;
    private PLOnInfoListener infoListener;
    private PLOnVideoSizeChangedListener sizeListener;
    private IMediaController controller;

    public PLVideoView(Context context) {
        this(context, null);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && controller != null) {
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
        }
        return true;
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setBufferingIndicator(View view) {
        this.bufferingIndicator = view;
    }

    public void setVideoPath(String path) {
        if (!path.equals(this.path)) {
            opened = false;
        }
        this.path = path;
    }

    /**
     * Looping is ignored here; the library's player restarts the stream at its end when this is
     * set.
     */
    public void setLooping(boolean looping) {
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        this.sizeListener = listener;
    }

    public void setMediaController(IMediaController controller) {
        this.controller = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
    }

    @Override
    public void start() {
        playing = true;
        if (opened) {
            return;
        }
        if (path == null || Uri.parse(path).getScheme() == null) {
            handler.post(() -> {
                playing = false;
                if (errorListener != null) {
                    errorListener.onError(PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
                }
            });
            return;
        }
        opened = true;
        startTime = SystemClock.uptimeMillis();
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(VISIBLE);
        }
        handler.post(() -> {
            if (infoListener != null) {
                infoListener.onInfo(PLOnInfoListener.MEDIA_INFO_CONNECTED, 0);
            }
            if (sizeListener != null) {
                // Always 1280x720, whatever the path; the library reports the size of the decoded
                // stream.
                sizeListener.onVideoSizeChanged(1280, 720);
            }
            if (bufferingIndicator != null) {
                bufferingIndicator.setVisibility(GONE);
            }
            if (infoListener != null) {
                infoListener.onInfo(PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START, (int) (SystemClock.uptimeMillis() - startTime));
            }
        });
    }

    @Override
    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
        opened = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean canPause() {
        return playing;
    }

    public HashMap<String, String> getMetadata() {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("url", path);
        return metadata;
    }

    /**
     * A fixed 0, unlike the library, which gives the measured bitrate of the playing stream.
     */
    public long getVideoBitrate() {
        return 0;
    }

    /**
     * A fixed 0, unlike the library, which gives the measured frame rate.
     */
    public int getVideoFps() {
        return 0;
    }

    /**
     * Volume is ignored here; the library applies it to the audio output.
     */
    public void setVolume(float left, float right) {
    }
}
