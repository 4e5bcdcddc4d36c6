/*
 * Shows one picture, given by the "data" extra, in a single-page ViewPager, loading it through
 * ImageLoader. When the "ext" extra is true, an update control is shown. onUpdatePress then offers
 * a chooser between taking a new photo and picking one from the gallery, using request code 292.
 * On the result, the chosen file is loaded, shown in place, JPEG-compressed, Base64-encoded and
 * sent as an UPDATE_USER request. updateUI then stores the returned head picture URL and nickname
 * in the saved user. picPath holds the camera output path between the capture request and its
 * result, so it is kept in the instance state.
 */
package com.valvarel.ui.common;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.adapter.ImageLoadCallback;
import com.valvarel.model.User;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * show big image
 * 
 */

@SuppressWarnings("deprecation")
public class ShowPhotosActivity extends BaseActivity {
	private ViewPager pager;
	private String dataPath;
	private boolean showUpdate;
	/**
	 * Holds exactly one view, photoView, which PhotoPagerAdapter serves by position.
	 */
	private View[] pageViews;
	private ImageView photoView;
	private String picPath;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_photos);
		pager = (ViewPager) findViewById(R.id.show_photos_pager);

		dataPath = getIntent().getStringExtra("data");
		showUpdate = getIntent().getBooleanExtra("ext", false);

		if (!showUpdate) {
			findViewById(R.id.show_photos_update).setVisibility(View.GONE);
		}

		loadPhotoView();
		pager.setAdapter(new PhotoPagerAdapter());

		// Restores the camera target path, so a capture result still finds its file after the
		// activity is recreated while the camera is open.
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString("picPath");
			if (!TextUtils.isEmpty(path)) {
				this.picPath = path;
			}
		}
	}

	/**
	 * Looks up the DATA column of a content URI. If the resolver returns no cursor, the URI's path
	 * is treated as a plain file. A toast is shown when no path is found, when the literal string
	 * "null" comes back, or when the file does not exist, but the file-path branch still returns
	 * the absolute path.
	 */
	private String getPathFromUri(Uri uri) {
		String picPath;
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		String non_found_string = getResources().getString(
				R.string.cant_find_pictures);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Returns null when the cursor is empty or has no DATA column.
			picPath = cursor.moveToFirst() && column != -1 ? cursor
					.getString(column) : null;
			cursor.close();
			if (picPath == null || picPath.equals("null")) {
				Toast toast = Toast.makeText(this, non_found_string,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} 
		} else {
			File file = new File(uri.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this, non_found_string,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			picPath = file.getAbsolutePath();
		}
		
		return picPath;
	}

	private void loadPhotoView() {

		pageViews = new View[1];

		photoView = new ImageView(this);
		photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ImageLoader.getInstance().displayImage(dataPath, photoView, ViewUtils.defaultOptions);
		pageViews[0] = photoView;
	}

	/**
	 * Returns null and shows a toast when external storage is not mounted. Otherwise it sets
	 * picPath to a new file named from the user id plus the current time in milliseconds, and
	 * creates its parent directories so the camera can write there.
	 */
	private Intent createCaptureIntent() {
		// capture new image
		if (!CommonUtils.isExternalStorageMounted()) {
			String not_exist_sd = getResources().getString(
					R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), not_exist_sd,
					Toast.LENGTH_SHORT).show();
			return null;
		}
		String fileName = SharedPrefs.getUser(this).getId()
				+ System.currentTimeMillis() + ".jpg";
		picPath = PathUtil.getInstance().getImagePath().getPath() + "/" + fileName;
		File file = new File(picPath);
		file.getParentFile().mkdirs();
		return new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
	}

	private Intent createPickIntent() {
		Intent pickIntent;
		// Below API 19 it uses a GET_CONTENT request limited to images. From API 19 on it uses an
		// ACTION_PICK on the external images collection.
		if (Build.VERSION.SDK_INT < 19) {
			pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
		} else {
			pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		return pickIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 292:
			if (resultCode == RESULT_OK) {
				String path;
				// A camera capture written to EXTRA_OUTPUT may come back with no data URI. In that
				// case the path stored in picPath is used instead.
				if (data == null || data.getData() == null) {
					path = picPath;
				} else {
					path = getPathFromUri(data.getData());
				}
				ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(path),
						ViewUtils.defaultOptions, new ImageLoadCallback() {

							@Override
							protected void onBitmapLoaded(String uri, View view,
									Bitmap bitmap) {
								photoView.setImageBitmap(bitmap);
								String picString;
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// Encodes the loaded bitmap as JPEG at quality 80, then as a
								// Base64 string. It is sent with content type image/jpeg.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
										baos);
								byte[] b = baos.toByteArray();
								picString = Base64.encodeToString(b,
										Base64.DEFAULT);

								EasyMap map = new EasyMap();
								map.put("contenttype", "image/jpeg");
								map.put("stream", picString);
								RequestManager
										.getInstance(ShowPhotosActivity.this)
										.sendRequest(HostSet.UPDATE_USER,
												EasyMap.class,
												ShowPhotosActivity.this,
												new Object[] { map });
							}

						});
			}
			break;
		}
	}

	public void onBackPress(View view) {
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

	public void onUpdatePress(View view) {
		// The capture intent goes into the chooser's list of intents, and the pick intent is set
		// as EXTRA_INTENT. Both sources therefore appear in one chooser. The result comes back to
		// onActivityResult with code 292.
		Intent intent = CommonUtils.createChooserIntent(new Intent[] { createCaptureIntent() });
		intent.putExtra(Intent.EXTRA_INTENT, createPickIntent());
		startActivityForResult(intent, 292);
	}

	@Override
	public void updateUI(Object res, int tag, int status) {
		if (HostSet.UPDATE_USER.getCode() == tag) {
			// Only status 1 updates the stored user. It expects the response map to contain a
			// "user" map with head_pic and nickname.
			if (status == 1) {
				EasyMap map = (EasyMap) res;
				User user = SharedPrefs.getUser(this);
				user.setHeadUrl(map.getMap("user").getString("head_pic"));
				user.setNickName(map.getMap("user").getString("nickname"));
				SharedPrefs.saveUser(this, user);
			}
		}
	}

	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView(pageViews[position]);
		}

		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Adds the same preallocated view each time; no new view is inflated per page.
			container.addView(pageViews[position], 0);
			return pageViews[position];

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Page objects are the views themselves, so identity comparison is enough.
			return arg0 == arg1;
		}

	}

}
