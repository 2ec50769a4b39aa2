/*
 * Clips an image view's drawing to a rectangle with rounded corners, each corner with its own
 * radius. The radii are read from layout attributes once. onLayout caches the view size, and
 * onDraw builds a path from the radii and that size, clips the canvas to it and only then lets the
 * image view draw. When the radii don't fit the view, the image is drawn unclipped.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixdario.meeting.R;

/**
 * 圆角 ImageView
 */
public class RoundAngleImageView extends AppCompatImageView {
    /**
     * View默认宽度
     */
    private float viewWidth;
    /**
     * View默认高度
     */
    private float viewHeight;
    /**
     * 默认圆角半径（0则不是圆角）
     */
    private int defaultRadius = 0;
    /**
     * 四个圆角通用的半径,0则不是圆角
     */
    private int cornerRadius = 0;
    /**
     * 右上角圆角半径,0则不是圆角
     */
    private int topRightRadius = 0;
    /**
     * 左上角圆角半径，0则不是圆角
     */
    private int topLeftRadius = 0;
    /**
     * 左下角圆角半径，0则不是圆角
     */
    private int bottomLeftRadius = 0;
    /**
     * 右下角圆角半径，0则不是圆角
     */
    private int bottomRightRadius = 0;
    /**
     * 剪切路径
     */
    private Path clipPath;

    public RoundAngleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Before API 18, clipping a canvas to a path is not supported with hardware acceleration,
        // so on those versions the view draws in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);

            // The radii are read by styleable index in pixels, defaulting to 0.
            this.cornerRadius = a.getDimensionPixelOffset(2, defaultRadius);
            this.topLeftRadius = a.getDimensionPixelOffset(3, defaultRadius);
            this.topRightRadius = a.getDimensionPixelOffset(4, defaultRadius);
            this.bottomLeftRadius = a.getDimensionPixelOffset(0, defaultRadius);
            this.bottomRightRadius = a.getDimensionPixelOffset(1, defaultRadius);

            // A corner still at the default takes the shared radius: cornerRadius 16 with topLeft
            // 8 keeps 8 there and gives 16 to the other three corners. A corner explicitly set to
            // 0 also takes the shared radius, because it equals the default.
            if (defaultRadius == topLeftRadius) {
                topLeftRadius = cornerRadius;
            }
            if (defaultRadius == topRightRadius) {
                topRightRadius = cornerRadius;
            }
            if (defaultRadius == bottomLeftRadius) {
                bottomLeftRadius = cornerRadius;
            }
            if (defaultRadius == bottomRightRadius) {
                bottomRightRadius = cornerRadius;
            }

            a.recycle();
        }
        // Created in every constructor, with or without attributes, so onDraw can always reset it.
        clipPath = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for onDraw; both stay 0 until the first layout.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int widthPixels = Math.max(topLeftRadius, bottomLeftRadius) + Math.max(this.topRightRadius, this.bottomRightRadius);
        int heightPixels = Math.max(topLeftRadius, topRightRadius) + Math.max(this.bottomLeftRadius, this.bottomRightRadius);
        // Clips only when the opposite corners fit. With every radius at 16, this needs a width of
        // at least 32 and a height over 32; otherwise the image is drawn without clipping.
        if (this.viewWidth >= widthPixels && this.viewHeight > heightPixels) {
            clipPath.reset();

            //画左上角圆角
            clipPath.moveTo(topLeftRadius, 0);
            //顶部横线和右上角圆角
            clipPath.lineTo(viewWidth - topRightRadius, 0);
            // Each corner is a quadratic curve whose control point is the rectangle's corner,
            // running from the end of one edge to the start of the next.
            clipPath.quadTo(viewWidth, 0, viewWidth, topRightRadius);
            //画右边竖线
            clipPath.lineTo(viewWidth, viewHeight - bottomRightRadius);
            //画右下角圆角
            clipPath.quadTo(viewWidth, viewHeight, viewWidth - bottomRightRadius, viewHeight);
            //画底部横线
            clipPath.lineTo(bottomLeftRadius, viewHeight);
            clipPath.quadTo(0, viewHeight, 0, viewHeight - bottomLeftRadius);
            //左边竖线
            clipPath.lineTo(0, topLeftRadius);
            clipPath.quadTo(0, 0, topLeftRadius, 0);

            // The path spans the whole view from 0,0, ignoring padding, and the clip holds for the
            // rest of this draw, so the image that super draws is cut to it.
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
