/*
 * Builds a sector menu in a fixed order. with finds the SectorMenuView, setBackground and addItem
 * fill it, attachFab wires a toggle to it, and build sets the angle step from the item count and
 * hides the view. build must come last, since an item added after it is not counted in the step.
 */
package com.ixdario.common.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixdario.common.widget.SectorMenuView;

/**
 * Fills a SectorMenuView with items (icon over label) and lets a fab open and close it.
 */
public class BottomMenuBuilder {
    private final SectorMenuView menuView;
    /**
     * Starts false to match the INVISIBLE state that build leaves, so the first fab click shows
     * the menu.
     */
    private boolean shown;

    private BottomMenuBuilder(SectorMenuView menuView) {
        this.menuView = menuView;
    }

    public static BottomMenuBuilder with(ViewGroup root, @IdRes int menuViewId) {
        return new BottomMenuBuilder(root.findViewById(menuViewId));
    }

    public BottomMenuBuilder attachFab(FloatingActionButton fab) {
        fab.setOnClickListener(v -> {
            // Flips the flag before acting, so every click alternates between show and hide.
            shown = !shown;
            if (shown) {
                menuView.show();
            } else {
                menuView.hide();
            }
        });
        return this;
    }

    public BottomMenuBuilder setBackground(@ColorRes int color) {
        // A color resource works as a background resource because it resolves to a plain color
        // drawable.
        menuView.setBackgroundResource(color);
        return this;
    }

    public BottomMenuBuilder addItem(@DrawableRes int icon, String label, View.OnClickListener listener) {
        LinearLayout item = new LinearLayout(menuView.getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView iconView = new ImageView(menuView.getContext());
        iconView.setImageResource(icon);
        item.addView(iconView);
        TextView labelView = new TextView(menuView.getContext());
        labelView.setText(label);
        item.addView(labelView);
        item.setOnClickListener(listener);
        // Each item is a vertical icon-over-label column that takes the click listener and is
        // sized to its content.
        menuView.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public BottomMenuBuilder build() {
        // For example, five items pass 5. INVISIBLE keeps the view's layout space while hidden.
        menuView.setAngleStep(menuView.getChildCount());
        menuView.setVisibility(View.INVISIBLE);
        return this;
    }
}
