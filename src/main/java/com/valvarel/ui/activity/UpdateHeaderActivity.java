/*
 * Lets the signed-in user replace the avatar with a gallery picture or a new camera photo,
 * previews the choice, and uploads it when the action-bar button is pressed. Both sources return
 * through onActivityResult under request code 293, which sets selectedPath. The upload goes
 * through ImageLoader with HeadUploadListener, and the UPDATE_USER reply in updateUI writes the
 * new head URL and nickname into the stored user before finishing. picPath is kept in saved state
 * so a camera result can still find its file.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class UpdateHeaderActivity extends BaseActivity implements View.OnClickListener {

	private CircleImageView avatarView;
	private String          picPath;
	private String          selectedPath;

	/**
	 * Returns null after a toast when PriceFormatter reports no SD card. Otherwise it names the
	 * file from the user id and current millis under the PathUtil image directory, creates the
	 * parent directories and asks the camera to write there through EXTRA_OUTPUT; this needs a
	 * signed-in user, since getUser's result is dereferenced.
	 */
	private Intent createCameraIntent() {
		Intent intent = null;
		if (!PriceFormatter.hasSdCard()) {
			String st = getResources().getString(R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), st, 0).show();
		} else {
			String name = UserManager.getUser(UpdateHeaderActivity.this).getId() + System.currentTimeMillis() + ".jpg";
			picPath = PathUtil.getInstance().getImagePath().getPath() + "/" + name;
			File file = new File(picPath);
			file.getParentFile().mkdirs();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		return intent;
	}

	/**
	 * Resolves a picked URI to a file path, through the DATA column when the query returns a
	 * cursor and otherwise by treating the URI path as a file. A toast appears when the value is
	 * null or the text null, or when the file does not exist, but the path is still returned; a
	 * query with no rows leaves it empty.
	 */
	private String getPathFromUri(Uri data) {
		String picturePath = "";

		Cursor cursor = getContentResolver().query(data, null, null, null, null);
		String notFound = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					picturePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast.makeText(UpdateHeaderActivity.this, notFound, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			File file = new File(data.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(UpdateHeaderActivity.this, notFound, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			picturePath = file.getAbsolutePath();
		}
		return picturePath;
	}

	/**
	 * The chosen file is loaded through ImageLoader first and HeadUploadListener receives the
	 * result; the progress shown here is dismissed in updateUI.
	 */
	private void uploadHead(String selected) {
		showProgress(-1);
		ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(selected), DisplayUtil.imageOptions, new HeadUploadListener(this));
	}

	private Intent createPickIntent() {
		Intent intent;
		// Below API 19 a generic image content picker is used; from 19 on, a pick from the
		// external images store.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		return intent;
	}

	@Override
	protected void mainCode(Bundle extra) {
		setContentView(R.layout.activity_update_header);
		setTitle("修改头像");
		setRightText("完成").setOnClickListener(this);
		avatarView = (CircleImageView) findViewById(R.id.update_header_picture);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("data"), avatarView, DisplayUtil.imageOptions);
		((TextView) findViewById(R.id.update_header_local)).setOnClickListener(this);
		((TextView) findViewById(R.id.update_header_make)).setOnClickListener(this);
		// Restores the camera target path written by onSaveInstanceState, so a result arriving
		// after recreation still points at the photo.
		if (extra != null) {
			String path = extra.getString("picPath");
			if (!TextUtils.isEmpty(path)) {
				picPath = path;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery and camera share request code 293; no data URI means the camera wrote to picPath.
		if (requestCode == 293) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					selectedPath = getPathFromUri(data.getData());
				} else {
					selectedPath = picPath;
				}
				ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(selectedPath), avatarView, DisplayUtil.imageOptions);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_header_local:
			startActivityForResult(createPickIntent(), 293);
			break;
		case R.id.update_header_make:
			Intent cameraIntent = createCameraIntent();
			if (cameraIntent != null) {
				startActivityForResult(cameraIntent, 293);
			}
			break;
		case R.id.actionbar_right:
			// Nothing chosen, or the same value as the original data extra, closes the screen
			// without uploading.
			if (TextUtils.isEmpty(selectedPath) || selectedPath.equals(getIntent().getStringExtra("data"))) {
				finish();
			} else {
				uploadHead(selectedPath);
			}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

	@Override
	public void updateUI(Object result, int requestCode, int resultCode) {
		dismissProgress();
		// Only a successful UPDATE_USER reply updates the stored user and closes the screen; on
		// failure it stays open with the progress dismissed.
		if (HostSet.UPDATE_USER.getCode() == requestCode && resultCode == 1) {
			EasyMap map = (EasyMap) result;
			User user = UserManager.getUser(UpdateHeaderActivity.this);
			user.setHeadUrl(map.getMap("user").getString("head_pic"));
			user.setNickName(map.getMap("user").getString("nickname"));
			UserManager.saveUser(UpdateHeaderActivity.this, user);
			finish();
		}
	}
}
