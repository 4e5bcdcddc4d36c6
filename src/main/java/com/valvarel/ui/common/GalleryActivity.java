/*
 * Full-screen image viewer: it reads a list of image URLs and a starting index from the launching
 * intent and builds one page view per URL up front. It serves those prebuilt views to a ViewPager
 * through PageAdapter. A text counter follows the selected page, and tapping any page closes the
 * viewer.
 */
package com.valvarel.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GalleryActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private int pageCount;
    private ArrayList<String> urls;
    private ViewPager pager;
    private TextView tipText;
    /**
     * Indexed like urls; views outlive paging, so a page removed by destroyItem is added again
     * later without another displayImage call.
     */
    private View[] pageViews;
	private int currentPosition;

    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        urls = intent.getStringArrayListExtra("extra_url_list");
		// Without the position extra the viewer opens at page 0, the field's default.
		if (intent.hasExtra("extra_position")) {
			currentPosition = intent.getIntExtra("extra_position", 0);
		}
        // Without a URL list the activity stays open on its empty layout with no adapter set.
        if (urls == null) {
            return;
        }
        pageCount = urls.size();

        pager = (ViewPager) findViewById(R.id.gallery_pager);
        tipText = (TextView) findViewById(R.id.txt_tip);

        pageViews = new View[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageViews[i] = createPageView(urls.get(i));
        }

        pager.setAdapter(new PageAdapter());
        pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentPosition);
        // The counter is one-based: starting at index 2 with five URLs shows "3/5".
        tipText.setText(currentPosition + 1 + "/" + pageCount);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        tipText.setText(i + 1 + "/" + pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Image loading starts at once for every page, not just the visible ones, since all views are
     * built in onCreate.
     */
    private View createPageView(String url) {
        View view = getLayoutInflater().inflate(R.layout.item_gallery, null);
        ImageView imgAd = (ImageView) view.findViewById(R.id.item_gallery_img);
        ImageLoader.getInstance().displayImage(url, imgAd, ViewUtils.exactlyScaleOptions);
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        return view;
    }

    private class PageAdapter extends PagerAdapter {
        /**
         * Each prebuilt view is its own page key, so comparing identity is enough.
         */
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        public int getCount() {
            return pageCount;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews[position], 0);
            return pageViews[position];
        }
    }
}
