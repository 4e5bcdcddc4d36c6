/*
 * Replaces the user's avatar. Gallery and camera are both launched with REQUEST_SELECT_PICTURE,
 * and the result is turned into a local file path, selectedPath, which is previewed. The done
 * action uploads that file as a base64 JPEG to UPDATE_USER, unless nothing new was chosen. A
 * successful reply updates the stored user's head URL and nickname and closes the screen. picPath
 * is kept in the saved instance state so a camera result can still be found after recreation.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.valvarel.R;
import com.valvarel.adapter.ImageLoadCallback;
import com.valvarel.model.User;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UpdateHeaderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One request code covers both the gallery and the camera.
     */
    public static final int REQUEST_SELECT_PICTURE = 0x125;

    private CircleImageView headerImage;

    /**
     * Target file for the camera. It is set in createCaptureIntent and saved in
     * onSaveInstanceState.
     */
    private String picPath;
    /**
     * Local path of the chosen image. It stays null until a picture is returned with RESULT_OK.
     */
    private String selectedPath;

    /**
     * The file name is the user id followed by the current millis and .jpg, so id 42 at time 1000
     * gives "421000.jpg". mkdirs creates the folder for the camera to write into. If storage is
     * not mounted, a toast is shown and null is returned, which onClick checks.
     */
    private Intent createCaptureIntent() {
        if (CommonUtils.isExternalStorageMounted()) {
            String fileName = SharedPrefs.getUser(this).getId() + System.currentTimeMillis() + ".jpg";
            picPath = PathUtil.getInstance().getImagePath() + "/" + fileName;
            File takePictureFile = new File(picPath);
            takePictureFile.getParentFile().mkdirs();
            // With EXTRA_OUTPUT the camera writes to picPath, and the result intent may come back
            // null or without a data URI. onActivityResult then falls back to picPath.
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePictureFile));
        }

        String st1 = getResources().getString(R.string.sd_card_does_not_exist);
        Toast.makeText(getApplicationContext(), st1, Toast.LENGTH_SHORT).show();

        return null;
    }

    /**
     * When the resolver returns a cursor, the DATA column of the first row is used. If that yields
     * null or the text "null", a toast is shown and that value is returned. Without a cursor, the
     * URI path is treated as a file path, and its absolute path is returned even if the file is
     * missing.
     */
    private String getImagePathFromUri(Uri uri) {
        String imagePath = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String st8 = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0) {
                    imagePath = cursor.getString(columnIndex);
                }
            }
            cursor.close();

            if (imagePath == null || imagePath.equals("null")) {
                Toast toast = Toast.makeText(this, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            return imagePath;
        } else {
            final File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            imagePath = file.getAbsolutePath();
        }
        return imagePath;
    }

    /**
     * Shows progress, then loads the local file through the image loader with the file scheme.
     * Once it is loaded, the file is compressed to JPEG at quality 80 and Base64-encoded with
     * DEFAULT, which adds line breaks. It is posted as "stream" next to "contenttype". updateUI
     * dismisses the progress.
     */
    private void uploadHeader(String url) {
        showProgress(-1);

        ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(url), ViewUtils.defaultOptions, new ImageLoadCallback() {
            @Override
            protected void onBitmapLoaded(String url, View view, Bitmap bitmap) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                String image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                EasyMap params = new EasyMap();
                params.put("contenttype", "image/jpeg");
                params.put("stream", image);
                RequestManager.getInstance(UpdateHeaderActivity.this).post(HostSet.UPDATE_USER, EasyMap.class, UpdateHeaderActivity.this, params);
            }
        });
    }

    private Intent createPickIntent() {
        Intent pickIntent = null;
        if (Build.VERSION.SDK_INT < 19) {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
        } else {
            pickIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        return pickIntent;
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_header);

        setTitle("修改头像");

        setRightText("完成").setOnClickListener(this);

        headerImage = (CircleImageView) findViewById(R.id.update_header_picture);
        // The "data" extra is the current avatar URL. It is shown first and compared again when
        // done is tapped.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("data"), headerImage, ViewUtils.defaultOptions);

        ((TextView) findViewById(R.id.update_header_local)).setOnClickListener(this);
        ((TextView) findViewById(R.id.update_header_make)).setOnClickListener(this);

        // Restoring picPath lets a camera result that arrives after recreation still fall back to
        // the file the camera wrote.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("picPath");
            if (!TextUtils.isEmpty(path)) {
                picPath = path;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_PICTURE) {
            // A cancelled pick leaves selectedPath and the preview unchanged.
            if (resultCode == RESULT_OK) {
                selectedPath = data != null && data.getData() != null ? getImagePathFromUri(data.getData()) : picPath;
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(selectedPath), headerImage, ViewUtils.defaultOptions);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.update_header_local: {
                intent = createPickIntent();
                startActivityForResult(intent, REQUEST_SELECT_PICTURE);
                break;
            }
            case R.id.update_header_make: {
                intent = createCaptureIntent();
                if (intent != null)
                    startActivityForResult(intent, REQUEST_SELECT_PICTURE);
                break;
            }
            case R.id.actionbar_right: {
                // With no new picture, or one equal to the current URL, the screen just closes
                // without uploading.
                if (TextUtils.isEmpty(selectedPath) || selectedPath.equals(getIntent().getStringExtra("data"))) {
                    finish();
                } else {
                    uploadHeader(selectedPath);
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
    }

    @Override
    public void updateUI(Object result, int requestCode, int actionCode) {
        // Progress is dismissed on any reply. Only a successful UPDATE_USER changes the user, and
        // on failure the screen stays open.
        dismissProgress();

        if (HostSet.UPDATE_USER.getCode() == requestCode && actionCode == 1) {
            EasyMap res = (EasyMap) result;

            User user = SharedPrefs.getUser(this);
            // Head URL and nickname come from the "user" map in the reply, and the updated user is
            // saved back to preferences.
            user.setHeadUrl(res.getMap("user").getString("head_pic"));
            user.setNickName(res.getMap("user").getString("nickname"));
            SharedPrefs.saveUser(this, user);

            finish();
        }
    }

}
