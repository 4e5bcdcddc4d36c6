/*
 * curMatrix is the single source of the picture's transform. Drag and double tap edit it in place,
 * a pinch rebuilds it from the matrix saved when the pinch began, and every change passes through
 * applyMatrix before it is shown. Each touch event goes to both detectors. The caller sets the
 * centre region and the minimum and maximum scale; with no region or no drawable, no correction is
 * made.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView for cropping: one finger moves the picture, two fingers zoom it between the minimum
 * and maximum scale, and a double tap switches between those two scales unless disabled. After
 * each gesture the picture is moved back so that it still covers the centre region.
 */
public class SplitTouchImageView extends ImageView implements TwoFingerGestureDetector.GestureListener {

    private final Matrix curMatrix = new Matrix();
    private final Matrix scaleStartMatrix = new Matrix();
    /**
     * Reused buffer for reading matrix values.
     */
    private final float[] values = new float[9];
    private TwoFingerGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private RectF centerRegion;
    private float minScale = 1f, maxScale = 1f;
    private boolean doubleClickDisable;

    public SplitTouchImageView(Context context) {
        this(context, null);
    }

    public SplitTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes ImageView draw with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new TwoFingerGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets GestureDetector go on to report scrolls and double
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Two fingers zoom; only one finger moves the picture.
                if (e2.getPointerCount() > 1) {
                    return false;
                }
                // distanceX and distanceY are the previous position minus the current one, hence
                // the negation.
                curMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickDisable) {
                    return false;
                }
                // Example with minScale 1 and maxScale 3: the midpoint is 2, so at scale 1.2 the
                // picture zooms to 3 (factor 2.5) around the tap, and at 2.5 it returns to 1.
                float target = getScale() < (minScale + maxScale) / 2 ? maxScale : minScale;
                float factor = target / getScale();
                curMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setDoubleClickDisable(boolean disable) {
        doubleClickDisable = disable;
    }

    public void setCenterRegion(RectF region) {
        centerRegion = new RectF(region);
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // A matrix set from outside becomes the new starting point and is shown as given, without
        // the centre-region correction.
        curMatrix.set(matrix);
        super.setImageMatrix(curMatrix);
    }

    public Matrix getCurMatrix() {
        return curMatrix;
    }

    private float getScale() {
        curMatrix.getValues(values);
        // Only the X scale is read; this class always scales both axes by the same factor.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean onScaleBegin(MotionEvent mEv, MotionEvent fEv) {
        scaleStartMatrix.set(curMatrix);
        return true;
    }

    @Override
    public boolean onScale(MotionEvent mEv, MotionEvent fEv, MotionEvent sEv, PointF focus, float scale) {
        // Each step starts again from the pinch's starting matrix, so scale is applied relative to
        // that start. Example: start scale 2, maxScale 4 and scale 3 give a target of 6 clamped to
        // 4, so a factor of 2 is applied around the focus.
        curMatrix.set(scaleStartMatrix);
        float start = getScale();
        float target = Math.max(minScale, Math.min(maxScale, start * scale));
        curMatrix.postScale(target / start, target / start, focus.x, focus.y);
        applyMatrix();
        return true;
    }

    @Override
    public boolean onScaleEnd(MotionEvent mEv, MotionEvent fEv, MotionEvent sEv) {
        return true;
    }

    /**
     * Moves the picture back over the centre region where it left an edge of it uncovered.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null && centerRegion != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            curMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            // Example: a picture mapped to left 20 against a region left of 10 moves by -10. When
            // the picture is narrower than the region, both tests hold and the left edge wins; the
            // top edge wins in the same way.
            if (rect.left > centerRegion.left) {
                dx = centerRegion.left - rect.left;
            } else if (rect.right < centerRegion.right) {
                dx = centerRegion.right - rect.right;
            }
            if (rect.top > centerRegion.top) {
                dy = centerRegion.top - rect.top;
            } else if (rect.bottom < centerRegion.bottom) {
                dy = centerRegion.bottom - rect.bottom;
            }
            curMatrix.postTranslate(dx, dy);
        }
        super.setImageMatrix(curMatrix);
    }
}
