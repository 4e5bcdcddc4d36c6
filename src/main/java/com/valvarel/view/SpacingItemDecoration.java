package com.valvarel.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private int spacing;

  public SpacingItemDecoration(Context context, float spacing) {
    // Spacing is given in dp and truncated to whole pixels, e.g. 10dp at density 3 gives 30px.
    this.spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics());
  }


  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

    // Half above and half below, so two stacked rows end up a full spacing apart.
    outRect.top = spacing / 2;
    outRect.bottom = spacing / 2;
    int spanCount = 0;
    // Any other layout manager leaves spanCount at 0, and the modulo below then throws
    // ArithmeticException.
    if (parent.getLayoutManager() instanceof GridLayoutManager) {
      spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
    }


    // Column of the item, e.g. positions 0, 3 and 6 are column 0 with 3 spans. Outer edges get a
    // full spacing, gaps between columns one spacing, and every column the same width.
    int column = parent.getChildAdapterPosition(view) % spanCount;
    outRect.left = spacing - column * spacing / spanCount;
    outRect.right = (column + 1) * spacing / spanCount;
  }
}
