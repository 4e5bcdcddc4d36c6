/*
 * Lets a new user pick or take a profile photo, crop it, and finish sign-up with it. Gallery
 * (request 1) and camera (request 2) results both go to the crop screen (request 3), whose output
 * path is shown in the avatar view. The next step uploads the cropped image, or an image made from
 * the nickname if there is none, as Base64 JPEG. A successful upload's URL is then sent with the
 * phone, nickname, code and password from the starting intent to register. A successful
 * registration saves the user, posts a login-finished event and opens the main screen.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.LoginResult;
import com.valvarel.model.result.UploadResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.PicCropActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

import de.greenrobot.event.EventBus;

public class PortraitActivity extends BaseActivity {
    private CircleImageView avatarView;
    private Button choosePhotoButton;
    private Button takePhotoButton;
    /**
     * photoPath is the file the camera writes to; cropPath is the cropped image that gets
     * uploaded.
     */
    private String photoPath;
    private String cropPath;
    private String password;
    private String phone;
    private String verifyCode;
    private String nickname;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_portrait);
        initViews();
        setTitle(R.string.add_portrait);
        // Sign-up fields from the previous step, kept until register sends them.
        password = getIntent().getStringExtra("param_password");
        phone = getIntent().getStringExtra("param_phone");
        verifyCode = getIntent().getStringExtra("param_verify");
        nickname = getIntent().getStringExtra("param_nickname");
        // Restores the camera target path in case the activity was recreated while the camera app
        // was in front.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onActivityResult can still find the camera's file after recreation.
        outState.putString("photo_path", photoPath);
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.circle_portrait);
        choosePhotoButton = (Button) findViewById(R.id.btn_choose_photo);
        choosePhotoButton.setOnClickListener(this);
        takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(this);
    }

    private void register(String url) {
        EasyMap params = new EasyMap();
        params.put("mobile", phone);
        params.put("nickname", nickname);
        params.put("head_pic", url);
        params.put("verification_code", verifyCode);
        // The password goes through CommonUtils' RSA-and-Base64 helper before it is sent.
        params.put("password", CommonUtils.encryptRsaBase64(password));
        params.put("d_id", CommonUtils.getDeviceId(this));
        params.put("en_m", "RSA");
        params.put("p", "a");
        params.put("ver", "3.1.1");
        // The LoginResult comes back in updateUI under the REGIST code.
        RequestManager.getInstance(this).request(HostSet.REGIST, LoginResult.class, this, params);
    }

    private void uploadAvatar() {
        // Without a cropped picture, a generated image from the nickname is uploaded instead
        if (TextUtils.isEmpty(cropPath) || !new File(cropPath).exists()) {
            // The generated image is saved into the app's files directory and becomes cropPath, so
            // a later attempt finds the file and uploads it again.
            cropPath = FileUtils.saveBitmap(getApplicationContext().getFilesDir().getAbsolutePath(), "temp_head.png", BitmapUtils.createLetterIcon(nickname));
        }
        EasyMap params = new EasyMap();
        params.put("contenttype", "image/jpeg");
        params.put("type", "pic");
        // Decoded through BitmapUtils with a 700 by 700 bound, then encoded as JPEG bytes and
        // Base64 text for the stream field.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(cropPath, 700.0F, 700.0F);
        params.put("stream", Base64.encodeToString(BitmapUtils.toJpegBytes(bitmap), Base64.DEFAULT));
        params.put("mobile", phone);
        RequestManager.getInstance(this).request(HostSet.UPLOAD, UploadResult.class, this, params);
    }

    private Intent createCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(FileUtils.cameraDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Naming the file by the current time in milliseconds gives each capture its own file; the
        // path is stored before the camera starts so case 2 can read it.
        photoPath = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        Uri uri = Uri.fromFile(new File(photoPath));
        // The camera writes the full image to this file instead of returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each path that reaches the break below shows the failure tip; paths that return do not.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result with no URI, or one that cannot be turned into a file path,
                    // falls through to the failure tip.
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        String picturePath = FileUtils.getFilePath(this, selectedImage);
                        if (picturePath != null) {
                            Intent intent = new Intent(this, PicCropActivity.class);
                            intent.putExtra("portrait_path", picturePath);
                            startActivityForResult(intent, 3);
                            return;
                        }
                    }
                } else {
                    // A cancelled gallery pick returns quietly, without a tip.
                    return;
                }
                break;
            case 2:
                // The camera result code is not checked; the crop screen opens only if the file
                // was actually written, and no tip is shown either way.
                if (new File(photoPath).exists()) {
                    Intent intent = new Intent(this, PicCropActivity.class);
                    intent.putExtra("portrait_path", photoPath);
                    startActivityForResult(intent, 3);
                }
                return;
            case 3:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Reads the cropped file path from the crop screen's result under the extra
                    // name "result pic".
                    cropPath = data.getStringExtra("result pic");
                    if (!TextUtils.isEmpty(cropPath)) {
                        // The path is wrapped as a file URI so ImageLoader can load it from local
                        // storage.
                        String pathUri = ImageDownloader.Scheme.FILE.wrap(cropPath);
                        ImageLoader.getInstance().displayImage(pathUri, avatarView);
                        return;
                    }
                }
                break;
            default:
                return;
        }
        showTips("获取图片失败");
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Stays 0 for the next button, which starts no activity because intent stays null.
        int requestCode = 0;
        switch (v.getId()) {
            case R.id.btn_choose_photo:
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                requestCode = 1;
                break;
            case R.id.btn_take_photo:
                intent = createCaptureIntent();
                requestCode = 2;
                break;
            case R.id.btn_next:
                // Starts the upload-then-register chain; its results arrive in updateUI.
                uploadAvatar();
                break;
        }
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void updateUI(Object response, int code, int state) {
        if (code == HostSet.UPLOAD.getCode()) {
            if (state == 1) {
                UploadResult result = (UploadResult) response;
                // The register request is sent only after the upload succeeds, using the URL the
                // server returned.
                register(result.url);
            } else {
                showTips(String.valueOf(response));
            }
        }
        if (code == HostSet.REGIST.getCode()) {
            if (state == 1) {
                LoginResult result = (LoginResult) response;
                // The user is saved before the event is posted, so listeners can read it from
                // SharedPrefs; finish then removes this screen from the back stack.
                SharedPrefs.saveUser(this, result.getUser());
                EventBus.getDefault().post(new EventLoginFinish());
                go(MainActivity.class);
                finish();
            } else {
                showTips(String.valueOf(response));
            }
        }
    }
}
