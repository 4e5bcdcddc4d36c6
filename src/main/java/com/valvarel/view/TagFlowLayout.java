/*
 * The adapter's selected-position Set is the selection store. onDataChanged trims it and builds
 * one checkable frame per item from it, while setChecked and toggle edit it together with the
 * frames' checked state. Frames are added in item order, so child index i is the frame for
 * position i. A tap goes first to the OnTagClickListener, which can stop the toggle, and a toggle
 * that changes the selection ends by passing a copy to the OnSelectListener.
 */
package com.valvarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valvarel.util.ViewUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * FlowLayout of tags built by a FlowAdapter. Each tag sits in a CheckableFrameLayout whose checked
 * state follows the selection; the tag view takes its drawable state from that frame. A tap
 * toggles the tag; with one allowed selection a tap moves it, with none the tags only report taps.
 */
public class TagFlowLayout extends FlowLayout implements FlowAdapter.DataChangedListener {

    private FlowAdapter adapter;
    private int maxSelectCount = 1;
    private OnSelectListener onSelectListener;
    private OnTagClickListener onTagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FlowAdapter adapter) {
        this.adapter = adapter;
        // Views are built at once, and later adapter changes rebuild them through onDataChanged.
        adapter.setListener(this);
        onDataChanged();
    }

    /**
     * 1 (the default) keeps one tag selected at most, 0 lets no tag be selected, and a negative
     * count sets no limit.
     */
    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    @SuppressWarnings("unchecked")
    public Set<Integer> getSelectedList() {
        // A new set each time, so changing it leaves the stored selection alone.
        return adapter == null ? new HashSet<Integer>() : new HashSet<Integer>(adapter.getSelectedPositions());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDataChanged() {
        // Every frame is rebuilt, so checked states always come from the stored set.
        removeAllViews();
        Set<Integer> selected = adapter.getSelectedPositions();
        // Positions past the new end are dropped from the selection.
        for (Iterator<Integer> it = selected.iterator(); it.hasNext(); ) {
            // Example: going from 5 items to 3 with {1, 4} selected leaves {1}.
            if (it.next() >= adapter.getCount()) {
                it.remove();
            }
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tagView = adapter.getView(this, i, adapter.getItem(i));
            final CheckableFrameLayout frame = new CheckableFrameLayout(getContext());
            // Params set on the tag view move to the frame, converted to MarginLayoutParams;
            // otherwise the frame gets 5 dp margins.
            if (tagView.getLayoutParams() != null) {
                frame.setLayoutParams(generateLayoutParams(tagView.getLayoutParams()));
            } else {
                int margin = ViewUtils.dpToPx(getContext(), 5);
                MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(margin, margin, margin, margin);
                frame.setLayoutParams(lp);
            }
            // The tag fills its frame and shows the frame's pressed and checked states.
            tagView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            tagView.setDuplicateParentStateEnabled(true);
            frame.addView(tagView);
            frame.setChecked(selected.contains(i));
            final int position = i;
            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returning true skips both the toggle and the OnSelectListener.
                    if (onTagClickListener != null && onTagClickListener.onTagClick(frame.getTagView(), position, TagFlowLayout.this)) {
                        return;
                    }
                    toggle(frame, position);
                }
            });
            addView(frame);
        }
    }

    /**
     * Selects the tag at the position without calling the OnSelectListener.
     */
    @SuppressWarnings("unchecked")
    public void setChecked(int position) {
        Set<Integer> selected = adapter.getSelectedPositions();
        // Only a count of 1 clears the others first; with any other count the position is added
        // without checking the limit.
        if (maxSelectCount == 1) {
            for (int old : selected) {
                ((CheckableFrameLayout) getChildAt(old)).setChecked(false);
            }
            selected.clear();
        }
        selected.add(position);
        ((CheckableFrameLayout) getChildAt(position)).setChecked(true);
    }

    @SuppressWarnings("unchecked")
    private void toggle(CheckableFrameLayout frame, int position) {
        Set<Integer> selected = adapter.getSelectedPositions();
        // Unchecking always succeeds, whatever the count.
        if (frame.isChecked()) {
            frame.setChecked(false);
            selected.remove(position);
        } else if (maxSelectCount == 1 && selected.size() == 1) {
            // The old frame is found by using its position as a child index.
            int old = selected.iterator().next();
            ((CheckableFrameLayout) getChildAt(old)).setChecked(false);
            selected.clear();
            frame.setChecked(true);
            selected.add(position);
        } else if (maxSelectCount < 0 || selected.size() < maxSelectCount) {
            frame.setChecked(true);
            selected.add(position);
        } else {
            // At the limit the tap changes nothing and the OnSelectListener is not called; for
            // example, with limit 2 and {0, 3} selected, tapping 5 does nothing.
            return;
        }
        if (onSelectListener != null) {
            onSelectListener.onSelect(getSelectedList());
        }
    }

    public interface OnSelectListener {
        void onSelect(Set<Integer> selectPosSet);
    }

    public interface OnTagClickListener {
        /**
         * Called before the tap changes the selection; returning true leaves the selection as it is.
         */
        boolean onTagClick(View view, int position, FlowLayout parent);
    }
}
