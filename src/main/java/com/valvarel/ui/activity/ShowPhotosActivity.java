/*
 * Viewer for a single picture URL from the "data" extra, shown in a one-page ViewPager. When the
 * "ext" extra is true, an update button offers taking a photo or picking one from the gallery. The
 * resulting path is loaded as a file image and passed to PhotoResultListener. updateUI stores the
 * user fields returned by an UPDATE_USER reply. The camera target path is kept in picPath and
 * survives recreation through the saved-instance bundle.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class ShowPhotosActivity extends BaseActivity {

	private String picUrl;
	private ViewPager pager;
	private View[] pageViews;
	private String picPath;
	/**
	 * Read from "ext"; false hides the update button.
	 */
	private boolean showUpdate;
	ImageView photoView;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_photos);

		pager = (ViewPager) findViewById(R.id.show_photos_pager);

		picUrl = getIntent().getStringExtra("data");
		showUpdate = getIntent().getBooleanExtra("ext", false);

		if (!showUpdate) {
			findViewById(R.id.show_photos_update).setVisibility(View.GONE);
		}

		createPhotoView();

		// The adapter serves the single view built in createPhotoView, so that call must come
		// before setAdapter.
		pager.setAdapter(new PhotoPagerAdapter());

		if (savedInstanceState != null) {
			String temp = savedInstanceState.getString("picPath");
			if (!TextUtils.isEmpty(temp)) {
				picPath = temp;
			}
		}
	}

	private void createPhotoView() {
		// One element, matching getCount of 1, so the adapter only ever asks for position 0.
		pageViews = new View[1];

		photoView = new ImageView(this);
		photoView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewPager.LayoutParams.WRAP_CONTENT,
				ViewPager.LayoutParams.WRAP_CONTENT));
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(picUrl, photoView, DisplayUtil.displayOptions);
		pageViews[0] = photoView;
	}

	public void onBackPress(View v) {
		finish();
	}

	public void onUpdatePress(View v) {
		// createCaptureIntent runs first and sets picPath, which onActivityResult falls back to
		// when the camera returns no URI.
		Intent intent = PriceFormatter.createChooser(new Intent[] { createCaptureIntent() });
		intent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
		startActivityForResult(intent, 292);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 292 && resultCode == RESULT_OK) {
			// A null intent or a null data URI is treated as a camera result whose file is at
			// picPath; a picked image URI is resolved to a path.
			String path = (data == null || data.getData() == null) ? picPath
					: resolveImagePath(data.getData());
			ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(path), DisplayUtil.displayOptions, new PhotoResultListener(this));
		}
	}

	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the view itself, so an identity check is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView(pageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Index 0 inserts the page beneath any other children of the pager.
			view.addView(pageViews[position], 0);
			return pageViews[position];
		}
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		if (HostSet.UPDATE_USER.getCode() == code && status == 1) {
			EasyMap map = (EasyMap) result;
			User user = UserManager.getUser(this);
			user.setHeadUrl(map.getMap("user").getString("head_pic"));
			user.setNickName(map.getMap("user").getString("nickname"));
			// No view is refreshed here; only the stored user changes.
			UserManager.save(this, user);
		}
	}

	// Looks up the file path of a picked image, warning the user when it cannot be found
	private String resolveImagePath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		String notFoundTip = getResources().getString(
				R.string.cant_find_pictures);
		String imagePath;
		// With a cursor, the DATA column of the first row gives the path; a missing row or column
		// yields null. A null path or the text "null" shows the toast, but that value is still
		// returned.
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			imagePath = (cursor.moveToFirst() && columnIndex >= 0)
					? cursor.getString(columnIndex) : null;
			cursor.close();
			if (imagePath == null || imagePath.equals("null")) {
				Toast toast = Toast.makeText(ShowPhotosActivity.this,
						notFoundTip, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			// Without a cursor, the URI's path is used as a file path, and its absolute path is
			// returned even when the file is missing, after the toast.
			File file = new File(uri.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(ShowPhotosActivity.this,
						notFoundTip, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			imagePath = file.getAbsolutePath();
		}
        return imagePath;
	}

	private Intent createCaptureIntent() {
		// Without an SD card, a toast shows and null is returned, leaving picPath untouched.
		if (!PriceFormatter.isSdCardAvailable()) {
			String st4 = getResources().getString(
					R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), st4, Toast.LENGTH_SHORT)
					.show();
			return null;
		}

		// The name is the user id followed by the current millis, e.g. id 42 at 1000 gives
		// 421000.jpg.
		String pic = UserManager.getUser(this).getId() + System.currentTimeMillis() + ".jpg";
		picPath = PathUtil.getInstance().getImagePath().getPath() + "/" + pic;
		File preHeader = new File(picPath);
		// The parent folder is created first so the camera app can write the file there.
		preHeader.getParentFile().mkdirs();
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
				MediaStore.EXTRA_OUTPUT, Uri.fromFile(preHeader));
	}
	
	private Intent createPickIntent() {
		Intent pickIntent;
		if (Build.VERSION.SDK_INT < 19) {
			pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
		} else {
			pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		return pickIntent;
	}

}
