/*
 * Maps a surface slot number to RelativeLayout parameters. Slot 0 fills the parent. Slots 1, 2 and
 * 4 are big surfaces pinned to the bottom, at the end edge, the start edge and a fixed start
 * offset. Slots 3 and 5 are small surfaces placed so that their end edge lines up with the big
 * surface at slot 2 or slot 4. All sizes and margins come from dimension resources, and any other
 * slot gets a 1 by 1 pixel box.
 */
package com.ixdario.meeting.ui.surface;

import android.content.res.Resources;
import android.widget.RelativeLayout;

import com.ixdario.meeting.R;

public final class SurfaceLayouts {

    public static RelativeLayout.LayoutParams createLayoutParams(Resources resources, int position) {
        // Width and height start at 0 and each case sets them; rules are added only in the cases
        // that pin to an edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        switch (position) {
            case 0:
                // No rules or margins are set here, so slot 0 covers the whole parent behind the
                // others.
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                break;
            case 1:
                params.width = resources.getDimensionPixelOffset(R.dimen.big_surface_width);
                params.height = resources.getDimensionPixelOffset(R.dimen.big_surface_height);
                // Slot 1 sits in the bottom end corner, inset by the border from both edges.
                params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.surface_margin_border);
                params.setMarginEnd(resources.getDimensionPixelOffset(R.dimen.surface_margin_border));
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 2:
                params.width = resources.getDimensionPixelOffset(R.dimen.big_surface_width);
                params.height = resources.getDimensionPixelOffset(R.dimen.big_surface_height);
                params.setMarginStart(resources.getDimensionPixelOffset(R.dimen.surface_margin_border));
                params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.surface_margin_border);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 3:
                // small surface aligned to the right edge of the big surface at position 2
                params.width = resources.getDimensionPixelOffset(R.dimen.small_surface_width);
                params.height = resources.getDimensionPixelOffset(R.dimen.small_surface_height);
                // Start margin = big width + border - small width puts the small surface's end
                // where slot 2 ends: with big 400, border 20 and small 160, the start is 260 and
                // the end is 420, the same as 20 + 400.
                params.setMarginStart(resources.getDimensionPixelOffset(R.dimen.big_surface_width)
                        + resources.getDimensionPixelOffset(R.dimen.surface_margin_border)
                        - resources.getDimensionPixelOffset(R.dimen.small_surface_width));
                params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.surface_margin_border);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 4:
                params.width = resources.getDimensionPixelOffset(R.dimen.big_surface_width);
                params.height = resources.getDimensionPixelOffset(R.dimen.big_surface_height);
                // Slot 4 uses its own start offset instead of the border, so it can sit beside
                // slot 2.
                params.setMarginStart(resources.getDimensionPixelOffset(R.dimen.surface_3_margin_start));
                params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.surface_margin_border);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
            case 5:
                // small surface aligned to the right edge of the big surface at position 4
                params.width = resources.getDimensionPixelOffset(R.dimen.small_surface_width);
                params.height = resources.getDimensionPixelOffset(R.dimen.small_surface_height);
                // No border is added here because slot 4's start is surface_3_margin_start alone:
                // with that at 440, big 400 and small 160, the start is 680 and the end is 840,
                // matching 440 + 400.
                params.setMarginStart(resources.getDimensionPixelOffset(R.dimen.surface_3_margin_start)
                        + resources.getDimensionPixelOffset(R.dimen.big_surface_width)
                        - resources.getDimensionPixelOffset(R.dimen.small_surface_width));
                params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.surface_margin_border);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                // Unknown slots get a 1 by 1 box with no rules, which RelativeLayout places at the
                // parent's top start corner.
                params.width = 1;
                params.height = 1;
                break;
        }
        return params;
    }
}
