/*
 * Lays out radio buttons left to right and wraps them onto new rows when the available width runs
 * out, with lineSpacing pixels between rows. onMeasure sizes every child with the group's own
 * specs, walks the children to find the widest row and the sum of the row heights, and then adds
 * padding. onLayout repeats the same wrap test against the laid-out width to place each child, so
 * the two passes must keep the same rule for the rows to match the measured height. Child margins
 * count toward child size in both passes.
 */
package com.ixdario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.ixdario.meeting.R;

public class FlowRadioGroup extends RadioGroup {
    /**
     * 行间距（View之间的距离）
     */
    private int lineSpacing = 0;

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null){
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowRadioGroup);
            // Read in pixels from styleable index 0, defaulting to 0; the one-argument constructor
            // leaves it at 0.
            lineSpacing = typedArray.getDimensionPixelOffset(0, 0);
            typedArray.recycle();
        }
    }

    /**
     * 设置行间距
     * @param lineSpacing 行间距
     */
    public void setLineSpacing(int lineSpacing){
        this.lineSpacing = lineSpacing;
        // Uses requestLayout rather than invalidate because the spacing changes the measured
        // height.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Children must be measured before their sizes are read below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i){
            final View childView = getChildAt(i);

            // The cast relies on each child carrying margin layout params, which RadioGroup's own
            // layout params provide.
            final MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            final int childViewWidth = childView.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            final int childViewHeight = childView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

            // A child wraps to a new row when it would push the row plus horizontal padding past
            // widthSize. A child wider than that still gets a row of its own. A gone child takes no
            // space, and an unspecified width never wraps.
            if (childView.getVisibility() == GONE) {
                // Left out of both the row and the height.
            } else if (widthMode != MeasureSpec.UNSPECIFIED
                    && lineWidth + childViewWidth + getPaddingLeft() + getPaddingRight() > widthSize){
                // Closing a row. With widthSize 300, padding 10+10 and children 100 wide,
                // lineWidth is 200 after two children. The third gives 200+100+20 = 320 > 300, so
                // row width 200 is kept, the height grows by the row height plus lineSpacing, and
                // the third child starts a new row.
                width = Math.max(lineWidth, width);

                height += (lineHeight + lineSpacing);

                lineWidth = childViewWidth;
                lineHeight = childViewHeight;
            }else {
                lineWidth += childViewWidth;
                lineHeight = Math.max(lineHeight, childViewHeight);
            }

            // The last index closes the open row whatever its visibility. With no children the
            // loop never runs, and only the padding is measured.
            if (i == childCount - 1){
                height += lineHeight;
                width = Math.max(lineWidth, width);
            }
        }

        width += (getPaddingLeft() + getPaddingRight());
        height += (getPaddingTop() + getPaddingBottom());

        // EXACTLY takes the offered size; AT_MOST and UNSPECIFIED both take the computed content
        // size.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : width, heightMode == MeasureSpec.EXACTLY ? heightSize : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int lineHeight = 0;

        final int childCount = getChildCount();

        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The right edge is in the view's own coordinates, and with getPaddingRight it mirrors
        // onMeasure's test against widthSize.
        final int right = r - l;
        for (int i = 0; i < childCount; ++i){
            final View childView = getChildAt(i);
            if (childView.getVisibility() == GONE) {
                continue;
            }
            final MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();

            // This is the same wrap test as in onMeasure. When it fires, the row restarts at the
            // left padding and the new row's height starts from this child alone.
            if (left + layoutParams.leftMargin + childView.getMeasuredWidth() + layoutParams.rightMargin + getPaddingRight() > right){
                left = getPaddingLeft();
                top += lineHeight + lineSpacing;

                lineHeight = getChildAt(i).getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            }else {
                lineHeight = Math.max(lineHeight, childView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
            }

            final int childLeft = left + layoutParams.leftMargin;
            final int childTop = top + layoutParams.topMargin;
            // Children keep their measured size; margins only offset their position.
            childView.layout(childLeft, childTop, childLeft + childView.getMeasuredWidth(), childTop + childView.getMeasuredHeight());
            left += (layoutParams.leftMargin + childView.getMeasuredWidth() + layoutParams.rightMargin);
        }
    }
}
