/*
 * Draws separators between the items of a RecyclerView laid out by a LinearLayoutManager.
 * onDrawOver asks getOrientation which way the list runs, then draws one strip after each attached
 * child: below it in vertical lists, to its right in horizontal ones. Strips are painted after the
 * children, so they lie over item content, and no item offsets are reserved for them.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration2 extends RecyclerView.ItemDecoration {

  private Drawable divider;

  public DividerDecoration2(Context context, int drawableId) {
    divider = context.getResources().getDrawable(drawableId);
  }

  /**
   * Any layout manager that is not a LinearLayoutManager or a subclass of it makes this throw,
   * which aborts every onDrawOver pass for that list.
   */
  private int getOrientation(RecyclerView parent) {
    if (parent.getLayoutManager() instanceof LinearLayoutManager) {
      LinearLayoutManager layoutManager =
          (LinearLayoutManager) parent.getLayoutManager();
      return layoutManager.getOrientation();
    } else {
      throw new IllegalStateException(
          "DividerItemDecoration can only be used with a LinearLayoutManager.");
    }
  }

  private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
    // Left and right are the same for every strip: the list's width inside its padding, regardless
    // of each child's width or margins.
    int left = parent.getPaddingLeft();
    int right = parent.getMeasuredWidth() - parent.getPaddingRight();
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child.getLayoutParams();
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  private void drawVerticalDividers(Canvas c, RecyclerView parent) {
    // Likewise, every vertical strip runs the list's full height inside its top and bottom
    // padding.
    int top = parent.getPaddingTop();
    int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child.getLayoutParams();
      final int left = child.getRight() + params.rightMargin;
      final int right = left + divider.getIntrinsicWidth();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
      drawHorizontalDividers(c, parent);
    } else {
      drawVerticalDividers(c, parent);
    }
  }
}
