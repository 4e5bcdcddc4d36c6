/*
 * An ImageView that fetches its picture by URL through an ImageLoader, but only once the view has
 * a size. setImageUrl stores the URL and loader and calls loadImageIfNecessary, which onLayout
 * calls again on every layout pass. That method keeps at most one ImageContainer in imageContainer
 * and cancels it when the URL changes or empties, or when the view detaches. Default and error
 * resource ids, where nonzero, fill the view while a load is pending, when the URL is empty or
 * when the request fails.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

	private String url;
	int defaultImageId;
	int errorImageId;
	private ImageLoader imageLoader;
	private ImageLoader.ImageContainer imageContainer;
	
	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void showDefaultImage() {
		if (defaultImageId != 0) {
			setImageResource(defaultImageId);
		} else {
			setImageBitmap(null);
		}
	}

	/**
	 * Work is skipped until the view has a size, unless both layout dimensions are WRAP_CONTENT;
	 * e.g. a 0x0 view with fixed layout params returns early and is tried again on the next
	 * onLayout.
	 */
	void loadImageIfNecessary(final boolean isInLayoutPass) {
		
		int width = getWidth();
		int height = getHeight();
		ScaleType scaleType = getScaleType();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
		}

		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		if (TextUtils.isEmpty(url)) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			showDefaultImage();
			return;
		}

		// A request for the same URL is kept, so repeated layout passes don't fetch again; a
		// different URL cancels the old request and shows the default image first.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			if (imageContainer.getRequestUrl().equals(url)) {
				return;
			}
			imageContainer.cancelRequest();
			showDefaultImage();
		}

		// A WRAP_CONTENT side passes 0 to the loader rather than the view's current size on that
		// side.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;

		imageContainer = imageLoader.get(url,
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (errorImageId != 0) {
							setImageResource(errorImageId);
						}
					}

					@Override
					public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
						// An immediate answer inside a layout pass is applied after the pass.
						if (isImmediate && isInLayoutPass) {
							// Setting the bitmap here would change the image in the middle of
							// layout, so the call is reposted with isImmediate false and then runs
							// through the normal branch below.
							post(new Runnable() {
								@Override
								public void run() {
									onResponse(response, false);
								}
							});
							return;
						}
						if (response.getBitmap() != null) {
							setImageBitmap(response.getBitmap());
						} else if (defaultImageId != 0) {
							setImageResource(defaultImageId);
						}
					}
				}, maxWidth, maxHeight,
				scaleType);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (imageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			imageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if
			// necessary.
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImageIfNecessary(true);
	}
	
    /**
     * Sets the URL to show and the loader that fetches it; an empty URL shows the default image.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
    	this.url = url;
    	this.imageLoader = imageLoader;
    	loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
    	defaultImageId = defaultImage;
    }
    
    public void setErrorImageResId(int errorImage) {
    	errorImageId = errorImage;
    }
    
}
