/*
 * Settings screen for the signed-in user: shows avatar and nickname, edits the nickname through a
 * dialog, uploads a new avatar picture, clears image caches, opens related screens and signs out.
 * Nickname and avatar changes both go through UPDATE_USER, and updateUI copies the returned head
 * picture and nickname into the stored user and refreshes the name label. photoPath is saved in
 * onSaveInstanceState and restored in mainCode so that onActivityResult can fall back to it when
 * the picture result carries no intent. onLogout clears chat and session state, stored user keys
 * and local caches before opening the login screen.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.valvarel.R;
import com.valvarel.adapter.ImageLoadCallback;
import com.valvarel.model.User;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SettingActivity extends BaseActivity {

    private CircleImageView headImage;
    private String photoPath;
    private TextView nameText;

    private TextAlertDialog nicknameDialog;

    /**
     * 修改昵称
     */
    private void saveNickname() {
        // Trimmed first, so a name made only of spaces counts as empty.
        String name = nicknameDialog.getEditText().getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showTips("昵称不能为空");
        } else {
            EasyMap params = new EasyMap();
            params.put("nickname", name);
            // Only the nickname is sent; the label changes in updateUI from the server response,
            // not from this text.
            RequestManager.getInstance(this).request(HostSet.UPDATE_USER, EasyMap.class, this, params);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        setTitle("设置");
        headImage = (CircleImageView) findViewById(R.id.setting_head_pic);

        // Shown from the stored user here; onResume shows it again from the current user, so a
        // picture changed on UpdateHeaderActivity appears on return.
        ImageLoader.getInstance().displayImage(SharedPrefs.getUser(this).getHeadUrl(),
                headImage, ViewUtils.defaultOptions);

        findViewById(R.id.setting_head).setOnClickListener(this);
        findViewById(R.id.setting_nick).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);
        findViewById(R.id.setting_clear).setOnClickListener(this);
        findViewById(R.id.setting_star).setOnClickListener(this);
        findViewById(R.id.setting_refer).setOnClickListener(this);
        findViewById(R.id.mine_address).setOnClickListener(this);
        findViewById(R.id.mine_id).setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.txt_name);
        nameText.setText(getCurrentUser().getNickName());

        // The dialog is built once and reused, so its edit field keeps whatever was last typed
        // between openings; it is prefilled only here with the stored nickname.
        nicknameDialog = new TextAlertDialog(this)
                .build();
        nicknameDialog.showEdit();

        nicknameDialog.setSureText("修改昵称");
        nicknameDialog.getEditText().setText(SharedPrefs.getUser(this).getNickName());
        nicknameDialog.getSureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNickname();
                // The dialog closes after every tap, including when saveNickname only showed the
                // empty-name tip.
                nicknameDialog.dismiss();
            }
        });
        // Restores photoPath after the activity is recreated, so a picture result arriving
        // afterwards still has a path to fall back to.
        if (savedInstanceState != null) {
            String picPath = savedInstanceState.getString("picPath");
            if (!TextUtils.isEmpty(picPath)) {
                photoPath = picPath;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 291 &&
                resultCode == RESULT_OK) {
            // data 为空时使用保存的图片路径
            String picPath = null;
            if (data != null) {
                picPath = FileUtils.getPictureFilePath(this, data.getData());
            } else {
                picPath = photoPath;
            }

            // The path is wrapped as a file URI so ImageLoader reads it from local storage; the
            // upload starts only once the bitmap has loaded.
            ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(picPath),
                    ViewUtils.defaultOptions, new ImageLoadCallback() {
                        @Override
                        protected void onBitmapLoaded(String uri, View view, Bitmap bitmap) {
                            headImage.setImageBitmap(bitmap);
                            // 上传头像
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // The loaded bitmap is re-encoded as JPEG at quality 80, then Base64
                            // with DEFAULT flags, which inserts line breaks into the string.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            String encodeString = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

                            EasyMap params = new EasyMap();
                            // The picture travels inline with its content type through the same
                            // UPDATE_USER request as the nickname, so updateUI handles both.
                            params.put("contenttype", "image/jpeg");
                            params.put("stream", encodeString);

                            RequestManager.getInstance(SettingActivity.this).request(HostSet.UPDATE_USER, EasyMap.class,
                                    SettingActivity.this, params);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that only open another screen set target and share the go call at the end; the
        // others start their own intent and leave target null.
        Class<?> target = null;
        switch (v.getId()) {
            case R.id.setting_head:
                startActivity(new Intent(this, UpdateHeaderActivity.class)
                        .putExtra("data", getCurrentUser().getHeadUrl()));
                break;
            case R.id.setting_nick:
                nicknameDialog.show();
                break;
            case R.id.setting_clear:
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                showTips("清除成功");
                break;
            case R.id.setting_about:
                target = AboutActivity.class;
                break;
            case R.id.setting_star:
                // 跳转市场
                Uri uri = Uri.parse("market://details?id=com.valvarel.duo");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.setting_refer:
                go(new Intent(this, UserReferResultActivity.class)
                        .putExtra("extra_type", 3));
                break;
            case R.id.mine_address:
                target = ManageAddressActivity.class;
                break;
            case R.id.mine_id:
                target = ManageIdActivity.class;
                break;
        }

        if (target != null) {
            go(target);
        }
    }

    /**
     * 退出登录
     */
    public void onLogout(View v) {
        EMChatManager.getInstance().logout();
        // The server logout is sent only when a session id exists; its response is not read, since
        // the result class is null and updateUI handles only UPDATE_USER.
        if (!TextUtils.isEmpty(AppConfig.sessionId))
            RequestManager.getInstance(this).request(HostSet.LOGOUT, null, this,
                    new EasyMap().chainPut("umtk", AppConfig.sessionId));

        // The current user is saved as the previous user before the stored user key is removed
        // below.
        SharedPrefs.savePreUser(SettingActivity.this, getCurrentUser());

        SharedPrefs.removeKey(this, "assistant");
        SharedPrefs.removeKey(this, "user");

        // 删除地址idCard,address缓存
        File file = new File(getFilesDir() + "/.com.first/address.cache");
        // Local address and ID caches in the app's own storage are deleted so the next account does
        // not see them.
        FileUtils.deleteFileOrThrow(file);
        File file2 = new File(getFilesDir() + "/.com.first/id.cache");
        FileUtils.deleteFileOrThrow(file2);

        // Message state and the three counters are reset to 0 before the event tells the main
        // screen to refresh its UI.
        AppConfig.currentMessage = null;
        AppConfig.unreadCount = AppConfig.pendingCount = AppConfig.retryCount = 0;

        EventBus.getDefault().post(new EventUpdateMainActivityUI());
        SharedPrefs.setCouponMessage(this, "");
        // Login opens and this screen finishes, so back does not return to settings of the
        // signed-out account.
        go(LoginActivity.class);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redisplayed on each resume so an avatar changed on another screen shows on return;
        // skipped when no user is signed in.
        if (getCurrentUser() != null)
            ImageLoader.getInstance().displayImage(getCurrentUser().getHeadUrl(),
                    headImage, ViewUtils.defaultOptions);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same picPath key that mainCode reads back.
        outState.putString("picPath", photoPath);
    }

    @Override
    public void updateUI(Object data, int flag, int isSuccess) {
        if (HostSet.UPDATE_USER.getCode() == flag) {
            if (isSuccess == 1) {
                // The response's user map supplies both head_pic and nickname, and both are
                // copied, so a nickname-only update also rewrites the stored head URL from the
                // response.
                EasyMap map = (EasyMap) data;
                // 更新头像和昵称
                User user = SharedPrefs.getUser(this);
                user.setHeadUrl(map.getMap("user").getString("head_pic"));
                user.setNickName(map.getMap("user").getString("nickname"));

                SharedPrefs.saveUser(this, user);
                // The label is read back from getCurrentUser after saving, not from the map.
                nameText.setText(getCurrentUser().getNickName());
            }
        }
    }
}
