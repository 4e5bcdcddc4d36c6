/*
 * Draws a thin light-grey rule under every line of text on top of the normal TextView drawing, so
 * multi-line text looks like ruled paper. The pen width and the gap below the baseline are set
 * once from dp values when the view is built.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvarel.util.ViewUtils;

public class UnderlineTextview extends TextView {
    private Rect textBounds = new Rect();
    private Paint linePaint = new Paint();
    int strokeWidth;
    int lineSpacing;   // 下划线离字的距离

    public UnderlineTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xffe5e5e5);
        linePaint.setAntiAlias(true);
        strokeWidth = ViewUtils.dpToPx(context, 0.3f);
        linePaint.setStrokeWidth(strokeWidth);
        lineSpacing = ViewUtils.dpToPx(context, 6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineCount = this.getLineCount();
        Rect bounds = this.textBounds;
        Paint paint = linePaint;

        // getLineBounds fills bounds with the line's horizontal extent and returns its baseline y.
        // The rule is drawn lineSpacing below that baseline and spans only that line's left to
        // right.
        for (int i = 0; i < lineCount; i++) {
            int baseLine = getLineBounds(i, bounds);
            canvas.drawLine(bounds.left, baseLine + lineSpacing, bounds.right, baseLine + lineSpacing, paint);
        }
    }

}
