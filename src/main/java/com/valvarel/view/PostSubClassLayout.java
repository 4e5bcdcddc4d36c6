/*
 * Lays out children left to right and wraps them onto new rows when the width runs out, leaving a
 * fixed spacing between items. Measuring and layout walk the visible children with the same
 * accumulation rule, so both passes break rows at the same children. Gone children take no space.
 */
package com.valvarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvarel.util.ViewUtils;

public class PostSubClassLayout extends ViewGroup {

    /**
     * Static, so every instance shares it, and each construction resets it to 8 dp in pixels.
     */
    private static int spacing = 16;

    public PostSubClassLayout(Context context) {
        super(context);

        spacing = ViewUtils.dpToPx(context, 8.0F);
    }
    public PostSubClassLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        spacing = ViewUtils.dpToPx(context, 8.0F);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        View childView;
        int row = 0;
        int accumulateWidth = 0;
        int totalWidth = r - l;
        for (int i = 0; i < count; ++i) {
            childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                int width = childView.getMeasuredWidth();
                int height = childView.getMeasuredHeight();
                // Each child uses its width plus one trailing spacing, so with a width of 300,
                // 100-wide items and spacing 10, the third item reaches 330 and moves to a new
                // row.
                accumulateWidth += width + spacing;

                // Rows are spaced by the current child's height, so equal-height children line up.
                // The spacing sits above each child.
                int bottom = (row + 1) * (height + spacing);
                if (accumulateWidth > totalWidth) {
                    accumulateWidth = width + spacing;
                    row++;
                    bottom = (row + 1) * (height + spacing);
                }

                // The child's right edge is the accumulated width, so its left edge is that minus
                // its own width.
                childView.layout(accumulateWidth - width, bottom - height,
                        accumulateWidth, bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int exactWidth = MeasureSpec.getSize(widthMeasureSpec);

        int count = this.getChildCount();

        int accumulateWidth = 0;

        int row = 0;

        View child;

        int maxHeight = 0;

        for (int i = 0; i < count; i++) {

            child = this.getChildAt(i);

            if (child.getVisibility() != GONE) {
                // A zero spec is UNSPECIFIED, which lets each child take its natural size
                // regardless of this layout's width.
                child.measure(0, 0);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();

                width += spacing;
                height += spacing;

                accumulateWidth += width;

                // Uses the latest visible child's height for every row, and with no visible
                // children the total stays at the spacing alone.
                maxHeight = (row + 1) * height;
                if (accumulateWidth > exactWidth) {
                    accumulateWidth = width;
                    ++row;

                    maxHeight = (row + 1) * height;
                }
            }

        }

        setMeasuredDimension(exactWidth, spacing + maxHeight);
    }
}
