/*
 * Routes drawing, touches, the adapter and size changes to a SectionIndexBar that exists only
 * while fast scroll is enabled. The overridden fast scroll methods never call ListView's own
 * versions, so the flag lives in this class.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with an A-Z index strip (SectionIndexBar) along its right edge, for adapters that
 * implement SectionIndexer. Fast scroll turns the strip on in place of the framework's scroller;
 * the strip shows when the list is touched and fades out after the finger lifts.
 */
public class IndexListView extends ListView {
    // No field initializers: the ListView constructor already calls setFastScrollEnabled.
    private boolean fastScrollEnabled;
    private SectionIndexBar indexBar;

    public IndexListView(Context context) {
        super(context);
    }

    public IndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        if (enabled && indexBar == null) {
            // During construction the view has no size yet, so the bar starts at 0x0 and gets its
            // real size in onSizeChanged.
            indexBar = new SectionIndexBar(getContext(), this);
            indexBar.setSize(getWidth(), getHeight(), getWidth(), getHeight());
        } else if (!enabled) {
            indexBar = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after the list so the strip lies on top of the rows.
        super.draw(canvas);
        if (indexBar != null) {
            indexBar.drawIndex(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking touches that start on the strip keeps them from reaching the row views beneath
        // it.
        if (indexBar != null && indexBar.containsPoint(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (indexBar != null) {
            if (indexBar.onTouchEvent(ev)) {
                return true;
            }
            // A touch the strip does not consume calls toggleVisibility and still goes on to
            // scroll the list.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                indexBar.toggleVisibility();
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only a bar that already exists gets the adapter here, so fast scroll should be enabled
        // before setAdapter.
        if (indexBar != null) {
            indexBar.setAdapter(adapter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexBar != null) {
            indexBar.setSize(w, h, oldw, oldh);
        }
    }
}
