/*
 * Applies remote-control messages while started. start stores a CaptureConfig and stop clears it;
 * handleMessage drops everything while it is null. Each JSON message is parsed into a
 * RemoteCtrlMsg and handed to the UI thread of the foreground activity. There inject turns it into
 * a key event, a sequence of key events for text, a touch event, or a mouse scroll. Touch and
 * scroll positions are scaled from the message's width and height to the decor view's size.
 */
package com.ixdario.controller;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.ixdario.common.utils.ActivityLifecycleHelper;
import com.ixdario.controller.bean.RemoteCtrlMsg;
import com.ixdario.input.CaptureConfig;
import com.ixdario.utils.Log;

/**
 * Remote control on a host: a friend's RemoteCtrlMsg (JSON) becomes a key, text, touch or scroll
 * event in the foreground activity. Positions come in the message's width x height space and are
 * scaled to the window.
 */
public class ControllerManager {
    private static final String TAG = "ControllerManager";
    /**
     * Values of RemoteCtrlMsg.type; package-visible so that other classes in this package can
     * share them.
     */
    static final int TYPE_KEY = 0;
    static final int TYPE_TEXT = 1;
    static final int TYPE_TOUCH = 2;
    static final int TYPE_SCROLL = 3;
    private static final ControllerManager instance = new ControllerManager();

    private CaptureConfig captureConfig;
    /**
     * Down time of the current touch gesture; it is shared across messages so that moves and the
     * up event carry the time of their down.
     */
    private long downTime;

    public static ControllerManager getInstance() {
        return instance;
    }

    public void start(CaptureConfig config) {
        this.captureConfig = config;
    }

    public void stop() {
        this.captureConfig = null;
    }

    /**
     * Only between start and stop: remote control is a host's part.
     */
    public void handleMessage(String message) {
        if (captureConfig == null) {
            Log.warn(TAG, "handleMessage: controller not started");
            return;
        }
        RemoteCtrlMsg msg;
        try {
            msg = JSON.parseObject(message, RemoteCtrlMsg.class);
        } catch (RuntimeException e) {
            Log.warn(TAG, "handleMessage: not a control message: %s", message);
            return;
        }
        Activity activity = ActivityLifecycleHelper.getCurrentActivity();
        if (msg == null || activity == null) {
            return;
        }
        // Views must be touched on the UI thread, so injection is posted there; msg and activity
        // are captured as they were when the message arrived.
        activity.runOnUiThread(() -> inject(activity, msg));
    }

    private void inject(Activity activity, RemoteCtrlMsg msg) {
        long now = SystemClock.uptimeMillis();
        switch (msg.type) {
            case TYPE_KEY:
                // Down and event times are both now, the repeat count is 0, and the action and key
                // code come from the message.
                activity.dispatchKeyEvent(new KeyEvent(now, now, msg.action, msg.keycode, 0, msg.metaState));
                break;
            case TYPE_TEXT:
                // Text is mapped to key events through the virtual keyboard map; if the chars
                // cannot be typed with it, getEvents returns null and nothing is sent.
                KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                        .getEvents(msg.text != null ? msg.text.toCharArray() : new char[0]);
                if (events != null) {
                    for (KeyEvent event : events) {
                        activity.dispatchKeyEvent(event);
                    }
                }
                break;
            case TYPE_TOUCH:
            case TYPE_SCROLL:
                View window = activity.getWindow().getDecorView();
                // A zero or negative size would divide by zero in the scaling below, so such a
                // message is dropped.
                if (msg.width <= 0 || msg.height <= 0) {
                    Log.warn(TAG, "inject: no picture size in %d message", msg.type);
                    return;
                }
                // Float arithmetic keeps fractions; x = 640 in a 1280-wide message on a 1920-wide
                // window gives 960.
                float x = (float) msg.x * window.getWidth() / msg.width;
                float y = (float) msg.y * window.getHeight() / msg.height;
                if (msg.type == TYPE_TOUCH) {
                    if (msg.action == MotionEvent.ACTION_DOWN) {
                        // Any other touch action reuses the last down time, so a move that arrives
                        // without a down is given the previous gesture's time.
                        downTime = now;
                    }
                    MotionEvent event = MotionEvent.obtain(downTime, now, msg.action, x, y, msg.metaState);
                    // Passes the message's mouse buttons to the event, since obtain takes none.
                    event.setButtonState(msg.buttons);
                    activity.dispatchTouchEvent(event);
                    // Recycled only after dispatch, because dispatch finishes with the event
                    // before it returns.
                    event.recycle();
                } else {
                    // A scroll is a generic motion event from a single mouse pointer that carries
                    // the vertical and horizontal scroll axes, so it goes through
                    // dispatchGenericMotionEvent rather than as a touch.
                    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
                    properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
                    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
                    coords[0].x = x;
                    coords[0].y = y;
                    coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, msg.vScroll);
                    coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, msg.hScroll);
                    MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                            msg.metaState, msg.buttons, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0);
                    activity.dispatchGenericMotionEvent(event);
                    event.recycle();
                }
                break;
            default:
                Log.warn(TAG, "inject: unknown control type %d", msg.type);
        }
    }
}
