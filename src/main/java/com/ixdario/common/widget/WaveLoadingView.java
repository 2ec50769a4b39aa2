/*
 * Draws a round gauge on each frame. The view is clipped to a circle of half its shorter side
 * minus the border width, filled with a sine wave up to level, given a ring, and centred with a
 * title. setProgressAnimated moves level with a ValueAnimator. onDraw keeps the wave moving by
 * advancing phase and scheduling another frame every 50 ms while it is unfinished and above empty.
 * setFinished flattens the wave and recolours it; reset returns to empty and blue.
 */
package com.ixdario.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A round gauge filled with a moving wave up to the progress level, with a title in the centre.
 * Once finished the wave stops: full and green on success, red on failure.
 */
public class WaveLoadingView extends View {
    private static final int WAVE_COLOR = Color.parseColor("#1E88E5");
    private static final int SUCCESS_COLOR = Color.parseColor("#43A047");
    private static final int FAILURE_COLOR = Color.parseColor("#E53935");

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    /**
     * Only one animator runs at a time; each new call, setFinished and reset all cancel the one
     * before.
     */
    private ValueAnimator progressAnimator;
    /**
     * Fraction filled, from 0 to 1; drawing maps it to a height inside the circle.
     */
    private float level;
    private float phase;
    private String centerTitle = "";
    private boolean finished;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(WAVE_COLOR);
        wavePaint.setColor(WAVE_COLOR);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Moves the level to progress (0 to 100) over durationMs.
     */
    public void setProgressAnimated(int progress, long durationMs) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // Starts from the current level, so a new call continues from where the wave stands; a
        // progress of 150 clamps to 1.0 and -5 clamps to 0.
        progressAnimator = ValueAnimator.ofFloat(level, Math.max(0, Math.min(100, progress)) / 100f);
        progressAnimator.setDuration(durationMs);
        progressAnimator.addUpdateListener(animation -> {
            level = (float) animation.getAnimatedValue();
            invalidate();
        });
        progressAnimator.start();
    }

    public void setCenterTitle(String title) {
        centerTitle = title;
        invalidate();
    }

    public void setFinished(boolean success) {
        finished = true;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (success) {
            // A failure keeps the level it had reached. finished stays true until reset, so a
            // later progress call only moves a flat wave.
            level = 1f;
        }
        int color = success ? SUCCESS_COLOR : FAILURE_COLOR;
        wavePaint.setColor(color);
        borderPaint.setColor(color);
        invalidate();
    }

    public void reset() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        finished = false;
        level = 0;
        centerTitle = "";
        wavePaint.setColor(WAVE_COLOR);
        borderPaint.setColor(WAVE_COLOR);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The border stroke is centred on the circle; subtracting its full width keeps the ring
        // inside the view.
        float radius = size / 2 - borderPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // Level 0 puts the surface at the circle's bottom and 1 at its top; with radius 100 and
        // level 0.25 the surface is at cy + 50.
        float surface = cy + radius - 2 * radius * level;
        // Amplitude 0 after finishing makes the surface a straight line.
        float amplitude = finished ? 0 : radius / 10;
        wavePath.reset();
        wavePath.moveTo(cx - radius, cy + radius);
        for (float x = cx - radius; x <= cx + radius; x += 4) {
            // One sine period spans a radius, so two full waves cross the circle, sampled every 4
            // px and shifted by phase.
            wavePath.lineTo(x, (float) (surface + amplitude * Math.sin((x - cx) / radius * Math.PI * 2 + phase)));
        }
        wavePath.lineTo(cx + radius, cy + radius);
        wavePath.close();
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();

        canvas.drawCircle(cx, cy, radius, borderPaint);
        // ascent is negative, so this centres the text vertically; ascent -20 and descent 5 put
        // the baseline at cy + 7.5.
        canvas.drawText(centerTitle, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

        if (!finished && level > 0) {
            phase += 0.2f;
            // The loop stops by itself once finished is set or level returns to 0, because no new
            // frame is scheduled.
            postInvalidateDelayed(50);
        }
    }
}
