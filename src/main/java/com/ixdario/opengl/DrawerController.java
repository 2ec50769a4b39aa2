/*
 * Computes the tile layout that BYSurfaceView uses to place its drawers, and turns touches into
 * tile clicks. setMode picks a layout and builds tiles as fractions of the view with a top-left
 * origin, plus matching hit areas in pixels. resize runs on every size change and rebuilds the
 * pixel hit areas from the existing tiles, so setMode must come before it. onTouch hit-tests a
 * press against the hit areas from firstTouchIndex on and, on release, reports the pressed index
 * to OnItemClickListener.
 */
package com.ixdario.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DrawerController  implements View.OnTouchListener {
    /**
     * Fractions of view width and height with the origin at top left; resize and the layout
     * methods multiply them by the pixel size.
     */
    public static final RectF FULL_RECT = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
//    左列
    public static final RectF LEFT_HALF = new RectF(0.0F, 0.0F, 0.5F, 1.0F);
//    右列
    public static final RectF RIGHT_HALF = new RectF(0.5F, 0.0F, 1.0F, 1.0F);
//    上行
    public static final RectF TOP_HALF = new RectF(0.0F, 0.0F, 1.0F, 0.5F);
//    下行
    public static final RectF BOTTOM_HALF = new RectF(0.0F, 0.5F, 1.0F, 1.0F);
//最右侧的小窗口
    public static final RectF SLOT_RIGHT = new RectF(0.7125F, 0.625F, 0.9625F, 0.875F);
//右侧第二位小窗口
    public static final RectF SLOT_MIDDLE = new RectF(0.425F, 0.625F, 0.675F, 0.875F);
//右侧第三位小窗口
    public static final RectF SLOT_LEFT = new RectF(0.13750005F, 0.625F, 0.3875F, 0.875F);
//最左侧的小窗口
    public static final RectF SLOT_FAR_LEFT = new RectF(-0.14999998F, 0.625F, 0.100000024F, 0.875F);
    private GLSurfaceView glView;
    //    滑动门限值,在TouchSlop以下则不是滑动
    private int touchSlop;
    private int edgePx=0;
    private int firstTouchIndex;
    private int mode;
    private int state;

    private float screenWidth;
    private float screenHeight;
    private float halfWidth;
    private float halfHeight;
    private float quarterWidth;
    private float quarterHeight;
    private List<RectF> tiles;
    private List<RectF> hitAreas;
    private boolean dragged = false;
    private boolean pressed = false;
    private float downX = 0.0F;
    private float downY = 0.0F;
    private int touchedIndex;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private OnItemClickListener listener = null;

    DrawerController(GLSurfaceView v, Context c) {
        this.glView = v;
        this.touchSlop = ViewConfiguration.get(c).getScaledPagingTouchSlop();
        this.edgePx = CommonUtils.dipToPx(c, 2.0F);
        this.tiles = new ArrayList(4);
        this.hitAreas = new ArrayList(4);
        // Starting from the display size lets setMode build pixel hit areas before the first
        // resize arrives.
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        this.screenWidth = (float) m.widthPixels;
        this.screenHeight = (float) m.heightPixels;
        this.halfWidth = this.screenWidth / 2.0F;
        this.halfHeight = this.screenHeight / 2.0F;
        this.quarterWidth = this.halfWidth / 2.0F;
        this.quarterHeight = this.halfHeight / 2.0F;
    }

    void resize(int w, int h) {
        this.screenWidth = (float) w;
        this.screenHeight = (float) h;
        this.halfWidth = this.screenWidth / 2.0F;
        this.halfHeight = this.screenHeight / 2.0F;
        this.quarterWidth = this.halfWidth / 2.0F;
        this.quarterHeight = this.halfHeight / 2.0F;

        // The hit areas are rebuilt in pixels from every tile for the new size.
        this.hitAreas.clear();
        for (int rect = 0; rect < this.tiles.size(); ++rect) {
            RectF r = (RectF) this.tiles.get(rect);
            // Example: SLOT_RIGHT in a 1000x800 view becomes (712.5, 500, 962.5, 700).
            this.hitAreas.add(new RectF(r.left * this.screenWidth, r.top * this.screenHeight, r.right * this.screenWidth, r.bottom * this.screenHeight));
        }

    }

    List<RectF> getTiles() {
        return this.tiles;
    }

    /**
     * Returns state, which the caller uses as the texture count. Mode 0 returns 1 and mode 1
     * returns 5. Tiles and hit areas are rebuilt for the mode.
     */
    int setMode(int mode) {
        this.mode = mode;
        this.tiles.clear();
        this.hitAreas.clear();
        // Mode 2 returns 3. Any other mode leaves state at its previous value and leaves tiles and
        // hit areas empty, so the caller gets the old count back.
        switch (mode) {
            case 0:
                this.state = 1;
                // Touch search starts past the only hit area, which has index 0, so in mode 0 no
                // press is ever matched.
                this.firstTouchIndex = 1;
                this.tiles.add(new RectF(FULL_RECT));
                this.hitAreas.add(new RectF(0.0F, 0.0F, this.screenWidth, this.screenHeight));
                break;
            case 1:
//                内部有赋值firstTouchIndex
                layoutGrid();
                break;
            case 2:
                layoutTwo();
        }

        return this.state;
    }

    private void layoutTwo() {
        this.state = 3;
        // Hit testing starts at index 2, so the two half tiles never react to touch and only the
        // slots do.
        this.firstTouchIndex = 2;
        this.tiles.add(new RectF(LEFT_HALF));
        this.tiles.add(new RectF(RIGHT_HALF));

        for (int i = 0; i < 2; ++i) {
            // Same slot formula as layoutGrid: i = 0 gives right 0.9625 (SLOT_RIGHT) and i = 1
            // gives right 0.675 (SLOT_MIDDLE).
            float right = 1.0F - (float) (i + 1) * 0.0375F - (float) i * 0.25F;
            this.tiles.add(new RectF(right - 0.25F, 0.625F, right, 0.875F));
        }

        for (int i = 0; i < 4; ++i) {
            RectF r = (RectF) this.tiles.get(i);
            this.hitAreas.add(new RectF(r.left * this.screenWidth, r.top * this.screenHeight, r.right * this.screenWidth, r.bottom * this.screenHeight));
        }

    }

    private void layoutGrid() {
        // Five tiles: the full view at index 0 and four small slots over its lower part. Index 0
        // is skipped by hit testing, so only the slots are clickable.
        this.state = 5;
        this.firstTouchIndex = 1;
        this.tiles.add(new RectF(FULL_RECT));

        for (int i = 0; i < 4; ++i) {
            // Slots are 0.25 wide with 0.0375 gaps and are placed right to left. For i = 2, right
            // is 1 - 0.1125 - 0.5 = 0.3875; for i = 3, right is 0.1 and left is -0.15, matching
            // SLOT_FAR_LEFT, which reaches past the left edge.
            float right = 1.0F - (float) (i + 1) * 0.0375F - (float) i * 0.25F;
            this.tiles.add(new RectF(right - 0.25F, 0.625F, right, 0.875F));
        }

        // Index 0 covers the whole view in pixels, the same as FULL_RECT scaled.
        this.hitAreas.add(new RectF(0.0F, 0.0F, this.screenWidth, this.screenHeight));

        for (int i = 1; i < 5; ++i) {
            RectF rect = (RectF) this.tiles.get(i);
            this.hitAreas.add(new RectF(rect.left * this.screenWidth, rect.top * this.screenHeight, rect.right * this.screenWidth, rect.bottom * this.screenHeight));
        }

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.dragged = false;

                // Strict comparisons exclude the edges. The first matching area wins, so a point
                // in overlapping areas resolves to the lowest index.
                for (int i = firstTouchIndex; i < hitAreas.size(); ++i) {
                    RectF r = hitAreas.get(i);
                    if (downX > r.left && downX < r.right && downY > r.top && downY < r.bottom) {
                        pressed = true;
                        touchedIndex = i;
                        offsetX = 0.0F;
                        offsetY = 0.0F;
                        Log.debug("DrawerController", "by1571: ACTION_DOWN touch index: " + touchedIndex);
                        // Returning true on the down claims the gesture, so the later ACTION_UP is
                        // delivered to this listener.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    offsetX = 0.0F;
                    offsetY = 0.0F;
                    // A click fires only when the press landed in an area, the gesture is not
                    // marked dragged and a listener is set. The index counts the skipped tiles
                    // too.
                    if (!dragged && listener != null) {
                        listener.onItemClick(touchedIndex);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                event.getX();
                event.getY();
                break;
            default:
                break;
        }

        // Unmatched downs and moves return false and leave the event to the view.
        return false;
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }
}
