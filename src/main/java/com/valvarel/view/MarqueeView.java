/*
 * setMarqueeText sets up a single-line marquee that repeats forever (-1), caps the width, and
 * selects the view so scrolling starts at once.
 */
package com.valvarel.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line TextView whose text scrolls sideways without end when it is wider than the given width.
 */
public class MarqueeView extends TextView {

    public MarqueeView(Context context) {
        super(context);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarqueeText(String text, int width) {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        // Only text wider than this cap has anything to scroll.
        setMaxWidth(width);
        setText(text);
        // The marquee runs only while the view is selected or focused.
        setSelected(true);
    }
}
