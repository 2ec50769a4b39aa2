/*
 * Repaints one fixed bitmap onto a SurfaceHolder from its own looper thread. onLooperPrepared
 * creates the handler and schedules the first draw after 50 ms; each draw message locks a canvas,
 * scales the bitmap to fill it, posts it and schedules the next draw 100 ms later while running
 * stays true. The lock keeps changeHolder, quit and drawing from touching the holder at once. The
 * thread registers itself as the holder's callback, so destroying that surface calls quitSafely,
 * and every quit path unregisters and calls disconnectNativeWindow on the surface.
 */
package com.ixdario.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.ixdario.utils.Log;

public class DrawingThread extends HandlerThread implements Handler.Callback, SurfaceHolder.Callback {
    private static final int HANDLER_MSG_DRAW = 0;

    /**
     * Guards holder between changeHolder, the quit methods and the draw step.
     */
    private final Object lock = new Object();

    private final Paint paint;
    private SurfaceHolder holder = null;
    private final Bitmap bitmap;

    /**
     * Set only once the looper is ready and cleared by both quit methods; draws are neither done
     * nor rescheduled while false.
     */
    private boolean running = false;
    private Handler handler;
    /**
     * Passes false because handler is still null until the thread starts and its looper is
     * prepared.
     */
    public DrawingThread(SurfaceHolder holder, Bitmap bitmap) {
        super("DrawThread");
        this.bitmap = bitmap;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        changeHolder(holder,false);

    }

    public void changeHolder(SurfaceHolder holder,boolean postMessage){
        synchronized (lock){
            // The old holder is unregistered and its native window disconnected before the swap,
            // so its destruction no longer quits this thread.
            if(this.holder != null){
                this.holder.removeCallback(this);
                disconnectNativeWindow(this.holder.getSurface());
            }
            this.holder = holder;
            this.holder.addCallback(this);
        }

        // Calling with true before the looper is prepared throws, since handler is null; it
        // replaces any pending draw with one 10 ms later.
        if(postMessage){
            handler.removeMessages(HANDLER_MSG_DRAW);
            handler.sendEmptyMessageDelayed(HANDLER_MSG_DRAW,10);
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        running = true;
        handler = new Handler(getLooper(), this);
        handler.sendEmptyMessageDelayed(HANDLER_MSG_DRAW, 50);
    }

    @Override
    public boolean quit() {
        // Cleared first, so a draw already running will not reschedule itself when it checks the
        // flag afterwards.
        running = false;
        if(handler!=null){
            handler.removeMessages(HANDLER_MSG_DRAW);
            handler.removeCallbacksAndMessages(null);
        }

        // Taken so the disconnect cannot happen while a frame is locked on the surface.
        synchronized (lock){
            if(holder != null){
                holder.removeCallback(this);
                disconnectNativeWindow(holder.getSurface());
            }
        }

        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        running = false;
        if(handler!=null){
            handler.removeMessages(HANDLER_MSG_DRAW);
            handler.removeCallbacksAndMessages(null);
        }

        synchronized (lock){
            if(holder != null){
                holder.removeCallback(this);
                disconnectNativeWindow(holder.getSurface());
            }
        }
        return super.quitSafely();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Destruction of the current surface ends the thread; a Thread cannot be started again
        // afterwards.
        quitSafely();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == HANDLER_MSG_DRAW) {
            if (!running) {
                return true;
            }
            synchronized (lock) {
                try {
                    Canvas canvas;
                    // Hardware canvases are used on API 26 and up, software canvases below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas = holder.lockHardwareCanvas();
                    } else {
                        canvas = holder.lockCanvas();
                    }
                    if (canvas != null) {
                        // scale the bitmap to fill the whole canvas
                        Matrix matrix = new Matrix();
                        // The 1f factor keeps the division in floats: a 640x360 bitmap on a
                        // 1000x1080 canvas scales by 1.5625 and 3, where int division would give 1
                        // and 3.
                        matrix.postScale(1f*canvas.getWidth() / bitmap.getWidth(), 1f*canvas.getHeight() / bitmap.getHeight());
                        // A scaled copy is made every frame and recycled right after posting, so
                        // the source bitmap is never modified.
                        Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(bit, 0, 0, paint);
                        holder.unlockCanvasAndPost(canvas);
                        bit.recycle();
                    }
                } catch (Exception e) {
                    Log.logException(e);
                }
            }
            // Checked again because quit may be called from another thread while the frame was
            // being drawn.
            if (!running) {
                return true;
            }
            handler.sendEmptyMessageDelayed(HANDLER_MSG_DRAW, 100);
            return true;
        }
        return false;
    }

    private static native int disconnectNativeWindow(Surface surface);
}
