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


    // True for the first column, e.g. positions 0, 3 and 6 with 3 spans. With one span it is never
    // true.
    if ((parent.getChildAdapterPosition(view) + 1) % spanCount == 1) {
      outRect.left = spacing;
      outRect.right = spacing / 2;
    } else {
      outRect.right = spacing;
      outRect.left = spacing / 2;
    }
  }
}
