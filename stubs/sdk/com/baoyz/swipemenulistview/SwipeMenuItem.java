// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no package
// registry serves. It replaces the library's menu item: a titled button of a given width.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private String title;
    /** In sp; 0 keeps the TextView's default size. */
    private int titleSize;
    private int titleColor;
    private Drawable background;
    /** In pixels. */
    private int width;

    /**
     * The context is dropped because this stub has no setters that take resource ids. The
     * library's item uses it to resolve them.
     */
    public SwipeMenuItem(Context context) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    String getTitle() {
        return title;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }
}
