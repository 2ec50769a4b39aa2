/*
 * Lays out six SurfaceView children created in the constructor, each tagged with three values: a
 * rectangle in fractions of this view's size, a visible flag and a change flag. Callers update
 * those tags through bindSurface and changeDrawerRect, then call notifyViewChanged, which posts to
 * the main thread and turns the fractions into pixel margins and sizes for every child whose
 * change flag is set. onMeasure marks every child changed when the measured size differs and runs
 * the same pass. Only child 0's surface events reach the registered Callbacks, together with the
 * isAvailable flag, which onPause also clears.
 */
package com.ixdario.display;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdario.sdk.R;
import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BYSurfaceView extends RelativeLayout {
    private static final String TAG = "BYSurfaceView";

    /**
     * Fixed number of child surfaces; every index-taking method rejects values outside 0 to 5.
     */
    public static final int MAX_DRAWER_COUNT = 6;

    /**
     * Listeners told when child 0's surface is created and when onPause runs; addCallback keeps
     * out entries already present by equals.
     */
    private List<Callback> callbacks = new ArrayList<>();
    /**
     * Last measured size in pixels, the multiplier for every rect fraction; it stays 0 until the
     * first onMeasure.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Stored only by setOrientation and handed back by the getters; nothing here reads them for
     * layout.
     */
    private int rotation;
    private int orientation;
    /**
     * True from child 0's surfaceCreated until its surfaceDestroyed or onPause.
     */
    private boolean isAvailable = false;
    /**
     * Cleared only while the posted layout pass runs, which makes isLayoutRequested report false
     * during it.
     */
    private boolean needLayout = true;

    /**
     * Main-looper handler, so layout parameter changes made by notifyViewChanged always run on the
     * UI thread.
     */
    private Handler handler;

    private final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.debug(TAG, "surfaceCreated: by1571  "+callbacks.size());
            isAvailable = true;
            for (Callback callback : callbacks) {
                // Passes this view's measured size, not the surface's, so a surface created before
                // the first measure reports 0x0.
                callback.onSurfaceCreated(width, height);
            }
        }

        // Size changes are picked up through onMeasure instead, so surface size reports are
        // ignored.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Unlike onPause, destruction does not notify the callbacks.
            isAvailable = false;
            Log.debug(TAG, "surfaceDestroyed: ");
        }
    };

    public BYSurfaceView(Context context) {
        this(context, null);
    }

    public BYSurfaceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BYSurfaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BYSurfaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setBackgroundColor(Color.BLACK);
        handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < MAX_DRAWER_COUNT; i++) {
            SurfaceView surfaceView = new SurfaceView(context);
            if (i == 0) {
                // Only the first child reports surface events; the other five have no holder
                // callback here.
                surfaceView.getHolder().addCallback(callback);
            }
            // Every child starts marked changed so the first notifyViewChanged lays all of them
            // out.
            surfaceView.setTag(R.id.tag_key_change, true);
            surfaceView.setTag(R.id.tag_key_visible, i == 0);
            // Child 0 fills the view; the rest share SMALL_RECT_0 but, being invisible, are laid
            // out at 1x1 until bound.
            surfaceView.setTag(R.id.tag_key_rect, i == 0 ? DisplayConstants.LARGE_RECT : DisplayConstants.SMALL_RECT_0);
            surfaceView.setZOrderMediaOverlay(true);
            addView(surfaceView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Log.debug(TAG, "onMeasure: " + width + "x" + height);
        // Repeated measure passes at the same size stop here, so children are not laid out again
        // for nothing.
        if(width == this.width && height == this.height){
            return;
        }
        this.width = width;
        this.height = height;

        Log.debug(TAG,"View size changed: "+this.width+"x"+this.height);
        // Every child's pixel rect follows the view size, so all are laid out again.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTag(R.id.tag_key_change, true);
        }
        notifyViewChanged();
    }

    /**
     * For each changed child, margins and size are the rect fractions times the view size; for
     * example SMALL_RECT_0 in a 1920x1080 view gives left 1464, top 675, width 393 and height 221,
     * the casts truncating 393.6 and 221.4. Tag changes from bindSurface or changeDrawerRect only
     * take effect when this runs.
     */
    public void notifyViewChanged(){
        handler.post(()->{
            needLayout = false;

            for (int i = 0; i < getChildCount(); i++) {
                SurfaceView surfaceView = (SurfaceView) getChildAt(i);
                RectF rect = (RectF) surfaceView.getTag(R.id.tag_key_rect);
                boolean change = (boolean) surfaceView.getTag(R.id.tag_key_change);
                boolean visible = (boolean) surfaceView.getTag(R.id.tag_key_visible);
                if(rect!=null){
                    // The flag is cleared whether or not the child is laid out now, so it is
                    // redone only after the next change.
                    surfaceView.setTag(R.id.tag_key_change,false);
                    if(change){
                        Log.debug(TAG,"layoutSurfaceView: index = "+i+" rect = "+rect
                                + " visible = "+visible);
                        LayoutParams layoutParams = (LayoutParams) surfaceView.getLayoutParams();
                        // Invisible children are shrunk to 1x1 at the top-left corner instead of
                        // having their visibility changed.
                        layoutParams.leftMargin = visible?(int) (rect.left *width):0;
                        layoutParams.topMargin = visible?(int) (rect.top *height):0;
                        layoutParams.width = visible?(int) (rect.width()*width):1;
                        layoutParams.height = visible?(int) (rect.height()*height):1;
                        surfaceView.setLayoutParams(layoutParams);
                    }
                }
            }

            needLayout = true;
        });
    }

    @Override
    public boolean isLayoutRequested() {
        // Returns false while the posted pass is setting layout params, otherwise the framework's
        // answer.
        return needLayout && super.isLayoutRequested();
    }

    public void addCallback(Callback callback){
        if(!callbacks.contains(callback)){
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback){
        callbacks.remove(callback);
    }

    public void onDisplaySizeChanged(int width,int height,int orientation){

    }

    /**
     * Only updates the tags when the flag differs; the caller must then call notifyViewChanged for
     * the layout to change.
     */
    public void bindSurface(int index,boolean visible){
        if(index < 0 || index>= MAX_DRAWER_COUNT){
            throw new IndexOutOfBoundsException(String.format("SurfaceView count is %d, but index is %d",MAX_DRAWER_COUNT,index));
        }
        View child = getChildAt(index);
        boolean oldVisible = (boolean) child.getTag(R.id.tag_key_visible);

        Log.debug(TAG, "bindSurface: index = "+index +" bind = "+visible+" visible = "+oldVisible);
        if(oldVisible != visible){
            child.setTag(R.id.tag_key_visible,visible);
            child.setTag(R.id.tag_key_change,true);
        }
    }

    /**
     * The tag holds the passed RectF object itself, and a rect equal to the stored one leaves the
     * change flag untouched.
     */
    public void changeDrawerRect(int index,@NonNull RectF rect) {


        Log.debug(TAG,"changeDrawerRect: index = "+index+" rect:"+rect);
        if(index < 0 || index>= MAX_DRAWER_COUNT){
            throw new IndexOutOfBoundsException(String.format("SurfaceView count is %d, but index is %d",MAX_DRAWER_COUNT,index));
        }
        View child = getChildAt(index);
        RectF old = (RectF) child.getTag(R.id.tag_key_rect);
        if(!rect.equals(old)){
            child.setTag(R.id.tag_key_rect,rect);
            child.setTag(R.id.tag_key_change,true);
        }

    }

    public void setZOrderOnTop(int index,boolean onTop){
        Log.debug(TAG,"setZOrderOnTop: index = "+index+" isTop = "+onTop);
        if(index < 0 || index>= MAX_DRAWER_COUNT){
            throw new IndexOutOfBoundsException(String.format("SurfaceView count is %d, but index is %d",MAX_DRAWER_COUNT,index));
        }
        SurfaceView view = (SurfaceView) getChildAt(index);
        view.setZOrderOnTop(onTop);
        // Dropping off the top layer restores the media-overlay ordering every child was given in
        // the constructor.
        if(!onTop){
            view.setZOrderMediaOverlay(true);
        }
    }


    public SurfaceView getSurfaceView(int index){
        if(index < 0 || index>= MAX_DRAWER_COUNT){
            throw new IndexOutOfBoundsException(String.format("SurfaceView count is %d, but index is %d",MAX_DRAWER_COUNT,index));
        }
        return (SurfaceView) getChildAt(index);
    }

    public Surface getSurface(int index) {
        if(index < 0 || index>= MAX_DRAWER_COUNT){
            throw new IndexOutOfBoundsException(String.format("SurfaceView count is %d, but index is %d",MAX_DRAWER_COUNT,index));
        }
        SurfaceView view = (SurfaceView)getChildAt(index);
        return view.getHolder().getSurface();
    }

    /**
     * Surfaces come back in child order, index 0 to 5, matching the indexes used elsewhere.
     */
    public List<Surface> getSurfaces(){
        List<Surface> surfaces = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            SurfaceView view = (SurfaceView) getChildAt(i);
            surfaces.add(view.getHolder().getSurface());
        }
        return surfaces;
    }

    public int getSurfaceCount(){
        return MAX_DRAWER_COUNT;
    }

    public void setOrientation(int rotation, int orientation){
        this.rotation = rotation;
        this.orientation = orientation;
    }

    public int getSurfaceRotation(){
        return rotation;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Clears availability and notifies every callback, without touching the surfaces themselves.
     */
    public void onPause(){
        Log.debug(TAG, "onPause");
        isAvailable = false;
        for (Callback callback : callbacks) {
            callback.onPause();
        }
    }

    /**
     * Implemented by users of the surfaces; onSurfaceCreated gets this view's size, not the
     * surface's.
     */
    public interface Callback{
        void onSurfaceCreated(int width,int height);
        void onPause();
    }

}
