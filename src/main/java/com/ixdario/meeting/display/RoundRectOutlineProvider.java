/*
 * Gives a view a rounded-rectangle outline with a fixed radius, sized to the part of the view
 * visible on screen; with a radius of 0 or less, no outline is set.
 */
package com.ixdario.meeting.display;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundRectOutlineProvider extends ViewOutlineProvider {
    private Outline outline;
    private float radius;
    private View view;

    public RoundRectOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        this.outline = outline;
        this.view = view;
        if (radius > 0) {
            updateOutline();
        }
    }

    private void updateOutline() {
        Rect visibleRect = new Rect();
        view.getGlobalVisibleRect(visibleRect);
        // The visible rect is moved to the origin, so visible bounds (100,50)-(500,350) give a
        // 400x300 outline.
        Rect rect = new Rect(0, 0, visibleRect.right - visibleRect.left - (0), visibleRect.bottom - visibleRect.top - (0));
        outline.setRoundRect(rect, radius);
    }
}
