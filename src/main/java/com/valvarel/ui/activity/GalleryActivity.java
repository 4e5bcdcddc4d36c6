/*
 * Shows a swipeable series of images whose URLs arrive in the extra_url_list intent extra,
 * starting at the extra_position page, with a "current/total" counter. onCreate builds one
 * inflated page view per URL up front and loads each image through ImageLoader. The pager adapter
 * only adds and removes these prebuilt views by position. onPageSelected keeps the counter in step
 * as the user swipes.
 */
package com.valvarel.ui.activity;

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
import com.valvarel.util.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GalleryActivity extends Activity   implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private ViewPager pager;
	private int startPosition;
	private int pageCount;
	/**
	 * Holds one view per URL, created once in onCreate and indexed by pager position; the adapter
	 * never inflates views itself.
	 */
	private View[] pageViews;
	private ArrayList<String> urls;
	private TextView tipText;

	@Override
	public void onClick(View v) {
		
	}

	private class GalleryPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews[position]);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returning the view itself as the page key lets isViewFromObject match by identity.
			container.addView(pageViews[position], 0);
			return pageViews[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			return view == object;
		}
		
	}
	
	private View createPageView(String url) {
		View view = getLayoutInflater().inflate(R.layout.item_gallery, null);
		ImageView imgView = (ImageView) view.findViewById(R.id.item_gallery_img);
		ImageLoader.getInstance().displayImage(url, imgView, DisplayUtil.displayOptions);
		view.setOnClickListener(new PageClickListener(this));
		return view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		Intent i = getIntent();
		
		this.urls = i.getStringArrayListExtra("extra_url_list");
		// Without this extra, startPosition keeps its default of 0, so the first image is shown.
		if (i.hasExtra("extra_position"))
			this.startPosition = i.getIntExtra("extra_position", 0);
		
		// When no URL list is passed, the pager gets no adapter and the counter is never set.
		if (this.urls != null) {
			this.pageCount = this.urls.size();
			this.pager = (ViewPager) findViewById(R.id.gallery_pager);
			this.tipText = (TextView) findViewById(R.id.txt_tip);
			this.pageViews = new View[this.pageCount];
			for (int index = 0; index < this.pageCount; index++) {
				this.pageViews[index] = createPageView(this.urls.get(index));
			}
			this.pager.setAdapter(new GalleryPagerAdapter());
			this.pager.setOnPageChangeListener(this);
			this.pager.setCurrentItem(this.startPosition);
			// The counter is 1-based: a start position of 2 with 5 URLs shows "3/5".
			this.tipText.setText((this.startPosition + 1) + "/" + this.pageCount);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Uses the same 1-based form, so selecting position 0 shows "1/" followed by the page
		// count.
		this.tipText.setText((position + 1) + "/" + this.pageCount);
	}

}
