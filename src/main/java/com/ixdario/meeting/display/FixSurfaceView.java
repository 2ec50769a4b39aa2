/*
 * Shows one video tile: a RelativeLayout holding a SurfaceView with a title TextView pinned above
 * it, and it passes the surface's life cycle on to listeners. When the surface is created, it
 * hands the Surface to the VideoSurfaceListener along with this view's viewIndex, callIndex and
 * videoType. When the surface is destroyed, it reports callIndex and videoType. The mode field
 * picks video (0), an add placeholder (1) or audio (2); modes 1 and 2 hide the SurfaceView and
 * show a background drawable. setFixedSize fits the video into the view's size after padding,
 * onMeasure reapplies it when that size changes, and two static helpers exchange playback state
 * between two tiles.
 */
package com.ixdario.meeting.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixdario.meeting.R;
import com.ixdario.utils.CommonUtils;

public class FixSurfaceView extends RelativeLayout implements SurfaceHolder.Callback {
    // UI控件
    private SurfaceView surfaceView;
    /**
     * Taken from the inner SurfaceView in initViews, where this view registers itself as its
     * callback; getSurface reads the Surface from it.
     */
    private SurfaceHolder surfaceHolder;
    private TextView titleView;

    // 资源的名称 id_name
    private String resourceName;

    public boolean visible = true;

    /**
     * -1 means the tile is not placed: setPositionIndex then removes padding and isTitleHidden
     * hides the title.
     */
    private int positionIndex = -1;    // 视图在父界面中的定位点
    private int mode = 0;              // 0 普通模式, 1 加号模式, 2 音频模式
    /**
     * Set once in initViews by getRoundRadius and used for every rounded outline this view
     * installs.
     */
    private float roundRadius;         // 圆角的半径大小

    private SurfaceCreatedListener surfaceCreatedListener = null;
    /**
     * viewWidth and viewHeight hold the area inside the padding, updated by onMeasure;
     * setFixedSize does nothing while either is 0.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * The last valid video size given to setFixedSize, kept so that onMeasure can fit it again
     * after the view is resized.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Read from R.bool.isBox; it changes the title's size and padding and which positions hide the
     * title.
     */
    private boolean boxMode;

    // 成员变量
    private int callIndex = 0;
    private int videoType = 0;            // 此视图显示的视频类型
    private int viewIndex;
    private VideoSurfaceListener surfaceListener = null;
    /**
     * Exchanged only by swapFull; read and written through isUsed and setUse.
     */
    private boolean use = false;
    /**
     * Chooses between the opaque and round backgrounds in modes 1 and 2.
     */
    private boolean opaque = false;

    public FixSurfaceView(Context context) {
        this(context, null);
    }

    public FixSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FixSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor chains here, so the surface and the title exist before any setter
        // runs.
        initViews(context);
    }

    /**
     * 交换两个视图的视频类型、显示标志、CallIndex（两者均为0时交换SurfaceListener）和标题
     *
     * @param newView
     * @param oldView
     */
    public static void swapPlayback(@NonNull FixSurfaceView newView, @NonNull FixSurfaceView oldView) {
        // 交换视频类型
        int type = newView.videoType;
        newView.videoType = oldView.videoType;
        oldView.videoType = type;

        boolean visible = newView.visible;
        newView.visible = oldView.visible;
        oldView.visible = visible;

        // When both call indices are 0, swapping them would change nothing, so the listeners are
        // swapped instead; otherwise each view keeps its own listener.
        if (newView.callIndex == 0 && oldView.callIndex == 0) {
            // 交换SurfaceListener
            VideoSurfaceListener surfaceListener = newView.surfaceListener;
            // setSurfaceListener only stores the reference; the new listener is first called at
            // the next surfaceCreated or surfaceDestroyed, not for a surface that already exists.
            newView.setSurfaceListener(oldView.surfaceListener);
            oldView.setSurfaceListener(surfaceListener);
        } else {
            // 交换CallIndex
            int callIndex = newView.callIndex;
            newView.callIndex = oldView.callIndex;
            oldView.callIndex = callIndex;
        }

        // 交换Title Hint
        CharSequence title = newView.titleView.getText();
        newView.titleView.setText(oldView.titleView.getText());
        oldView.titleView.setText(title);

    }

    /**
     * Unlike swapPlayback, this always swaps both callIndex and the listeners, and also use,
     * opaque and viewIndex. Mode, padding, positionIndex and background stay with each view, and
     * setOpaque is not called, so a swapped opaque flag only shows at the next setOpaque,
     * setAddMode or setAudioMode.
     */
    public static void swapFull(@NonNull FixSurfaceView newView, @NonNull FixSurfaceView oldView) {
        boolean use = newView.use;
        newView.use = oldView.use;
        oldView.use = use;

        boolean opaque = newView.opaque;
        newView.opaque = oldView.opaque;
        oldView.opaque = opaque;

        int videoType = newView.videoType;
        newView.videoType = oldView.videoType;
        oldView.videoType = videoType;

        int callIndex = newView.callIndex;
        newView.callIndex = oldView.callIndex;
        oldView.callIndex = callIndex;

        int viewindex = newView.viewIndex;
        newView.viewIndex = oldView.viewIndex;
        oldView.viewIndex = viewindex;

        boolean visible = newView.visible;
        newView.visible = oldView.visible;
        oldView.visible = visible;

        VideoSurfaceListener surfaceListener = newView.surfaceListener;
        newView.setSurfaceListener(oldView.surfaceListener);
        oldView.setSurfaceListener(surfaceListener);

        // 交换Title Hint
        CharSequence title = newView.titleView.getText();
        newView.titleView.setText(oldView.titleView.getText());
        oldView.titleView.setText(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The size without padding is the area the SurfaceView may use; for example, 400x300
        // measured with 4px of padding on each side gives 392x292.
        int w = width - getPaddingStart() - getPaddingEnd();
        int h = height - getPaddingTop() - getPaddingBottom();
        // The refit runs only when the inner size changes; setFixedSize calls setLayoutParams,
        // which requests a new layout, and the pass that follows sees an unchanged size and stops
        // there.
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            if (videoWidth > 0 && videoHeight > 0 && viewWidth > 1 && viewHeight > 1) {
                Log.v("FixSurfaceView", "onMeasure: setFixedSize " + videoWidth + "x" + videoHeight);
                setFixedSize(videoWidth, videoHeight, true);
            }
        }
    }

    public String getIDName() {
        return resourceName;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        com.ixdario.utils.Log.verbose(resourceName, "setVisibility: %d, mode = %d " + surfaceView.getVisibility(), visibility, mode);
        // The container always changes, but the SurfaceView follows it only in mode 0, so modes 1
        // and 2 keep their surface hidden.
        if (mode != 0) {
            return;
        }
        surfaceView.setVisibility(visibility);
    }

    public boolean isUsed() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getCallIndex() {
        return callIndex;
    }

    public void setCallIndex(int callIndex) {
        this.callIndex = callIndex;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    public void setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
        // Positions 0 and -1 get no padding; any other position gets padding the width of the
        // stroke, which through setPadding also turns on rounded clipping of the surface.
        if (this.positionIndex == 0 || this.positionIndex == -1) {
            setPadding(0, 0, 0, 0);
        } else {
            int pad = getResources().getDimensionPixelSize(R.dimen.round_surface_stroke_width);
            setPadding(pad, pad, pad, pad);
        }
        // Title visibility is reapplied because it depends on positionIndex; in add mode (1) a
        // title that is not hidden is still not forced visible.
        if (isTitleHidden()) {
            titleView.setVisibility(GONE);
        } else if (mode != 1) {
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Examples: in box mode, position 7 is above 5 and odd, so it is hidden, while 6 is shown;
     * outside box mode, only 3 and 5 are hidden; -1 is hidden in both.
     */
    private boolean isTitleHidden() {
        if (positionIndex == -1) return true;
        if (boxMode) {
            if (positionIndex > 5 && positionIndex % 2 == 1) return true;
        } else {
            if (positionIndex == 5 || positionIndex == 3) return true;
        }
        return false;
    }

    public int getMode() {
        return mode;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        com.ixdario.utils.Log.verbose("FixSurfaceView", "%s setOpaque: mode = %d, isOpaque = " + opaque, resourceName, mode);
        // In mode 0 only the flag is stored; the background changes only while in mode 1 or 2, or
        // at the next switch into one of them.
        if (mode == 1) {
            // 加号模式
            setBackgroundResource(this.opaque ? R.drawable.bg_surface_add_opaque_selector : R.drawable.bg_surface_add_round_selector);
        } else if (mode == 2) {
            // 音频模式
            setBackgroundResource(this.opaque ? R.drawable.bg_surface_audio_opaque_selector : R.drawable.bg_surface_audio_round_selector);
        }
    }

    public void setNormalMode() {
        Log.v("devtag", resourceName + " changeNormalMode: " + surfaceView.getVisibility());
        mode = 0;
        // mode is set to 0 first, so this setVisibility call also shows the SurfaceView; the title
        // is then shown without checking isTitleHidden.
        setVisibility(VISIBLE);
        surfaceView.setVisibility(VISIBLE);
        setBackgroundResource(R.drawable.bg_surface_black_round_selector);
        com.ixdario.utils.Log.debug("FixSurfaceView", "%s change to normal mode: viewIndex = %d", resourceName, viewIndex);
        titleView.setVisibility(VISIBLE);
    }

    public void setAddMode() {
        mode = 1;
        setVisibility(VISIBLE);
        // mode is already 1, so setVisibility above left the SurfaceView alone; making it GONE
        // releases its surface, which reaches the listener as onSurfaceReleased.
        surfaceView.setVisibility(GONE);
        setBackgroundResource(opaque ? R.drawable.bg_surface_add_opaque_selector : R.drawable.bg_surface_add_round_selector);
        com.ixdario.utils.Log.debug("FixSurfaceView", "%s change to add mode", resourceName);
        titleView.setVisibility(GONE);
    }

    public void setAudioMode() {
        mode = 2;
        setVisibility(VISIBLE);
        surfaceView.setVisibility(GONE);
        setBackgroundResource(opaque ? R.drawable.bg_surface_audio_opaque_selector : R.drawable.bg_surface_audio_round_selector);
        com.ixdario.utils.Log.debug("FixSurfaceView", "%s change to audio mode", resourceName);
        titleView.setVisibility(VISIBLE);
    }

    @Override
    public void setPadding(int start, int top, int end, int bottom) {
        super.setPadding(start, top, end, bottom);
        com.ixdario.utils.Log.verbose("FixSurfaceView", "%s %d setPadding: %d", resourceName, viewIndex, start);
        // Rounded clipping turns on only when both start and top padding are nonzero; setFixedSize
        // sets the outline again later, so whichever of the two runs last decides the clipping.
        if (Math.min(start, top) != 0) {
            surfaceView.setOutlineProvider(new RoundRectOutlineProvider(roundRadius));
            surfaceView.setClipToOutline(true);
        } else {
            surfaceView.setOutlineProvider(null);
            surfaceView.setClipToOutline(false);
        }
    }

    private void initViews(Context context) {
        //---------------------- 创建内部View
        boxMode = context.getResources().getBoolean(R.bool.isBox);
        // SurfaceView
        // A view without a resource id has no name to log.
        resourceName = getId() == NO_ID ? "" : context.getResources().getResourceName(getId());
        // getResourceName returns package:type/entry; keeping only the part after the slash leaves
        // the entry name, which is used in log messages.
        int index = resourceName.indexOf('/');
        if (index > 0) {
            resourceName = resourceName.substring(index + 1);
        }
        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();

        // Without this registration, surfaceCreated and surfaceDestroyed would never reach the
        // listeners.
        surfaceHolder.addCallback(this);
        roundRadius = getRoundRadius();

        // TextView
        titleView = new TextView(context);
        titleView.setTextColor(context.getColor(android.R.color.white));
        titleView.setTextSize(CommonUtils.spToPx(context, boxMode ? 12.0F : 4.0F));
        titleView.setPadding(boxMode ? 12 : 24, boxMode ? 4 : 2, 0, 4);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title sits at the top edge and is added after the SurfaceView.
        layoutParams.addRule(ALIGN_PARENT_TOP);
        addView(titleView, layoutParams);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        surfaceView.setZOrderMediaOverlay(isMediaOverlay);
        android.util.Log.v("FixSurfaceView", resourceName + " setZOrderMediaOverlay: " + isMediaOverlay);
    }

    public void setZOrderOnTop(boolean onTop) {
        surfaceView.setZOrderOnTop(onTop);
    }

    public void setSurfaceListener(VideoSurfaceListener listener) {
        this.surfaceListener = listener;
    }

    public void setTitle(@NonNull String title) {
        this.titleView.setText(title);
        if (isTitleHidden()) {
            titleView.setVisibility(GONE);
        } else if (mode != 1) {
            titleView.setVisibility(VISIBLE);
        }
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitleVisible(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setNetworkLevel(int level) {
        // The level is clamped to 0..4, so 7 becomes 4 and -1 becomes 0; index 2 is the right
        // compound drawable, and nothing happens if none is set.
        if (level < 0) level = 0;
        if (level > 4) level = 4;
        Drawable[] drawables = titleView.getCompoundDrawables();
        if (drawables[2] != null) {
            drawables[2].setLevel(level);
        }
    }

    public void clearSurfaceListener() {
        surfaceListener = null;
    }

    public void setSurfaceCreatedListener(SurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public Surface getSurface() {
        // The holder's Surface can be used for drawing only between surfaceCreated and
        // surfaceDestroyed.
        return surfaceHolder.getSurface();
    }

    public void setFixedSize(int widthPixel, int heightPixel, boolean changeOnBackground) {
        // Invalid video sizes are ignored, and the size stored earlier is kept.
        if (widthPixel <= 0 || heightPixel <= 0) {
            com.ixdario.utils.Log.warn("FixSurfaceView", resourceName + " setFixedSize: video size is invalid ignore");
            return;
        }
        // Before the first measure the view size is 0; the call returns before the video size is
        // stored, so onMeasure will not apply it later and the caller must call again.
        if (viewWidth == 0 || viewHeight == 0) {
            com.ixdario.utils.Log.warn("FixSurfaceView", resourceName + " setFixedSize: view size is invalid ignore");
            return;
        }
        videoWidth = widthPixel;
        videoHeight = heightPixel;
        boolean rectMode = false;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        float aspectRatio = (float) videoWidth / (float) videoHeight;
        float ratio = (float) viewWidth / (float) viewHeight;

        // 判断方向
        if (aspectRatio >= 1 && ratio < 1) {
            rectMode = true;
            // 横向拉伸
            layoutParams.height = viewWidth * videoHeight / videoWidth;
            layoutParams.width = viewWidth;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = (viewHeight - layoutParams.height) / 2;
        } else if (aspectRatio <= 1 && ratio > 1) {
            rectMode = true;
            // 纵向拉伸
            layoutParams.width = viewHeight * videoWidth / videoHeight;
            layoutParams.height = viewHeight;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = (viewWidth - layoutParams.width) / 2;
        } else {
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
        }

        com.ixdario.utils.Log.verbose("FixSurfaceView", resourceName + " setFixedSize: view size:%dx%d", viewWidth, viewHeight);

        surfaceView.setLayoutParams(layoutParams);
        // The buffer is sized to the laid-out surface, not to the video, so the video frames are
        // scaled into it.
        surfaceHolder.setFixedSize(layoutParams.width, layoutParams.height);
        // A letterboxed surface loses its rounded clipping, while one that fills the view is
        // clipped with roundRadius; this replaces whatever setPadding installed.
        if (rectMode) {
            surfaceView.setClipToOutline(false);
            surfaceView.setOutlineProvider(null);
        } else {
            surfaceView.setOutlineProvider(new RoundRectOutlineProvider(roundRadius));
            surfaceView.setClipToOutline(true);
        }
    }

    private float getRoundRadius() {
        // The corner radius dimension minus the stroke width; for example, a 12px radius with a
        // 2px stroke gives 10px.
        return (float) (getContext().getResources().getDimensionPixelSize(R.dimen.round_surface_radius)
                - getContext().getResources().getDimensionPixelSize(R.dimen.round_surface_stroke_width));
    }

    private int getNetworkLevel() {
        // Returns the level of the right compound drawable, or 0 when there is none.
        Drawable[] drawables = titleView.getCompoundDrawables();
        if (drawables[2] != null) {
            return drawables[2].getLevel();
        }
        return 0;
    }

    // SurfaceHolder.Callback -------------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        android.util.Log.v("FixSurfaceView", "surfaceCreated: viewIndex = " + viewIndex + " videoType = " + videoType + " callIndex = " + callIndex + " isUse = " + use);
        // The indices passed are the values at the moment of creation; if a swap changes them
        // later, they are not sent again until the next surfaceCreated.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceAttached(holder.getSurface(), viewIndex, callIndex, videoType);
        }
        if (surfaceCreatedListener != null) {
            surfaceCreatedListener.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

        // Only the VideoSurfaceListener learns of destruction; SurfaceCreatedListener has no
        // matching callback.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReleased(callIndex, videoType);
        }
    }
}
