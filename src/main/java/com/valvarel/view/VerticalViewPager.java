/*
 * Lays out a pager's pages top to bottom by two steps that work together. Every touch is rewritten
 * in place so a vertical drag reaches the horizontal paging logic as a horizontal one. A page
 * transformer then cancels each page's horizontal offset and moves it down by the same fraction of
 * its height. Over-scroll effects are turned off.
 */
package com.valvarel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages follow each other top to bottom: touches are read with x and y swapped
 * and each page is moved from its horizontal place to a vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position is the page's offset in pages from the current one; at 1 the page is
                // shifted one width back left and one height down, so it sits straight below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate becomes the same fraction of the other axis. On a 1000×2000 view, (x
        // 500, y 500) becomes (250, 1000). The event object itself is changed and returned.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Doing the swap twice gives back the first values: 250 / 1000 × 2000 = 500 again.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Gives the children the event as it came.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
