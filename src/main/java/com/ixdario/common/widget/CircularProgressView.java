/*
 * Draws a circular progress indicator: a full background ring, with an arc over it that starts at
 * the top and sweeps clockwise in proportion to progress out of 100. The paints, the starting
 * progress and an optional two-colour gradient are read from layout attributes once, at
 * construction. onMeasure then fits a square arc rectangle inside the padding and, when gradient
 * colours are present, rebuilds the progress paint's shader. Each setter changes a paint or the
 * progress and calls invalidate; the arc rectangle keeps the stroke inset from the last measure.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixdario.meeting.R;

public class CircularProgressView extends View {
    private Paint backRingPaint;
    private Paint progressRingPaint;
    private int progress;
    /**
     * Square bounds shared by both rings and reused every frame; only onMeasure sets them.
     */
    private final RectF arcRect = new RectF();
    /**
     * Colours for the progress ring's gradient, or null to use the paint's solid colour; onMeasure
     * rebuilds the shader from this array.
     */
    private int[] gradientColors;

    /**
     * The four-argument View constructor exists only from API 21; every shorter constructor chains
     * here, so attributes are read exactly once.
     */
    public CircularProgressView(Context context, @Nullable AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(context, attrs);
    }

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CircularProgressView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Attributes are read by styleable index. Unset ones fall back to the defaults given: raw
     * pixel values for widths and fixed colours.
     */
    private void initAttributes(Context context, @Nullable AttributeSet attrs){
        //noinspection all
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView);

        //背环画笔
        backRingPaint = new Paint();
        backRingPaint.setStyle(Paint.Style.STROKE);
        backRingPaint.setStrokeCap(Paint.Cap.ROUND);
        backRingPaint.setAntiAlias(true);
        backRingPaint.setDither(true);
        backRingPaint.setStrokeWidth(typedArray.getDimension(1, 10));
        backRingPaint.setColor(typedArray.getColor(0, Color.LTGRAY));
        //进度环画笔
        progressRingPaint = new Paint();
        progressRingPaint.setStyle(Paint.Style.STROKE);
        progressRingPaint.setStrokeCap(Paint.Cap.ROUND);
        progressRingPaint.setAntiAlias(true);
        progressRingPaint.setDither(true);
        progressRingPaint.setStrokeWidth(typedArray.getDimension(5, 10));
        progressRingPaint.setColor(typedArray.getColor(4, Color.BLUE));

        // A gradient is used only when both end colours differ from white. White is also the
        // fallback, so an end colour of exactly white turns the gradient off.
        int progressRingColorFrom = typedArray.getColor(6, Color.WHITE);
        int progressRingColorTo = typedArray.getColor(3, Color.WHITE);
        if (progressRingColorFrom != Color.WHITE && progressRingColorTo != Color.WHITE){
            gradientColors = new int[]{progressRingColorFrom, progressRingColorTo};
        }else {
            gradientColors = null;
        }

        // Stored as read; nothing here clamps it to 0–100.
        progress = typedArray.getInteger(2, 0);

        // The TypedArray goes back to its pool and must not be read after this.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The thicker stroke is subtracted because strokes are centred on the arc's path. For
        // example, content of 200×150 with strokes of 10 and 12 gives a diameter of 138, centred
        // with a left offset of (200-138)/2 = 31 and a top offset of 6.
        int diameter = (int) (Math.min(width, height) - Math.max(backRingPaint.getStrokeWidth(), progressRingPaint.getStrokeWidth()));
        final int left = getPaddingLeft() + ((width - diameter) / 2);
        final int top = getPaddingTop() + ((height - diameter) / 2);
        arcRect.set(left, top, left + diameter, top + diameter);

        // The shader is rebuilt on every measure so it follows the current measured size. It runs
        // vertically from y 0 to the measured width and is mirrored beyond that.
        if (gradientColors != null && gradientColors.length > 1){
            final LinearGradient linearGradient = new LinearGradient(0, 0,0, getMeasuredWidth(),
                    gradientColors, null, Shader.TileMode.MIRROR);
            progressRingPaint.setShader(linearGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, 0, 360, false, backRingPaint);
        // Canvas angles run clockwise from 3 o'clock, so 270 starts the arc at 12 o'clock. The
        // float division keeps fractional sweeps; progress 25 sweeps 90°.
        canvas.drawArc(arcRect, 270, progress * 360.0f / 100, false, progressRingPaint);
    }

    /**
     * 获取进度
     */
    public int getProgress(){
        return progress;
    }

    /**
     * 设置进度
     * @param progress 取值范围：0 - 100
     */
    public void setProgress(int progress){
        // Only stores the value and redraws; the caller keeps it within the documented range.
        this.progress = progress;
        invalidate();
    }

    public void setBackRingWidth(int backRingWidth) {
        // Only invalidates, so arcRect keeps the inset computed for the old width until the next
        // measure pass.
        this.backRingPaint.setStrokeWidth(backRingWidth);
        invalidate();
    }

    /**
     * @param colorRes 背环颜色
     */
    public void setBackRingColor(@ColorRes int colorRes) {
        this.backRingPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    /**
     * 设置进度环宽度
     * @param progressRingWidth
     */
    public void setProgressRingWidth(int progressRingWidth) {
        this.progressRingPaint.setStrokeWidth(progressRingWidth);
        invalidate();
    }

    /**
     * 设置进度环颜色
     * @param colorRes 进度环颜色
     */
    public void setProgressRingColor(@ColorRes int colorRes) {
        this.progressRingPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        // A shader overrides the paint colour, so it and the colours the next measure would
        // rebuild it from are cleared for the solid colour to show.
        this.gradientColors = null;
        this.progressRingPaint.setShader(null);
        invalidate();
    }
    /**
     * Ignored unless at least two colour resources are given. Each resource is resolved to a
     * colour, and the shader is built at once against the current measured width; later measures
     * rebuild it from the same colours.
     */
    public void setProgressRingColor(@ColorRes int[] colorResIds){
        if (colorResIds == null || colorResIds.length < 2){
            return;
        }
        gradientColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++){
            gradientColors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        final LinearGradient linearGradient = new LinearGradient(0, 0,0, getMeasuredWidth(),
                gradientColors, null, Shader.TileMode.MIRROR);
        progressRingPaint.setShader(linearGradient);
        invalidate();
    }
}
