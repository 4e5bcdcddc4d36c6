/*
 * Debounces clicks: onClick forwards to onNoDoubleClick only when more than 300 ms have passed
 * since the last forwarded click.
 */
package com.valvarel.interfaces;

import android.view.View;

import java.util.Calendar;

/**
 * 防抖动
 */
public abstract class NoDoubleClickListener implements View.OnClickListener  {
    /**
     * 时间间隔，单位毫秒
     */
    private static final long MIN_CLICK_DELAY_TIME = 300;
    private long lastTime;

    public abstract void onNoDoubleClick(View v);

    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // lastTime starts at 0, so the first click passes; a click exactly 300 ms later is
        // dropped, and dropped clicks don't move the timer.
        if (currentTime - lastTime > MIN_CLICK_DELAY_TIME) {
            lastTime = currentTime;
            onNoDoubleClick(v);
        }
    }
}
