/*
 * Makes a ViewPager appear endless by reporting Integer.MAX_VALUE pages and mapping each position
 * onto the given views by remainder. One view serves many positions and destroyItem never removes
 * it, so instantiateItem first detaches the view from any parent before adding it again.
 */
package com.valvarel.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

public class LoopPagerAdapter extends PagerAdapter {

    private List<View> views;

    public LoopPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 7 with 3 views maps to view 1. The negative check wraps a negative remainder
        // back into range.
        int realPos = position % views.size();
        if (realPos < 0) {
            realPos += views.size();
        }
        View view = views.get(realPos);
        ViewParent parent = view.getParent();
        // A View can have only one parent, and with 2 views positions 4 and 6 both map to view 0,
        // so it is taken off wherever it still sits.
        if (parent != null) {
            ((ViewGroup)parent).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
