/*
 * Shows a full-screen launch image for a three-second countdown, then opens either MainActivity or
 * GuideActivity depending on a stored flag. The image shown is the one cached from the previous
 * run: loadLaunchImage reads the stored URL from SharedPrefs and looks for a file in the launch
 * directory named by the URL's MD5 hash. It then asks the server for the current image, and
 * updateUI downloads it and records its URL and target URL for the next launch. The countdown is a
 * self-reposting Handler message carrying the remaining milliseconds; the skip button, an image
 * click and onDestroy all cancel it by removing message 0.
 */
package com.valvarel.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.valvarel.R;
import com.valvarel.model.result.ActivityConfigResult;
import com.valvarel.model.result.LaunchImageResult;
import com.valvarel.util.AppConfig;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class LaunchActivity extends Activity implements View.OnClickListener, ResponseHandler.UiCallback {

	/**
	 * Drives the countdown; created in onCreate before loadLaunchImage, which starts posting to
	 * it.
	 */
	private CountdownHandler handler;

	private ImageView imageView;
	private TextView skipButton;

	/**
	 * Picks what to display from the cache written by earlier updateUI calls, starts the
	 * countdown, then requests the current launch image; the returned value is always null.
	 */
	private TextView loadLaunchImage() {
		String launchImage = SharedPrefs.getLaunchImage(this);
		EasyMap params = new EasyMap();
		if (!TextUtils.isEmpty(launchImage)) {
			try {
				// If encoding throws, the exception is swallowed and the request below is sent
				// without pic_url.
				params.put("pic_url", URLEncoder.encode(launchImage, "UTF-8"));
			} catch (Exception e) {}
			String directory = FileUtils.getExternalStoragePath() + FileUtils.launchDirectory;
			// The cache file name is the MD5 of the image URL, matching the name updateUI saves
			// under, so a changed URL misses the cache.
			String fileName = CommonUtils.md5String(launchImage);
			File file = new File(directory, fileName);
			if (FileUtils.isFileExisting(file)) {
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(directory + fileName), imageView, ViewUtils.defaultOptions);
				final String jumpUrl = SharedPrefs.getLaunchTargetUrl(this);
				if (TextUtils.isEmpty(jumpUrl)) {
					startCountdown(3000);
				} else {
					startCountdown(3000);
					// A click cancels the pending tick and opens MainActivity with the stored
					// target URL as "extra_jump", bypassing the guide check in enterNextScreen.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handler.removeMessages(0);
							initSdks();
							Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
							intent.putExtra("extra_jump", jumpUrl);
							startActivity(intent);
							finish();
						}
					});
				}
			} else {
				// With no cached file the skip button is hidden, so only the countdown can leave
				// the screen.
				skipButton.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap("2131558411"), imageView, ViewUtils.defaultOptions);
				startCountdown(3000);
			}
		} else {
			skipButton.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap("2131558411"), imageView, ViewUtils.defaultOptions);
			startCountdown(3000);
		}
		// Sent on every launch, cached or not; its result only affects the next launch.
		RequestManager.getInstance(this).sendRequest(HostSet.INITPIC, LaunchImageResult.class, this, params);
		return null;
	}

	/**
	 * Each call shows the whole seconds left and reposts itself one second later with the same
	 * millis; the handler subtracts 1000. Example: 3000 shows 3, then 2000, 1000, then 0 shows 0
	 * and leaves, about three seconds in all.
	 */
	private void startCountdown(int millis) {
		skipButton.setText("跳过" + (millis / 1000));
		if (millis <= 0) {
			enterNextScreen();
		} else {
			Message msg = handler.obtainMessage(0, millis);
			handler.sendMessageDelayed(msg, 1 * 1000);
		}
	}

	/**
	 * Push and share SDK setup, run once the launch screen is leaving, whether it leaves by
	 * timeout, by skip or by the image click.
	 */
	private void initSdks() {
		PushAgent.getInstance(this).onAppStart();
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);
	}

	/**
	 * Reached from the countdown hitting zero or from skip; finish() removes this screen from the
	 * back stack.
	 */
	private void enterNextScreen() {
		initSdks();
		// 判断是否显示引导页
		boolean guideShown = SharedPrefs.isGuideShown(this);
		if (guideShown) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_skip:
			// Removing the pending tick stops it from calling enterNextScreen a second time.
			handler.removeMessages(0);
			enterNextScreen();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		handler = new CountdownHandler(this);
		imageView = (ImageView) findViewById(R.id.image_launch);
		skipButton = (TextView) findViewById(R.id.txt_skip);
		skipButton.setOnClickListener(this);
		// The config request runs in parallel with the launch image request; both answers arrive
		// in updateUI.
		RequestManager.getInstance(this).sendRequest(HostSet.ACTIVITY_CONFIG, ActivityConfigResult.class, this, EasyMap.call());
		loadLaunchImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending tick so a destroyed activity does not start the next screen.
		handler.removeMessages(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void updateUI(Object ojb, int viewTag, int errorCode) {
		if (viewTag == HostSet.INITPIC.getCode() && errorCode == 1) {
			final LaunchImageResult result = (LaunchImageResult) ojb;
			String imageUrl = result.launchImage.image3;
			if (!TextUtils.isEmpty(imageUrl)) {
				final String directory = FileUtils.getExternalStoragePath() + FileUtils.launchDirectory;
				final String fileName = CommonUtils.md5String(imageUrl);
				File file = new File(directory, fileName);
				// The download runs only if the file is not already cached; prefs are updated only
				// once the bitmap has loaded, so a failed download keeps the previous image.
				if (!FileUtils.isFileExisting(file)) {
					ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// 写入本地文件
							if (!FileUtils.isFileExisting(new File(directory, fileName))) {
								FileUtils.saveBitmap(directory, fileName, loadedImage);
							}
							// imageUri is the URL passed to loadImage, so it hashes to the same
							// file name just saved.
							SharedPrefs.setLaunchImage(LaunchActivity.this, imageUri);
							SharedPrefs.setLaunchTargetUrl(LaunchActivity.this, TextUtils.isEmpty(result.launchImage.targetUrl) ? "" : result.launchImage.targetUrl);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
				} else {
					SharedPrefs.setLaunchImage(this, imageUrl);
					SharedPrefs.setLaunchTargetUrl(this, TextUtils.isEmpty(result.launchImage.targetUrl) ? "" : result.launchImage.targetUrl);
				}
			} else {
				// An empty URL clears both prefs, so the next launch falls back to the default
				// drawable.
				SharedPrefs.setLaunchImage(this, "");
				SharedPrefs.setLaunchTargetUrl(this, "");
			}
		}
		if (viewTag == HostSet.ACTIVITY_CONFIG.getCode()) {
			// A failed config request resets AppConfig.config to null rather than keeping an older
			// value.
			AppConfig.config = (errorCode == 1) ? ((ActivityConfigResult) ojb).config : null;
		}
	}

	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity in memory.
	 */
	private static class CountdownHandler extends Handler {

		private WeakReference<LaunchActivity> activityRef;

		public CountdownHandler(LaunchActivity activity) {
			activityRef = new WeakReference<LaunchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LaunchActivity activity = activityRef.get();
			// If the activity has already been collected, the tick is dropped and the countdown
			// ends silently.
			if (activity == null) {
				return;
			}
			if (msg.what == 0) {
				// msg.obj is the Integer millis posted by startCountdown.
				activity.startCountdown((Integer) (msg.obj) - 1000);
			}
		}
	}
}
