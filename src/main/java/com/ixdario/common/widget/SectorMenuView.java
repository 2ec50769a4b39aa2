/*
 * A fan-shaped menu: showing it grows a filled circle from the bottom centre of the view, then
 * slides the child views outward along an arc, and hiding it reverses both steps. show and hide
 * animate two fields: backgroundRadius, which onDraw paints, and itemRadius, which onLayout uses
 * to place and fade each child. onMeasure fixes the size and the circle centre, and setAngleStep
 * must be given the child count so that onLayout can spread the children.
 */
package com.ixdario.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * 说明：扇形菜单，在view的最底部展开一个扇形的菜单
 */
public class SectorMenuView extends FrameLayout {

    private Paint paint;

    private Point center;

    private double angleStep; //每个子 View 展开的角度

    private float menuRadius;//子view的布局半径

    private float backgroundRadius;//底色的布局半径

    private float maxBackgroundRadius;//底色View的最大半径

    private float itemRadius;//子view的动画半径

    public SectorMenuView(@NonNull Context context) {
        this(context, null);
    }

    public SectorMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectorMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The largest circle radius is the width divided by √2. A 1080-pixel screen gives sqrt(540² +
     * 540²) ≈ 763.7, which is truncated to 763. setWillNotDraw(false) is needed because
     * FrameLayout otherwise skips onDraw and the circle would never appear.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / 2.0d, 2);
        double y = Math.pow(dm.widthPixels / 2.0d, 2);
        maxBackgroundRadius = (int) Math.sqrt(x + y);
        setWillNotDraw(false);
        center = new Point(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / 2.0d, 2);
        double y = Math.pow(dm.widthPixels / 2.0d, 2);
        int height = (int) Math.sqrt(x + y);
        setMeasuredDimension(dm.widthPixels, height);
        int widget = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
        int containerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // Items travel 10% past half the content width, so 1080 pixels with no padding gives 594.
        menuRadius = widget / 2f * 1.1f;

        int centerX = getPaddingLeft() + widget / 2;
        int centerY = getPaddingTop() + containerHeight;
        center.set(centerX, centerY);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);

            // Angles fall from 9π/10 (162°) toward π/10 (18°), with both ends excluded, so
            // children run left to right. Three children give a step of π/5 and angles of 126°,
            // 90° and 54°. While angleStep is 0, every child sits at 162°.
            double angle = 9 * Math.PI / 10 - (i + 1) * angleStep;

            int childCenterX = (int) (center.x + itemRadius * Math.cos(angle));
            // The sine is subtracted because screen y grows downward, so the arc rises above the
            // centre.
            int childCenterY = (int) (center.y - itemRadius * Math.sin(angle));

            int childLeft = childCenterX - childView.getMeasuredWidth() / 2;
            int childTop = childCenterY - childView.getMeasuredHeight() / 2;
            int childRight = childCenterX + childView.getMeasuredWidth() / 2;
            int childBottom = childCenterY + childView.getMeasuredHeight() / 2;

            childView.layout(childLeft, childTop, childRight, childBottom);

            childView.setAlpha(itemRadius / menuRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn before the children are dispatched, so it stays behind them.
        canvas.drawCircle(center.x, center.y, backgroundRadius, paint);
        super.onDraw(canvas);
    }

    /**
     * Divides the 4π/5 arc into childCount + 1 equal gaps, so the children sit between the ends
     * rather than on them.
     */
    public void setAngleStep(int childCount) {
        angleStep = (4 * Math.PI / 5) / (childCount + 1);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundResource(@ColorRes int resid) {
        paint.setColor(ContextCompat.getColor(getContext(), resid));
        invalidate();
    }

    /**
     * The circle grows first, then the items move out on an overshoot curve that passes menuRadius
     * and settles back. The start listener resets alpha and visibility because hide leaves the
     * view transparent and INVISIBLE.
     */
    public void show() {

        ValueAnimator backgroundAnim = ValueAnimator.ofFloat(0, maxBackgroundRadius).setDuration(300);
        backgroundAnim.addUpdateListener(this::updateBackgroundRadiusOnShow);

        ValueAnimator itemAnim = ValueAnimator.ofFloat(0, menuRadius).setDuration(300);
        itemAnim.setInterpolator(new OvershootInterpolator(2));
        itemAnim.addUpdateListener(this::updateItemRadiusOnShow);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(backgroundAnim, itemAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setAlpha(1);
                setVisibility(VISIBLE);
            }
        });
        set.start();
    }

    private void updateBackgroundRadiusOnShow(ValueAnimator backgroundAnim) {
        backgroundRadius = (float) backgroundAnim.getAnimatedValue();
        invalidate();
    }

    private void updateItemRadiusOnShow(ValueAnimator itemAnim) {
        itemRadius = (float) itemAnim.getAnimatedValue();
        // requestLayout is used because the child positions are computed in onLayout.
        requestLayout();
    }

    /**
     * The items retract first on an anticipate curve. Then the circle shrinks over 300 ms while
     * the view fades over 250 ms, and the view becomes INVISIBLE only when the whole set ends.
     */
    public void hide() {

        ValueAnimator itemAnim = ValueAnimator.ofFloat(menuRadius, 0).setDuration(300);
        itemAnim.addUpdateListener(this::updateItemRadiusOnHide);
        itemAnim.setInterpolator(new AnticipateInterpolator(2));

        ValueAnimator backgroundAnim = ValueAnimator.ofFloat(maxBackgroundRadius, 0).setDuration(300);
        backgroundAnim.addUpdateListener(this::updateBackgroundRadiusOnHide);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(250);
        AnimatorSet set = new AnimatorSet();
        set.play(itemAnim).before(backgroundAnim);
        set.play(backgroundAnim).with(alphaAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
            }
        });
        set.start();

    }

    private void updateItemRadiusOnHide(ValueAnimator animation) {
        itemRadius = (float) animation.getAnimatedValue();
        requestLayout();
    }

    private void updateBackgroundRadiusOnHide(ValueAnimator animation) {
        backgroundRadius = (float) animation.getAnimatedValue();
        invalidate();
    }
}
