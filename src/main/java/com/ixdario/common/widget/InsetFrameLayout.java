/*
 * Keeps the left, top and right system window insets for callers to read through getInsets. Only
 * the bottom inset is passed on to the frame layout's default handling, so children get padding
 * for a bottom bar but can draw under the status bar and side areas. The older fitSystemWindows
 * path and the newer onApplyWindowInsets path both record the same three values.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * 实现了全面屏手机沉浸式显示效果的容器
 */
public final class InsetFrameLayout extends FrameLayout {
    /**
     * 存储系统窗口边距
     * left、top、right
     */
    private int[] insets = new int[4];

    public InsetFrameLayout(Context context) {
        super(context);
    }

    public InsetFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsetFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the live array, so later inset passes update what a caller already holds. Slot 3 is
     * never written here and stays 0.
     */
    public final int[] getInsets(){
        return insets;
    }

    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        Log.v("inset_debug", "fitSystemWindows: 11111111111");
        // From API 19, left, top and right are recorded and then zeroed before super, so only the
        // bottom inset pads the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //获取非全面屏手机状态栏高度（如果是全面屏，状态栏高度为0）
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] =  insets.right;

            //重置左、上、右边界值，只保留底部边界交给系统处理
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        Log.v("inset_debug", "onApplyWindowInsets: 22222222");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            //此处获取到的高度和fitSystemWindows一样,如果是全面屏，状态栏高度为0
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();

            // replaceSystemWindowInsets zeroes the recorded sides, so super applies only the
            // bottom inset.
            return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
        }

        // Below API 20 the insets are returned without going through the frame layout's handling.
        return insets;
    }
}
