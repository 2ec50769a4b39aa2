/*
 * Holds rectangles given as fractions of a view's width and height, used as child layout slots by
 * BYSurfaceView, plus child-index constants. getRemoteRect picks one of the shared rect arrays
 * from a count, a share flag and an orientation flag.
 */
package com.ixdario.display;

import android.graphics.RectF;

public class DisplayConstants {

    public static final int LOCAL_CAMERA_INDEX = 0;
    public static final int REMOTE_VIDEO_INDEX_1 = 4;
    public static final int REMOTE_VIDEO_INDEX_2 = 3;
    public static final int REMOTE_VIDEO_INDEX_3 = 2;
    public static final int REMOTE_VIDEO_INDEX_4 = 1;
    public static final int HDMI_CAMERA_INDEX = 5;

    /**
     * BOTTOM minus TOP is 0.205, equal to WIDTH, so each small window takes the same fraction of
     * both dimensions.
     */
    private static final float BOTTOM = 0.83f;
    private static final float TOP = 0.625f;
    private static final float MARGIN = 0.0325f;
    private static final float WIDTH = 0.205f;


    public static final RectF LARGE_RECT = new RectF(0,0,1,1);
    // small windows in a row from right to left, WIDTH wide with MARGIN between them
    public static final RectF SMALL_RECT_0 = new RectF(0.7625f,TOP,0.9675f,BOTTOM);
    /**
     * Each left edge is the previous one minus WIDTH plus MARGIN, 0.2375: 0.7625, 0.525, 0.2875,
     * 0.05; 0.28750002 and 0.050000012 are those values written as floats.
     */
    public static final RectF SMALL_RECT_1 = new RectF(0.525f,TOP,0.73f,BOTTOM);
    public static final RectF SMALL_RECT_2 = new RectF(0.28750002f,TOP,0.49250004f,BOTTOM);
    public static final RectF SMALL_RECT_3 = new RectF(0.050000012f,TOP,0.255f,BOTTOM);

    /**
     * Halves of the view, side by side or stacked.
     */
    public static final RectF LEFT_RECT = new RectF(0,0,0.5f,1f);
    public static final RectF RIGHT_RECT = new RectF(0.5f,0,1f,1f);
    public static final RectF TOP_RECT = new RectF(0f,0,1f,0.5f);
    public static final RectF BOTTOM_RECT = new RectF(0f,0.5f,1f,1f);



    /**
     * SMALL_RECT_0 appears in none of these arrays; it is only the starting rect for non-first
     * children in BYSurfaceView.
     */
    public static final RectF[] REMOTE_RECT = new RectF[]{LARGE_RECT,SMALL_RECT_1,SMALL_RECT_2,SMALL_RECT_3};
    public static final RectF[] SHARE_RECT = new RectF[]{SMALL_RECT_1,SMALL_RECT_2,SMALL_RECT_3};
    public static final RectF[] REMOTE_RECT_L = new RectF[]{LEFT_RECT,RIGHT_RECT,SMALL_RECT_1,SMALL_RECT_2,SMALL_RECT_3};
    public static final RectF[] REMOTE_RECT_V = new RectF[]{TOP_RECT,BOTTOM_RECT,SMALL_RECT_1,SMALL_RECT_2,SMALL_RECT_3};

    /**
     * Each BIG and SMALL pair shares its bottom-right corner: pair 0 at (0.67, 1), pair 1 at (1,
     * 0.5), pair 2 at (1, 1).
     */
    public static final  RectF DIST_0_BIG = new RectF(0f,0f,0.67f,1f);
    public static final  RectF DIST_0_SMALL = new RectF(0.51f,0.84f,0.67f,1f);
    public static final  RectF DIST_1_BIG = new RectF(0.67f,0f,1f,0.5f);
    public static final  RectF DIST_1_SMALL = new RectF(0.88f,0.38f,1f,0.5f);
    public static final  RectF DIST_2_BIG = new RectF(0.67f,0.5f,1f,1f);
    public static final  RectF DIST_2_SMALL = new RectF(0.88f,0.88f,1f,1f);
    public static final RectF[] FULL_SHARE_RECT = new RectF[]{DIST_0_BIG,DIST_0_SMALL,DIST_1_BIG,DIST_1_SMALL,DIST_2_BIG,DIST_2_SMALL};


    /**
     * A count of 2 or more without sharing picks the side-by-side or stacked set by isLandscape;
     * sharing picks SHARE_RECT at any count; otherwise REMOTE_RECT. For example, (3, false, true)
     * gives REMOTE_RECT_L and (1, false, true) gives REMOTE_RECT. The arrays are shared static
     * objects, so writing into one changes it for every caller.
     */
    public static RectF[] getRemoteRect(int count,boolean isShare,boolean isLandscape){
        if(count >=2 && !isShare){
            return isLandscape ?REMOTE_RECT_L:REMOTE_RECT_V;
        }else if(isShare){
            return SHARE_RECT;
        }
        return REMOTE_RECT;
    }
}
