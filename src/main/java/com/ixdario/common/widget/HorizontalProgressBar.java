/*
 * Draws a horizontal progress bar with a rounded bubble above it that shows the percentage, slides
 * along the bar and points down at the current position with a small triangle. The constructor
 * reads attributes, builds the paints and then sizes the bubble from the widest label, 100% with
 * the configured decimal places, so every label fits. onMeasure stores the width and height in
 * fields that onDraw reads, so a draw depends on an earlier measure. setProgress stores a value on
 * a 0–100 scale and redraws.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.ixdario.meeting.R;

import java.text.NumberFormat;

public class HorizontalProgressBar extends View {
    /**
     * Set by measureWidth and measureHeight, and read by onDraw.
     */
    private int width;
    private int height;

    //进度气泡画笔
    private Paint bubblePaint;
    private Paint backLinePaint;
    private Paint progressLinePaint;
    private Paint textPaint;

    private int backLineWidth;
    private int progressLineWidth;
    private int textSize;
    private int lineGap;
    private int padding;

    /**
     * Fixed at 2 px in initAttributes and counted in maxHeight.
     */
    private int bubbleStroke;

    private @ColorInt
    int backLineColor;
    private @ColorInt
    int progressColor;

    /**
     * 三角形绘制路径
     */
    private final Path path = new Path();

    private final RectF bubbleRect = new RectF();
    /**
     * A percentage on a 0–100 scale; as a float, the divisions in onDraw keep their fractions.
     */
    private float progress;

    //气泡宽度、高度、圆角、三角箭头高度、最大高度
    private final int bubbleWidth, bubbleHeight, bubbleCorner;
    private final int arrowHeight;
    private final int maxHeight;

    private final NumberFormat numberFormat;
    private int decimalPlaces;

    public HorizontalProgressBar(Context context, @Nullable AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Order matters: initPaints needs the widths and colours, and the bubble sizing below
        // needs textPaint, padding and decimalPlaces.
        initAttributes(context, attrs, defStyle, defStyleRes);
        initPaints();

        // A percent formatter multiplies by 100, which is why onDraw passes progress / 100.
        numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        numberFormat.setMinimumFractionDigits(decimalPlaces);
        final String maxFormatted = numberFormat.format(1.0);
        final Rect rect = new Rect();
        textPaint.getTextBounds(maxFormatted, 0, maxFormatted.length(), rect);
        // The bubble is the label's text bounds plus padding on each side.
        bubbleWidth = rect.width() + padding * 2;
        bubbleHeight = rect.height() + padding * 2;
        // The corner radius is the width-to-height ratio, truncated, so a 60×30 bubble gets radius
        // 2. arrowHeight is a tenth of the width, which is 6 for that bubble.
        bubbleCorner = (int)(bubbleWidth * 1.0F / bubbleHeight);
        arrowHeight = (int) (bubbleWidth / 10.0f);
        // Total content height: the bubble, its stroke, the arrow, the thicker of the two lines
        // and the gap between arrow and line.
        maxHeight = bubbleHeight + bubbleStroke + arrowHeight + Math.max(backLineWidth, progressLineWidth) + lineGap;
    }

    public HorizontalProgressBar(Context context) {
        this(context, null);
    }

    public HorizontalProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * 从布局文件获取属性值
     * @param context
     * @param attrs
     */
    private void initAttributes(Context context, @Nullable AttributeSet attrs, int defStyle, int defStyleRes){
        //noinspection all
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBar, defStyle, defStyleRes);

        // Dimensions are read by styleable index as whole pixels; the defaults are raw pixel
        // counts.
        backLineWidth = typedArray.getDimensionPixelSize(3, 8);
        progressLineWidth = typedArray.getDimensionPixelSize(6, 8);
        textSize = typedArray.getDimensionPixelSize(1, 14);
        lineGap = typedArray.getDimensionPixelSize(4, 8);
        padding = typedArray.getDimensionPixelSize(7, 8);

        backLineColor = typedArray.getColor(2, 0xffe1e5e8);
        progressColor = typedArray.getColor(5, 0xfff66b12);

        // Fraction digits shown in the label. The default 0 makes labels read like 50%.
        decimalPlaces = typedArray.getInt(0, 0);

        bubbleStroke = 2;

        typedArray.recycle();
    }

    /**
     * 初始化画笔对象
     */
    private void initPaints(){
        // The bubble paint fills both the rounded rectangle and the arrow, in the progress colour.
        bubblePaint = createPaint(bubbleStroke, progressColor, Paint.Style.FILL);
        progressLinePaint = createPaint(progressLineWidth, progressColor, Paint.Style.STROKE);
        backLinePaint = createPaint(backLineWidth, backLineColor, Paint.Style.STROKE);

        final int color = Color.WHITE;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    /**
     * 创建画笔对象
     * @param strokeWidth 画笔宽度（px）
     * @param color 画笔颜色
     * @param style 画笔样式（填充或描边）
     * @return 画笔对象
     */
    private Paint createPaint(int strokeWidth, int color, Paint.Style style){
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(style);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int top = getPaddingTop();
        final int paddingLeft = getPaddingStart();
        //除开气泡宽度的剩余宽度
        final int remainingWidth = width - paddingLeft - getPaddingEnd() - bubbleWidth;
        //根据进度计算得到该区间的气泡占据的宽度
        final float cover = progress * remainingWidth / 100;
        //气泡左侧边缘位置
        final float bubbleLeft = paddingLeft + cover;
        final float bubbleRight = bubbleLeft + bubbleWidth;
        // Example: width 400, no padding and bubbleWidth 60 give remainingWidth 340. Progress 50
        // then gives cover 170, and the bubble spans 170 to 230, centred at 200. At 0 and at 100
        // its edges touch the padding.
        bubbleRect.set(bubbleLeft, top, bubbleRight, top + bubbleHeight);
        canvas.drawRoundRect(bubbleRect, bubbleCorner, bubbleCorner, bubblePaint);

        // A triangle under the bubble's centre, with a base 2 × arrowHeight wide on the bubble's
        // bottom edge and its tip arrowHeight below.
        path.moveTo(bubbleLeft + bubbleWidth / 2.0F - arrowHeight, (top + bubbleHeight));
        path.lineTo(bubbleLeft + bubbleWidth / 2.0F, (top + bubbleHeight + arrowHeight));
        path.lineTo(bubbleLeft + bubbleWidth / 2.0F + arrowHeight, (top + bubbleHeight));
        canvas.drawPath(path, bubblePaint);
        // The shared path is cleared after use so the next frame does not append to it.
        path.reset();

        // Progress 50 becomes 0.5 and is formatted as 50%.
        final String progressDescription = numberFormat.format(progress / 100);
        final Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
        // This baseline centres the font box vertically in the bubble: the bubble's midpoint minus
        // the midpoint of the font metrics' top and bottom.
        final float textY = (bubbleRect.bottom + bubbleRect.top - metricsInt.bottom - metricsInt.top) / 2;
        canvas.drawText(progressDescription, bubbleRect.centerX(), textY, textPaint);

        //底部线条
        final float y = top + bubbleHeight + arrowHeight + lineGap;
        // The back line runs between the bubble's centre at progress 0 and at progress 100. The
        // progress line drawn next ends at the current bubble centre, covering the back line up to
        // that point.
        canvas.drawLine(bubbleWidth / 2.0F + paddingLeft, y, remainingWidth + paddingLeft + bubbleWidth / 2.0F, y, backLinePaint);
        canvas.drawLine(bubbleWidth / 2.0F + paddingLeft, y, bubbleLeft + bubbleWidth / 2.0F, y, progressLinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int measuredWidth = measureWidth(widthMode, widthSize);
        final int measuredHeight = measureHeight(heightMode, heightSize);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * 测量宽度的大小
     * @param widthMode 宽度模式
     * @param widthSize 宽度值
     * @return 测量后的宽度
     */
    private int measureWidth(int widthMode, int widthSize) {
        // Every mode takes the offered width, and the stored field is what onDraw lays out
        // against.
        switch (widthMode) {
            case MeasureSpec.EXACTLY: // match_parent或者xxx dp
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST: // wrap_content
                width = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED: {
                width = getSuggestedMinimumWidth();
                width = widthSize;
            }
            break;
        }
        return width;
    }

    /**
     * 测量高度的大小
     * @param heightMode 高度模式
     * @param heightSize 高度值
     * @return 测量后的高度
     */
    private int measureHeight(int heightMode, int heightSize) {
        switch (heightMode) {
            case MeasureSpec.EXACTLY: {
                final int currentHeight = heightSize;
                // An exact height smaller than maxHeight is raised to maxHeight.
                height = Math.max(currentHeight, maxHeight);
            }
            break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED: {
                // Content is drawn below the top padding, so both paddings are added.
                height = maxHeight + getPaddingTop() + getPaddingBottom();
            }
            break;
        }
        return height;
    }

    /**
     * 设置进度
     * @param progress 进度值
     */
    public void setProgress(float progress) {
        // Expects 0–100. Nothing here clamps it, and values outside that range move the bubble
        // past the ends of the line.
        this.progress = progress;
        invalidate();
    }
}
