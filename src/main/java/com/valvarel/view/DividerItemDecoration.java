/*
 * Draws dividers for a RecyclerView: a drawable chosen by view type below each item, an optional
 * top drawable above adapter position 0, and an optional bottom drawable below the last adapter
 * position in place of its type divider. getItemOffsets reserves space equal to each drawable's
 * intrinsic height, and onDraw paints that drawable into the reserved space, so both methods must
 * choose the same drawable for a given item. The Builder collects the drawables, loading resource
 * ids through its context, and passes its map to the constructor.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = {android.R.attr.listDivider};
    /**
     * Maps a view type to the divider drawn below items of that type; a type with no entry gets no
     * divider.
     */
    private HashMap<Integer, Drawable> typeDrawables;
    private Drawable topDivider;
    private Drawable bottomDivider;

    public DividerItemDecoration(HashMap<Integer, Drawable> typeDrawables, Drawable topDivider, Drawable bottomDivider) {
        this.typeDrawables = typeDrawables;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
    }

    /**
     * If this view is the first in the adapter, should we draw a divider above the first item
     */
    private boolean isFirstItem(View view, RecyclerView parent) {
        // Uses the adapter position, so the result follows the data position and not the index
        // among the visible children.
        int position = parent.getChildAdapterPosition(view);
        return position == 0;
    }

    /**
     * If this view is the last in the adapter should we draw a divider below the last item
     */
    private boolean isLastItem(View view, RecyclerView parent) {

        int position = parent.getChildAdapterPosition(view);
        // For an adapter with 5 items only position 4 counts as last.
        return position == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // Walks the attached children only, in layout order.
        for (int i = 0; i <= childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final int viewType = parent.getLayoutManager().getItemViewType(child);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The last adapter item gets the bottom divider instead of its type divider.
            if (isLastItem(child, parent)) {
                if (bottomDivider != null) {
                    // Placed just under the child plus its bottom margin: a child bottom of 300, a
                    // margin of 8 and a height of 2 give bounds from 308 to 310.
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + bottomDivider.getIntrinsicHeight();
                    bottomDivider.setBounds(left, top, right, bottom);
                    bottomDivider.draw(c);
                }
                // Leaves the loop once the last item is drawn, so a single-item list gets no top
                // divider here; this matches getItemOffsets, which reserves no top space for the
                // last item.
                break;

            } else {
                Drawable typeDrawable = typeDrawables.get(viewType);
                if (typeDrawable != null) {
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + typeDrawable.getIntrinsicHeight();
                    typeDrawable.setBounds(left, top, right, bottom);
                    typeDrawable.draw(c);
                }
            }


            if (isFirstItem(child, parent)) {
                if (topDivider != null) {
                    // Fills the gap above the child's top margin: a child top of 4, a margin of 0
                    // and a height of 4 give bounds from 0 to 4, which is the space reserved by
                    // getItemOffsets.
                    final int bottom = child.getTop() - params.topMargin;
                    final int top = bottom - topDivider.getIntrinsicHeight();
                    topDivider.setBounds(left, top, right, bottom);
                    topDivider.draw(c);
                }
            }

        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Mirrors onDraw. The last item reserves only the bottom divider's height. Any other item
        // reserves its type divider's height below it and, at position 0, the top divider's height
        // above it.
        if (isLastItem(view, parent)) {
            if (bottomDivider != null)
                outRect.bottom = bottomDivider.getIntrinsicHeight();

        } else {
            int viewType = parent.getLayoutManager().getItemViewType(view);
            Drawable drawable = this.typeDrawables.get(viewType);
            if (drawable != null)
                outRect.bottom = drawable.getIntrinsicHeight();

            if (isFirstItem(view, parent)) {
                if (topDivider != null)
                    outRect.top = topDivider.getIntrinsicHeight();
            }
        }
    }

    /**
     * Builder of DividerItemDecoration
     */
    public static class Builder {
        private Context context;
        /**
         * Starts empty, so calling build without setTypeDivider yields no dividers between items.
         */
        private HashMap<Integer, Drawable> typeDrawables = new HashMap<Integer, Drawable>();
        private Drawable topDivider;
        private Drawable bottomDivider;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the top divider resource
         *
         * @param resId resource id
         */
        public Builder setTopDividerRes(@DrawableRes int resId){
            // Resolves the drawable at once with the builder's context; a later call to
            // setTopDivider replaces it.
            setTopDivider(ContextCompat.getDrawable(context, resId));
            return this;
        }

        /**
         * Set the bottom divider resource
         *
         * @param resId resource id
         */
        public Builder setBottomDividerRes(@DrawableRes int resId){
            setBottomDivider(ContextCompat.getDrawable(context, resId));
            return this;
        }

        /**
         * Set divider for current view type.
         * @param type item type.
         * @param resId resource id.
         */
        public Builder setTypeDivider(int type, @DrawableRes int resId) {
            // Setting the same type twice keeps only the later drawable.
            typeDrawables.put(type, ContextCompat.getDrawable(context, resId));
            return this;
        }

        /**
         * Set the top divider
         */
        public Builder setTopDivider(Drawable topDivider) {
            this.topDivider = topDivider;
            return this;
        }

        /**
         * Set the bottom divider
         */
        public Builder setBottomDivider(Drawable bottomDivider) {
            this.bottomDivider = bottomDivider;
            return this;
        }

        public DividerItemDecoration build() {
            // Passes the builder's own map, not a copy, so types added to the builder after build
            // also reach this decoration.
            return new DividerItemDecoration(typeDrawables, topDivider, bottomDivider);
        }


    }
}
