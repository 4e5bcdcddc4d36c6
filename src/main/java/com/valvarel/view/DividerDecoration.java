/*
 * Gives a RecyclerView grid dividers when its layout manager is a GridLayoutManager or a
 * StaggeredGridLayoutManager. getItemOffsets reserves a divider-width gap to the right of each
 * item and a divider-height gap below it. It uses the span count with isLastRow and isLastColumn
 * to drop one of those gaps for edge items. onDraw then paints, for each attached child, a
 * horizontal strip below it and a vertical strip to its right from the same drawable, underneath
 * the item views. With any other layout manager both edge checks return false, so every item gets
 * both gaps.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class DividerDecoration extends
    RecyclerView.ItemDecoration {

  private Drawable divider;

  public DividerDecoration(Context context, int resId) {
    divider = context.getResources().getDrawable(resId);
  }

  /**
   * Returns -1 for layout managers other than the two grid types. The callers only do arithmetic
   * with the count inside branches for those types, so the -1 is never used as a divisor.
   */
  private int getSpanCount(RecyclerView parent) {
    // 列数
    int spanCount = -1;
    RecyclerView.LayoutManager layoutManager =
        parent.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {

      spanCount =
          ((GridLayoutManager) layoutManager).getSpanCount();
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {

      spanCount =
          ((StaggeredGridLayoutManager) layoutManager)
              .getSpanCount();
    }
    return spanCount;
  }

  private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
      int childCount) {

    RecyclerView.LayoutManager layoutManager =
        parent.getLayoutManager();
    // Grid positions fill row by row, so with 3 spans the positions 2, 5 and 8 each end a row,
    // because (2 + 1) % 3 == 0.
    if (layoutManager instanceof GridLayoutManager) {

      if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
        return true;
      }
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
      int orientation =
          ((StaggeredGridLayoutManager) layoutManager)
              .getOrientation();
      if (orientation == StaggeredGridLayoutManager.VERTICAL) {
        if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
          return true;
        }
      } else {
        // Rounds the count down to a multiple of spanCount. With 10 items and 3 spans this gives
        // 9, so only position 9 qualifies. With 9 items it stays 9 and no position qualifies.
        childCount = childCount - childCount % spanCount;
        if (pos >= childCount)// 如果是最后一列，则不需要绘制右边
        {
          return true;
        }

      }
    }
    return false;
  }

  // 在最后一行时返回 true
  private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
      int childCount) {
    RecyclerView.LayoutManager layoutManager =
        parent.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {

      // With 10 items and 3 spans this gives 9 (6 with 9 items), so positions from it on return
      // true and earlier positions return false.
      childCount = childCount - ((childCount - 1) % spanCount + 1);
      if (pos >= childCount)
      {
        return true;
      }
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
      int orientation =
          ((StaggeredGridLayoutManager) layoutManager)
              .getOrientation();
      // StaggeredGridLayoutManager 且纵向滚动
      if (orientation == StaggeredGridLayoutManager.VERTICAL) {
        // This uses the same rounding as the grid case. With 7 items and 3 spans, 7 - ((6 % 3) +
        // 1) = 6, so only position 6 counts as the last row.
        childCount = childCount - ((childCount - 1) % spanCount + 1);
        if (pos >= childCount) {
          return true;
        }
      }

      // StaggeredGridLayoutManager 且横向滚动
      else {
        // In a horizontal staggered grid the spans are rows, so every spanCount-th position ends
        // one, for example positions 2 and 5 with 3 spans.
        if ((pos + 1) % spanCount == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The strips are painted in onDraw, so they sit beneath the item views, and the vertical strips
   * are painted over the horizontal ones.
   */
  @Override
  public void onDraw(Canvas c, RecyclerView parent,
      RecyclerView.State state) {
    drawHorizontalDividers(c, parent);
    drawVerticalDividers(c, parent);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    int itemPosition = parent.getChildAdapterPosition(view);
    int spanCount = getSpanCount(parent);
    int childCount = parent.getAdapter().getItemCount();

    // The last-row test runs first, so an item that is in both the last row and the last column
    // gets only the right gap.
    if (isLastRow(parent, itemPosition, spanCount, childCount))
    {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    } else if (isLastColumn(parent, itemPosition, spanCount, childCount))// 如果是最后一列，则不需要绘制右边
    {
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(),
          divider.getIntrinsicHeight());
    }
  };

  public void drawHorizontalDividers(Canvas c, RecyclerView parent) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child
              .getLayoutParams();
      // The horizontal strip spans the child plus its side margins, and one divider width more on
      // the right, so it also fills the corner where it meets this child's vertical strip.
      final int left =
          child.getLeft() - params.leftMargin;
      final int right =
          child.getRight() + params.rightMargin + divider
              .getIntrinsicWidth();
      final int top =
          child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  public void drawVerticalDividers(Canvas c, RecyclerView parent) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child
              .getLayoutParams();
      final int top = child.getTop() - params.topMargin;
      final int bottom =
          child.getBottom() + params.bottomMargin;
      final int left =
          child.getRight() + params.rightMargin;
      final int right = left + divider.getIntrinsicWidth();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

}
