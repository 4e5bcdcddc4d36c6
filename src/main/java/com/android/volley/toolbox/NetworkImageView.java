package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * Shows an image fetched by URL through an image loader, falling back to a default resource while
 * the URL is empty or a request is being replaced.
 */
public class NetworkImageView extends ImageView {

	private String a;
	int b;
	int c;
	private ImageLoader d;
	private ImageLoader.ImageContainer e;
	
	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the default resource when one is set, otherwise clears the image; a value of 0 means
	 * no default.
	 */
	private void a() {
		if (b != 0) {
			setImageResource(b);
		} else {
			setImageBitmap(null);
		}
	}

	void a(final boolean isInLayoutPass) {
		
		int width = getWidth();
		int height = getHeight();
		ScaleType scaleType = getScaleType();

		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
		}

		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// A view with no size yet can't size the request, unless both dimensions wrap content,
		// where the size doesn't matter.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// An empty URL cancels any pending request and shows the default instead of loading.
		if (TextUtils.isEmpty(a)) {
			if (e != null) {
				e.cancelRequest();
				e = null;
			}
			a();
			return;
		}

		// The same URL as the current request means nothing has changed, so the request is kept
		// rather than reissued.
		if (e != null && e.getRequestUrl() != null) {
			if (e.getRequestUrl().equals(a)) {
				return;
			}
			e.cancelRequest();
			a();
		}

		// A wrapped dimension passes 0 so the loader doesn't cap that side to the current,
		// possibly provisional, size.
		int maxWidth = wrapWidth ? 0 : width;
		int maxHeight = wrapHeight ? 0 : height;

		e = d.get(a,
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (c != 0) {
							setImageResource(c);
						}
					}

					@Override
					public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
						// An immediate answer inside a layout pass is applied after the pass.
						if (isImmediate && isInLayoutPass) {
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
						} else if (b != 0) {
							setImageResource(b);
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
		if (e != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			e.cancelRequest();
			// The bitmap is cleared along with the request so a reattached view reloads instead of
			// showing a stale image.
			setImageBitmap(null);
			// also clear out the container so we can reload the image if
			// necessary.
			e = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout is the first point where width and height are known, so loading starts from here.
		a(true);
	}
	
    public void setDefaultImageResId(int defaultImage) {
    	b = defaultImage;
    }
    
    public void setErrorImageResId(int errorImage) {
    	c = errorImage;
    }
    
}
