/*
 * Handles the last step of sign-up. The user picks a gallery image or takes a photo; both go
 * through PicCropActivity, and the cropped image is shown in the round portrait view. On btn_next
 * the portrait is uploaded first, and the UPLOAD reply's url is then sent with the registration
 * data passed in by intent. The REGIST reply saves the user, opens MainActivity and finishes.
 * Request codes 1, 2 and 3 tie each started activity to its branch in onActivityResult.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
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
import com.valvarel.util.BitmapUtil;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.greenrobot.event.EventBus;

import java.io.File;

public class PortraitActivity extends BaseActivity {

    private CircleImageView portraitView;
    private Button choosePhotoButton;
    private Button takePhotoButton;

    private String phone;
    private String nickname;
    private String password;
    private String verifyCode;
    private String portraitPath;

    private void bindViews() {
        portraitView = (CircleImageView) findViewById(R.id.circle_portrait);
        choosePhotoButton = (Button) findViewById(R.id.btn_choose_photo);
        choosePhotoButton.setOnClickListener(this);
        takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener(this);
    }

    /**
     * Sends the registration fields taken from the intent together with the uploaded portrait url.
     * The password goes through PriceFormatter.encrypt, and the device id is added.
     */
    private void register(String imageUrl) {
        EasyMap map = new EasyMap();
        map.put("mobile", phone);
        map.put("nickname", nickname);
        map.put("head_pic", imageUrl);
        map.put("verification_code", verifyCode);
        map.put("password", PriceFormatter.encrypt(password));
        map.put("d_id", PriceFormatter.getDeviceId(this));
        map.put("en_m", "RSA");
        map.put("p", "a");
        map.put("ver", "1.2.3");
        RequestSender.getInstance(this).request(HostSet.REGIST, LoginResult.class, this, map);
    }

    private void uploadPortrait() {
        // without a chosen picture, a portrait generated from the nickname is uploaded
        if(TextUtils.isEmpty(portraitPath) || !new File(portraitPath).exists()) {
            // The generated bitmap is saved under the app's files directory as temp_head.png, and
            // that path becomes portraitPath.
            portraitPath = CacheUtil.saveBitmap(getApplicationContext().getFilesDir().getAbsolutePath(),
                    "temp_head.png", BitmapUtil.createNameBitmap(nickname));
        }
        // The image is decoded within 700 by 700 bounds, turned into bytes and Base64-encoded with
        // flag 0, the DEFAULT mode that wraps lines. It is then sent with the phone number.
        EasyMap map = new EasyMap();
        map.put("contenttype", "image/jpeg");
        map.put("type", "pic");
        byte[] result = BitmapUtil.toBytes(BitmapUtil.decodeScaled(portraitPath, 700.0F, 700.0F));
        map.put("stream", Base64.encodeToString(result, 0));
        map.put("mobile", phone);
        RequestSender.getInstance(this).request(HostSet.UPLOAD, UploadResult.class, this, map);
    }

    private String photoPath;

    /**
     * Creates a timestamp-named .jpg path in CacheUtil.IMAGE_DIR, making the directory if needed,
     * and passes it as EXTRA_OUTPUT so the camera writes the full photo there. The branch for
     * request code 2 then looks for that file rather than reading returned data.
     */
    private Intent createCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(CacheUtil.IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        photoPath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoPath must survive if the activity is recreated while the camera is open; otherwise
        // request code 2 would have no path to check.
        outState.putString("photo_path", photoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoPath = savedInstanceState.getString("photo_path");
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_portrait);
        bindViews();
        setTitle(R.string.add_portrait);
        // These four extras come from the intent that started this screen and are used only when
        // register sends them.
        password = getIntent().getStringExtra("param_password");
        phone = getIntent().getStringExtra("param_phone");
        verifyCode = getIntent().getStringExtra("param_verify");
        nickname = getIntent().getStringExtra("param_nickname");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content uri, which CacheUtil turns into a file path
                    // for the crop screen. A missing uri or path shows a tip and stops there.
                    Uri uri = data.getData();
                    if (uri != null) {
                        String picturePath = CacheUtil.getPathFromUri(this, uri);
                        if (picturePath != null) {
                            Intent intent = new Intent(this, PicCropActivity.class);
                            intent.putExtra("portrait_path", picturePath);
                            startActivityForResult(intent, 3);
                        } else {
                            showTips("获取图片失败");
                        }
                    } else {
                        showTips("获取图片失败");
                    }
                }
                break;
            case 2:
                if (new File(photoPath).exists()) {
                    Intent intent = new Intent(this, PicCropActivity.class);
                    intent.putExtra("portrait_path", photoPath);
                    startActivityForResult(intent, 3);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    // Stored so uploadPortrait uses the cropped image, and wrapped as a file uri
                    // so ImageLoader can display it.
                    portraitPath = data.getStringExtra("result pic");
                    if (!TextUtils.isEmpty(portraitPath)) {
                        String imageUrl = ImageDownloader.Scheme.FILE.wrap(portraitPath);
                        ImageLoader.getInstance().displayImage(imageUrl, portraitView);
                    } else {
                        showTips("获取图片失败");
                    }
                } else {
                    showTips("获取图片失败");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                uploadPortrait();
                break;
            case R.id.btn_choose_photo:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_take_photo:
                Intent intent1 = createCaptureIntent();
                startActivityForResult(intent1, 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateUI(Object obj, int reqCode, int errorCode) {
        if (reqCode == HostSet.UPLOAD.getCode()) {
            UploadResult result = (UploadResult) obj;
            register(result.url);
        }
        if (reqCode == HostSet.REGIST.getCode()) {
            UserManager.saveUser(this, ((LoginResult) obj).getUser());
            EventBus.a().c(new EventLoginFinish());
            go(MainActivity.class);
            finish();
        }
    }
}
