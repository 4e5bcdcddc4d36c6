/*
 * First-run guide of four image pages with a radio-button indicator and register, login and go
 * buttons. onCreate notifies the push agent, then jumps straight to MainActivity when the
 * guide-shown flag is already set. Otherwise it builds the page views once and serves them through
 * GuidePagerAdapter. Every button click, and a tap on the last image, sets the flag, opens its
 * target and finishes, so the guide stops appearing after the user leaves it that way.
 */
package com.valvarel.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.ui.user.RegisterActivity;
import com.valvarel.util.base.SharedPrefs;
import com.umeng.message.PushAgent;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener ,View.OnClickListener {

	private ViewPager pager;

	private RadioGroup indicatorGroup;

	/**
	 * Built once in onCreate; the adapter adds and removes these same instances instead of
	 * inflating new ones.
	 */
	private View[] pages;

	private TextView registerButton, loginButton, goButton, goSkipButton;;

	/**
	 * Sets the page count. onPageSelected checks the indicator child at each position, so the
	 * radio group needs at least this many buttons.
	 */
	private int[] guideImages = { R.mipmap.guide1, R.mipmap.guide2,
			R.mipmap.guide3, R.mipmap.guide4 };

	private int pageCount;

	private View createGuidePage(int resId) {
		View view = getLayoutInflater().inflate(R.layout.item_guide, null);

		((ImageView) view.findViewById(R.id.item_gallery_img))
				.setImageResource(resId);
		
		return view;
	}
	
	@Override
	public void onClick(View view) {
		// Set before the switch so any of the handled buttons marks the guide as seen.
		SharedPrefs.setGuideShown(this, true);
		Intent intent;
		switch (view.getId()) {
		case R.id.gallery_register:
			intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.gallery_login:
			intent = new Intent(this, LoginActivity.class).putExtra(
					"is_need_go_mainactiity", true);
			startActivity(intent);
			break;
		case R.id.gallery_go:
		case R.id.gallery_go_x:
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
		}
		// Finishing after every click keeps back navigation from returning to the guide.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		// Runs before the guide-shown check, so it happens on every launch through this activity.
		PushAgent.getInstance(this).onAppStart();
		
		if (SharedPrefs.isGuideShown(this)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		pageCount = guideImages.length;

		goButton = (TextView) findViewById(R.id.gallery_go);
		goSkipButton = (TextView) findViewById(R.id.gallery_go_x);
		goButton.setOnClickListener(this);
		goSkipButton.setOnClickListener(this);
		
		registerButton = (TextView) findViewById(R.id.gallery_register);
		registerButton.setOnClickListener(this);
		loginButton = (TextView) findViewById(R.id.gallery_login);
		loginButton.setOnClickListener(this);
		
		pager = (ViewPager) findViewById(R.id.gallery_pager);
		indicatorGroup = (RadioGroup) findViewById(R.id.gallery_group);
		((RadioButton)indicatorGroup.getChildAt(0)).setChecked(true);

		pages = new View[pageCount];
		
		for (int i = 0; i < pageCount; i++) {
			pages[i] = createGuidePage(guideImages[i]);
		}

		pager.setAdapter(new GuidePagerAdapter());
		pager.addOnPageChangeListener(this);
		
		// Tapping the last image is a further exit to MainActivity alongside the buttons.
		pages[pageCount-1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPrefs.setGuideShown(GuideActivity.this, true);
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				finish();				
			}
		});
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		((RadioButton) indicatorGroup.getChildAt(position))
				.setChecked(true);
		// The go button is hidden on the last page, where the image itself leads on. The skip
		// button is hidden after any page change and nothing here shows it again.
		if (position == pageCount - 1) {
			goButton.setVisibility(View.GONE);
		} else {
			goButton.setVisibility(View.VISIBLE);
		}
		goSkipButton.setVisibility(View.GONE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same stored view is both added and returned, which isViewFromObject matches by
			// identity.
			container.addView(pages[position], 0);
			return pages[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages[position]);
		}

	}
}
