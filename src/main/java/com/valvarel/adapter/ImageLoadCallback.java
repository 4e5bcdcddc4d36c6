/*
 * Adapts Universal Image Loader's ImageLoadingListener so subclasses implement a single method.
 * The start, failure and cancellation callbacks do nothing, and completion hands the URI, target
 * view and bitmap to onBitmapLoaded.
 */
package com.valvarel.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

// Loading listener that only forwards successfully loaded bitmaps.
public abstract class ImageLoadCallback implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        onBitmapLoaded(s, view, bitmap);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    /**
     * Receives the arguments of onLoadingComplete unchanged.
     */
    protected abstract void onBitmapLoaded(String s, View view, Bitmap bitmap);
}
