/*
 * Animates a row of five dots whose colours shift one position to the right on each tick, every
 * 300 ms. A Handler message advances currentIndex and requests a redraw, and onDraw paints the
 * dots with a rotated colour index and queues the next message. Detaching stops the cycle.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.ixdario.utils.CommonUtils;

/**
 * 加载指示器view
 */
public class LoadingPointView extends View {

    /**
     * Four colours for five dots; the fifth paint reuses the last entry.
     */
    private static final String[] POINT_COLORS = new String[]{"#02FEAD", "#6AFE6C", "#A1FF4E", "#FFFFFF"};
    private Paint[] pointPaints;
    private int pointSpacing;
    private int currentIndex;
    private boolean detached = false;

    /**
     * Created without a looper argument, so it runs on the thread that builds the view.
     */
    private final Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 291:
                    // Cycles through 0 to 4, one step per message.
                    currentIndex = (currentIndex + 1) % 5;
                    postInvalidate();
                    break;
            }
        }
    };

    public LoadingPointView(Context context) {
        this(context, null);
    }

    public LoadingPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LoadingPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPoints(context);
    }

    private void initPoints(Context context) {
        pointPaints = new Paint[5];
        for (int i = 0; i < 5; i++) {
            pointPaints[i] = new Paint();
            pointPaints[i].setAntiAlias(true);
            pointPaints[i].setStyle(Paint.Style.FILL);
            if (i < POINT_COLORS.length) {
                pointPaints[i].setColor(Color.parseColor(POINT_COLORS[i]));
            } else {
                pointPaints[i].setColor(Color.parseColor(POINT_COLORS[POINT_COLORS.length - 1]));
            }
        }
        currentIndex = 0;
        pointSpacing = CommonUtils.dipToPx(context, 16.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX;
        int height = getHeight();
        // Each dot's diameter equals the view height, so the row needs 5 × height + 4 ×
        // pointSpacing of width, and dots past the right edge are clipped.
        int radius = height / 2;
        for (int i = 0; i < 5; i++) {
            // Both branches pick paint (i - currentIndex) mod 5. For example, currentIndex 2
            // paints dots 0, 1 and 2 with paints 3, 4 and 0, so each colour moves one dot to the
            // right per tick.
            if (i < currentIndex) {
                centerX = radius + radius * 2 * i + pointSpacing * i;
                canvas.drawCircle(centerX, radius, radius, pointPaints[5 - currentIndex + i]);
            } else {
                centerX = radius + radius * 2 * i + pointSpacing * i;
                canvas.drawCircle(centerX, radius, radius, pointPaints[i - currentIndex]);
            }
        }
        if (!detached && !animHandler.hasMessages(291)) {
            // A draw schedules the next tick unless one is pending, so the animation runs only
            // while the view keeps being drawn, and at one step per 300 ms.
            animHandler.sendEmptyMessageDelayed(291, 300);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the flag lets the next draw start queuing ticks again.
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        // Dropping pending messages stops the loop, and onDraw queues no new ones while detached
        // is set.
        animHandler.removeCallbacksAndMessages(null);
    }
}
