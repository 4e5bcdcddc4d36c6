/*
 * Rebuilds all tag TextViews on each setTags call, using the background and selected indexes
 * stored at that moment. Taps only pass the view and position to the listener; this class never
 * changes a tag's selected state or the index list after building.
 */
package com.valvarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valvarel.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FlowLayout of text tags. A tap passes the tag's view and position to the OnTagClickListener,
 * which keeps the choice in the view's selected state; tags listed in the selected indexes start
 * selected.
 */
public class CustomTagView extends FlowLayout {
    private OnTagClickListener onTagClickListener;
    private int tagBackground;
    /**
     * Read only inside setTags; the list is kept by reference, returned as is, and never updated
     * by taps.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<>();

    public CustomTagView(Context context) {
        super(context);
    }

    public CustomTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    /**
     * Background drawable of the tags the next setTags makes.
     */
    public void setTagBackground(int drawableRes) {
        tagBackground = drawableRes;
    }

    public ArrayList<Integer> getSelectedIndexes() {
        return selectedIndexes;
    }

    /**
     * Positions of the tags the next setTags makes selected.
     */
    public void setSelectedIndexes(ArrayList<Integer> selectedIndexes) {
        this.selectedIndexes = selectedIndexes;
    }

    public void setTags(List<String> tags) {
        removeAllViews();
        // 5 dp gives each tag 10 dp side padding, 5 dp top and bottom padding, and a 5 dp margin
        // on every side.
        int spacing = ViewUtils.dpToPx(getContext(), 5);
        for (int i = 0; i < tags.size(); i++) {
            TextView tag = new TextView(getContext());
            tag.setText(tags.get(i));
            // 0 means no background was set, so the TextView keeps its default.
            if (tagBackground != 0) {
                tag.setBackgroundResource(tagBackground);
            }
            tag.setPadding(spacing * 2, spacing, spacing * 2, spacing);
            tag.setSelected(selectedIndexes.contains(i));
            // Copied into a final local so each click listener keeps its own position.
            final int position = i;
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(v, position);
                    }
                }
            });
            // FlowLayout reads MarginLayoutParams when it measures and places children.
            MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(spacing, spacing, spacing, spacing);
            addView(tag, lp);
        }
    }

    public interface OnTagClickListener {
        void onTagClick(View view, int position);
    }
}
