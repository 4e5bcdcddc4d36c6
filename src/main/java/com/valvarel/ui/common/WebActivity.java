/*
 * Hosts a WebFragment that loads the "url" extra, and finishes at once if that extra is empty. Two
 * methods marked as JavaScript interface methods let page scripts place a right-side action bar
 * item. One opens JumpActivity with a URL; the other calls a named script function back in the
 * page. Back presses move through the web view's history before closing the activity.
 */
package com.valvarel.ui.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

public class WebActivity extends BaseActivity {

	public static final String PARAM_URL = "url";
	private WebFragment webFragment;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void onCreate(Bundle savedInstanceState) {
		// A window feature request has to come before the content view is set, so it is made ahead
		// of super.onCreate and setContentView.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitle("");
		String url = getIntent().getStringExtra(PARAM_URL);

		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		webFragment = new WebFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		webFragment.setArguments(bundle);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frame_web, webFragment);
		ft.commit();

	}

	@Override
	public void updateUI(Object res, int tag, int status) {

	}

	@JavascriptInterface
	public void addActionbarMenu(final String title, final String url) {

		// Script interface calls arrive off the UI thread, so view changes are posted with
		// runOnUiThread. Each call replaces the previous click listener.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setRightText(title);
				getRightText().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						go(new Intent(WebActivity.this, JumpActivity.class)
								.putExtra(JumpActivity.TARGET_KEY, url));
					}
				});

			}
		});
	}

	@JavascriptInterface
	public void addActionbarMenuWithCallback(final String title, final String callback) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setRightText(title);
				getRightText().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Calls the page function whose name was passed in, with the single string
						// argument {"code":0}.
						webFragment.view.loadUrl("javascript:" + callback + "('{\"code\":0}')");
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (webFragment.view.canGoBack()) {
			webFragment.view.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
