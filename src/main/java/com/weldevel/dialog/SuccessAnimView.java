/*
 * Draws an animated success mark: an arc sweep, then a check built from two rounded bars drawn as
 * an L and rotated 45 degrees. animateCircle drives the arc through a ValueAnimator and starts
 * animateCheck, whose Animation grows and shrinks the two bars. Both callbacks only update shared
 * fields and call invalidate; onDraw reads those fields and recomputes maxShortArm from the view
 * width. The check animation reads maxShortArm, so before the first draw it stays 0 and the short
 * bar grows from nothing. All sizes come from dp(), which caches the screen density.
 */
package com.weldevel.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SuccessAnimView extends View {
    private float viewWidth;
    private Paint strokePaint;
    private float viewHeight;
    private float sweepAngle;
    private Paint fillPaint;
    private float maxShortArm;
    private float currentShortArm;
    private float currentLongArm;
    /**
     * When true, the short bar is anchored at its left end and grows rightwards. Otherwise it is
     * anchored at its right end, next to the long bar.
     */
    private boolean leftArmGrowing;

    // lazily resolved screen density
    private float density = -1;

    /**
     * The arc start angle in degrees. animateCircle moves it during the second half of the sweep
     * and does not reset it.
     */
    private float startAngle = 23;
    /**
     * Field initialisers run in text order, after density is set to -1, so dp() loads the real
     * density here. If density were declared below these fields it would still be 0, and every
     * size would come out as 0.5.
     */
    private final float cornerRadius = dp(1.2f);
    private final float barThickness = dp(3);
    private final float shortArm = dp(15);
    private final float centerY = dp(25);
    private final float minArm = dp(3.3f);
    /**
     * For example, at density 2, centerY is 50.5, dp(6.7) is 13.9 and longArm is 64.4.
     */
    private final float longArm = centerY + dp(6.7f);

    public SuccessAnimView(Context context) {
        this(context, null);
    }

    public SuccessAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuccessAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {
        viewWidth = dp(50);
        viewHeight = dp(50);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(2.5f));
        strokePaint.setColor(getResources().getColor(R.color.success_stroke_color));

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.success_stroke_color));

        // These resting lengths draw the finished check without any animation: the short bar at
        // full shortArm and the long bar at centerY.
        currentShortArm = shortArm;
        currentLongArm = centerY;
        leftArmGrowing = false;
    }

    private void animateCheck() {
        // Both bars start at zero, so the check stays hidden until interpolated time passes 0.54.
        currentShortArm = 0;
        currentLongArm = 0;
        invalidate();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                // increase the left arm first
                if (interpolatedTime > 0.54 &&
                        interpolatedTime <= 0.70) {
                    leftArmGrowing = true;
                    // The short bar grows linearly over 0.54 to 0.70. For example, at 0.62 it is
                    // half of maxShortArm.
                    currentShortArm = maxShortArm * ((interpolatedTime - 0.54f) / 0.16f);

                    // From 0.65 the long bar grows over a 0.19-wide window that continues in the
                    // next branch, reaching longArm at 0.84.
                    if (interpolatedTime > 0.65) {
                        // then increase the right arm
                        currentLongArm = longArm * ((interpolatedTime - 0.65f) / 0.19f);
                    }
                } else if (interpolatedTime > 0.70 &&
                        interpolatedTime <= 0.84) {
                    // shrink left arm
                    leftArmGrowing = false;
                    // The bar shrinks from maxShortArm toward 0 over 0.70 to 0.84; for example, at
                    // 0.77 it is half. The next line clamps it at minArm.
                    currentShortArm = maxShortArm * (1.0f - ((interpolatedTime - 0.7f) / 0.14f));
                    currentShortArm = currentShortArm < minArm ? minArm : currentShortArm;

                    // continue growing the right arm
                    currentLongArm = longArm * ((interpolatedTime - 0.65f) / 0.19f);
                } else if (interpolatedTime > 0.84 &&
                        interpolatedTime <= 1.0) {
                    // shrink right arm
                    leftArmGrowing = false;
                    // Settles on the resting shape: the short bar grows from minArm back to
                    // shortArm while the long bar shrinks from longArm to centerY.
                    currentShortArm = minArm + (shortArm - minArm) *
                            ((interpolatedTime - 0.84f) / 0.16f);
                    currentLongArm = centerY + (longArm - centerY) * (1.0f - (interpolatedTime - 0.84f) / 0.16f);
                } else {
                    // Before 0.54 no field changes and no redraw is requested.
                    return;
                }

                invalidate();
            }
        };

        // The thresholds above are fractions of the interpolated time of this 750 ms run, which
        // starts after a 105 ms offset.
        animation.setDuration(750);
        animation.setStartOffset(105);
        startAnimation(animation);
    }

    public float dp(float value) {
        if (density == -1) {
            density = getResources().getDisplayMetrics().density;
        }
        // Adds 0.5 but returns a float. For example, at density 2, dp(3) is 6.5.
        return ((value * density) + 0.5f);
    }

    public void animateCircle() {
        // Animates from 0 to 360 over 300 ms after a 215 ms delay, accelerating.
        ValueAnimator va = ValueAnimator.ofFloat(0.0f, 360.0f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                // Up to 180, the sweep grows negatively from the fixed start angle. Past 180, the
                // start angle moves back as the sweep shrinks: at 270 the start is -67 and the
                // sweep -90, and at 360 the sweep is 0 with the start at -157.
                if (angle <= 180.0f) {
                    sweepAngle = -angle;
                } else {
                    startAngle = 180 + 23 - angle;
                    sweepAngle = angle - 360;
                }
                invalidate();
            }
        });
        va.setDuration(300);
        va.setStartDelay(215);
        va.setInterpolator(new AccelerateInterpolator());
        va.start();

        // The check animation starts at once and runs alongside the arc on its own timing.
        animateCheck();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        RectF strokeRect = new RectF();
        Rect rect = canvas.getClipBounds();

        // Fits the largest centred square inside the clip so the arc stays circular. For example,
        // a 100x60 clip gives diff 20 and a 60x60 square.
        if (rect.width() > rect.height()) {
            int diff = (rect.width() / 2) - (rect.height() / 2);
            strokeRect.left = rect.left + diff;
            strokeRect.right = rect.right - diff;
            strokeRect.top = rect.top;
            strokeRect.bottom = rect.bottom;
        } else if (rect.width() < rect.height()) {
            int diff = (rect.height() / 2) - (rect.width() / 2);
            strokeRect.top = rect.top + diff;
            strokeRect.bottom = rect.bottom - diff;
            strokeRect.left = rect.left;
            strokeRect.right = rect.right;
        } else {
            strokeRect.left = rect.left;
            strokeRect.right = rect.right;
            strokeRect.top = rect.top;
            strokeRect.bottom = rect.bottom;
        }
        // Insets the square by 1 dp on each side, since the stroke is centred on the arc's path.
        strokeRect.left += dp(1);
        strokeRect.top += dp(1);
        strokeRect.right -= dp(1);
        strokeRect.bottom -= dp(1);
        canvas.drawArc(strokeRect, startAngle, sweepAngle, false, strokePaint);

        int width = getWidth();
        int height = getHeight();

        // The bars are laid out as an upright L and rotated about the view centre; restore undoes
        // the rotation.
        canvas.rotate(45, width / 2, height / 2);

        int scaledHeight = (int) (height / 1.4);
        float scaledWidth = (int) (width / 1.2);

        // This is the short bar's right edge in the resting layout, so a bar grown from x = 0 ends
        // exactly at that edge.
        maxShortArm = (shortArm + scaledWidth) / 2 + barThickness - 1;
        RectF shortArmRect = new RectF();

        if (leftArmGrowing) {
            shortArmRect.left = 0;
            shortArmRect.right = shortArmRect.left + currentShortArm;
        } else {
            // The same right edge as maxShortArm, so shrinking moves only the left end.
            shortArmRect.right = (shortArm + scaledWidth) / 2 + barThickness - 1;
            shortArmRect.left = shortArmRect.right - currentShortArm;
        }

        // The short bar's top is the shared baseline. The long bar's bottom sits barThickness - 1
        // below it, which is 1 px above the short bar's bottom.
        shortArmRect.top = (scaledHeight + centerY) / 2;
        shortArmRect.bottom = shortArmRect.top + barThickness;
        canvas.drawRoundRect(shortArmRect, cornerRadius, cornerRadius, fillPaint);

        RectF longArmRect = new RectF();
        longArmRect.bottom = (scaledHeight + centerY) / 2 + barThickness - 1;
        // The long bar's right edge is 1 px beyond the short bar's right edge, so the two overlap
        // at the corner.
        longArmRect.left = (scaledWidth + shortArm) / 2;
        longArmRect.right = longArmRect.left + barThickness;
        // Grows upward from a fixed bottom, so currentLongArm is its height.
        longArmRect.top = longArmRect.bottom - currentLongArm;
        canvas.drawRoundRect(longArmRect, cornerRadius, cornerRadius, fillPaint);
        canvas.restore();

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // EXACTLY takes the parent's size. Any other mode uses the 50 dp default plus padding,
        // without checking an AT_MOST limit.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = (int) (getPaddingLeft() + viewWidth + getPaddingRight());
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = (int) (getPaddingTop() + viewHeight + getPaddingBottom());
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
