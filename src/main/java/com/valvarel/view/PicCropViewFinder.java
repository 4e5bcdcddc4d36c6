/*
 * Draws a crop overlay: a full-width band centred vertically, darkened above and below and
 * outlined by a border. When enabled, it also dims the band's interior except a horizontal strip
 * in the middle. The band height comes from setCropHeight and is recomputed from the current view
 * size on every draw. The view's context must be an Activity, because both the setup and
 * setCropHeight cast it to read the screen width.
 */
package com.valvarel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valvarel.R;
import com.valvarel.util.ViewUtils;

public class PicCropViewFinder extends View {
    private Paint maskPaint;
    private static final int maskColor = 0xD8000000;
    private static final int pageMaskColor = 0x8C000000;
    private static final int lineColor = 0xFFD6D6D6;
    /**
     * Replaced on every draw by updateCropRect, so callers of getCropRect see the band from the
     * last draw.
     */
    private RectF cropRect;
    private Paint linePaint = new Paint();

    private boolean drawMask = false;
    /**
     * Zero until setCropHeight runs, which gives a band of zero height centred in the view.
     */
    private int cropHeight = 0;

    public PicCropViewFinder(Context context) {
        super(context);
        initPaints();
    }

    public PicCropViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PicCropViewFinder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * 画笔初始化
     */
    private void initPaints() {
        maskPaint = new Paint();
        // Starts the rectangle as a square as wide as the screen, which is used only until the
        // first draw.
        int screenWidth = ViewUtils.getActivityScreenWidth((Activity)this.getContext());
        this.cropRect = new RectF(0.0f, 0.0f, screenWidth, screenWidth);
    }

    /**
     * 设置裁切区域大小
     */
    protected void updateCropRect() {
        int width = getWidth();
        int height = getHeight();

        // Centres the band: a view 1920 high with cropHeight 1080 gives top 420 and bottom 1500.
        int dtop = height / 2 - cropHeight / 2;
        int dbottom = dtop + cropHeight;

        cropRect.set(0, dtop, width, dbottom);
    }

    public RectF getCropRect() {
        return this.cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputes the band first, so every rectangle below matches the current size and
        // cropHeight.
        updateCropRect();

        maskPaint.setColor(maskColor);
        // 上
        canvas.drawRect(0, 0, cropRect.right, cropRect.top, maskPaint);
        // 下
        canvas.drawRect(0, cropRect.bottom, cropRect.right, getHeight(), maskPaint);

        // Border strips lie inside the band's edges, and the side strips start and stop one line
        // width in so they do not overdraw the corners.
        int lineWidth = getResources().getDimensionPixelSize(R.dimen.pic_crop_line_width);
        // 四边形边框
        linePaint.setColor(lineColor);
        //上边
        canvas.drawRect(0, cropRect.top, cropRect.right, cropRect.top + lineWidth, linePaint);
        //下边
        canvas.drawRect(0, cropRect.bottom - lineWidth, cropRect.right, cropRect.bottom, linePaint);
        //左边
        canvas.drawRect(0, cropRect.top + lineWidth, lineWidth, cropRect.bottom - lineWidth, linePaint);
        //右边
        canvas.drawRect(cropRect.right - lineWidth, cropRect.top + lineWidth, cropRect.right, cropRect.bottom - lineWidth, linePaint);

        if (drawMask) {
            maskPaint.setColor(pageMaskColor);
            int infoPortraitTopMargin = getResources().getDimensionPixelOffset(R.dimen.page_info_portrait_margintop);
            int nickTextHeight = getResources().getDimensionPixelOffset(R.dimen.page_info_nick_height);
            int infoHeight = infoPortraitTopMargin + nickTextHeight;
            // Dims the area from the crop width minus the info strip, split evenly above and
            // below. With width 1080 and infoHeight 200, it dims 440 pixels under the top border,
            // leaves 200 clear, and dims the rest.
            int height = (int)cropRect.width() - infoHeight;
            int halfHeight = height / 2;
            canvas.drawRect(lineWidth, cropRect.top + lineWidth, cropRect.right - lineWidth, cropRect.top + lineWidth + halfHeight,
                    maskPaint);
            canvas.drawRect(lineWidth, cropRect.top + lineWidth + infoHeight + halfHeight, cropRect.right - lineWidth, cropRect.bottom
                    - lineWidth, maskPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A positive height sets the band height directly. Zero or less makes it as tall as the screen
     * is wide, giving a square band. The next draw recomputes the rectangle either way.
     */
    public void setCropHeight(int height) {
        int screenWidth = ViewUtils.getActivityScreenWidth((Activity)this.getContext());
        if (height > 0) {
            cropHeight = height;
            cropRect = new RectF(0.0f, 0.0f, screenWidth, height);
        } else {
            cropHeight = screenWidth;
        }
    }

    public void setIsDrawMask(boolean isDrawMask) {
        this.drawMask = isDrawMask;
    }

}
