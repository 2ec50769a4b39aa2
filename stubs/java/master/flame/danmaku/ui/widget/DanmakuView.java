package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.a.c.a;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.d;
import master.flame.danmaku.danmaku.model.f;

/**
 * Stand-in for DanmakuFlameMaster's barrage view (the renderer is not rebuilt): it keeps the items
 * added to it and draws the text of those on screen, a line each, top items from the top and
 * the others from the bottom, each for four seconds from its time.
 */
public class DanmakuView extends View {
    /**
     * One fixed display time for every item; the library uses each item's own duration.
     */
    private static final long SHOW_MS = 4000;
    private final List<d> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DanmakuContext context;
    private a callback;
    private long startTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(a callback) {
        this.callback = callback;
    }

    public void prepare(DanmakuContext danmakuContext) {
        this.context = danmakuContext;
        startTime = SystemClock.uptimeMillis();
        danmakuContext.b().set(getResources().getDisplayMetrics().density, getWidth(), getHeight());
        if (callback != null) {
            callback.a();
        }
    }

    /** The view's clock, in ms since prepare. */
    public long getCurrentTime() {
        return SystemClock.uptimeMillis() - startTime;
    }

    public void addDanmaku(d item) {
        synchronized (items) {
            items.add(item);
        }
        // Both callbacks fire as soon as the item is added, before any drawing; the library
        // reports an item as shown when it is drawn.
        if (callback != null) {
            callback.a(item);
            f timer = new f();
            timer.a = getCurrentTime();
            callback.a(timer);
        }
        postInvalidate();
    }

    public List<d> getDanmakus() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    public void release() {
        synchronized (items) {
            items.clear();
        }
        context = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (context != null) {
            context.b().set(getResources().getDisplayMetrics().density, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = getCurrentTime();
        float top = 0;
        float bottom = getHeight();
        boolean pending = false;
        for (d item : getDanmakus()) {
            if (now < item.time || now > item.time + SHOW_MS || item.b == null) {
                pending |= now < item.time;
                continue;
            }
            pending = true;
            paint.setColor(item.f);
            paint.setTextSize(item.k);
            paint.setShadowLayer(2, 1, 1, item.i);
            if (item.o() == 5) {
                top += item.k + item.m;
                canvas.drawText(item.b.toString(), (getWidth() - paint.measureText(item.b.toString())) / 2, top, paint);
            } else {
                float x = item.o() == 4 ? (getWidth() - paint.measureText(item.b.toString())) / 2
                        : getWidth() - (getWidth() + paint.measureText(item.b.toString())) * (now - item.time) / SHOW_MS;
                canvas.drawText(item.b.toString(), x, bottom - item.m, paint);
                bottom -= item.k + item.m;
            }
        }
        if (pending) {
            postInvalidateDelayed(16);
        }
    }
}
