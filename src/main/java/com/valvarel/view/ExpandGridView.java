/*
 * Replaces the height constraint with an AT_MOST spec of the largest size it can encode, so
 * GridView measures every row and reports their full height.
 */
package com.valvarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures all its rows instead of scrolling, for use inside other scrolling views.
 */
public class ExpandGridView extends GridView {

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, so every row is measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width spec passes unchanged, so columns are worked out as usual.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
