/*
 * Extends ViewPager with a switch that turns off swiping: while it is off, the pager neither
 * intercepts nor consumes touches, so they pass on to other views.
 */
package com.valvarel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerPro extends ViewPager {
    private boolean scrollEnabled = true;

    public ViewPagerPro(Context context) {
        super(context);
    }

    public ViewPagerPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            return false;
        } else {
            // While swiping is allowed, this asks the ancestors not to take the gesture, so an
            // enclosing scroller cannot steal the page swipe.
            this.getParent().requestDisallowInterceptTouchEvent(true);
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            return false;
        } else {
            // Always reports the event as handled when enabled, so the pager keeps receiving the
            // rest of the gesture.
            super.onTouchEvent(event);
            return true;
        }
    }

    public void setCanScroll(boolean enabled) {
        scrollEnabled = enabled;
    }
}
