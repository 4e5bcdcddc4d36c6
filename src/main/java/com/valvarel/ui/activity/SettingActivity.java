/*
 * Settings screen that shows the stored user's avatar and nickname and routes taps on its rows to
 * other screens, a nickname dialog, cache clearing and a store page. Nickname edits go out through
 * RequestSender with this activity as the callback. updateUI then writes the returned user fields
 * into UserManager and refreshes the label. onLogout ends the chat login, removes the stored
 * users, deletes two cache files and resets static ResultCode fields before returning to login.
 * picPath survives recreation through the saved-instance bundle so an image result can still find
 * its file.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.DialogBuilder;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class SettingActivity extends BaseActivity {

	CircleImageView headPic;
	private TextView nameView;
	private String picPath;
	DialogBuilder editNickDialog;

	// Sends the nickname entered in the dialog to the server
	final void updateNickName() {
		// The text is trimmed first, so input made only of spaces counts as empty and shows a tip
		// instead of sending a request.
		String nick = editNickDialog.getEditText().getText().toString().trim();
		if (TextUtils.isEmpty(nick)) {
			showTips("昵称不能为空");
		} else {
			// The reply comes back through updateUI under the UPDATE_USER code; the stored user
			// and the label change only then.
			EasyMap map = new EasyMap();
			map.put("nickname", nick);
			RequestSender.from(this).send(HostSet.UPDATE_USER, EasyMap.class, this,
					new Object[] { map });
		}
	}

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);
		setTitle("设置");

		headPic = (CircleImageView) findViewById(R.id.setting_head_pic);
		ImageLoader.getInstance().displayImage(UserManager.getUser(this).getHeadUrl(), headPic,
				DisplayUtil.displayOptions);

		findViewById(R.id.setting_head).setOnClickListener(this);
		findViewById(R.id.setting_nick).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);
		findViewById(R.id.setting_clear).setOnClickListener(this);
		findViewById(R.id.setting_star).setOnClickListener(this);
		findViewById(R.id.setting_refer).setOnClickListener(this);

		nameView = (TextView) findViewById(R.id.txt_name);
		nameView.setText(getUser().getNickName());

		// The dialog is built once here and reused on every tap of the nickname row; its confirm
		// button runs EditNickClickListener.
		editNickDialog = new DialogBuilder(this).build();
		editNickDialog.reset();
		editNickDialog.setTitle("修改昵称");
		editNickDialog.getEditText().setText(
				UserManager.getUser(this).getNickName());
		editNickDialog.getConfirmButton().setOnClickListener(
				new EditNickClickListener(this));

		// Restores the path written by onSaveInstanceState; a missing or empty stored value leaves
		// picPath unchanged.
		if (savedInstanceState != null) {
			String temp = savedInstanceState.getString("picPath");
			if (!TextUtils.isEmpty(temp)) {
				picPath = temp;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_head:
			startActivity(new Intent(this, UpdateHeaderActivity.class)
					.putExtra("data", getUser().getHeadUrl()));
			break;
		case R.id.setting_nick:
			editNickDialog.showDialog();
			break;
		case R.id.setting_about:
			go(AboutActivity.class);
			break;
		case R.id.setting_clear: {
			ImageLoader.getInstance().c();
			ImageLoader.getInstance().b();
			showTips("清除成功");
		}
			break;
		case R.id.setting_star: {
			Uri uri = Uri.parse("market://details?id=com.valvarel.duo");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
			break;
		case R.id.setting_refer:
			go(new Intent(this, UserReferResultActivity.class).putExtra("extra_type", 3));
			break;
		}
	}

	public void onLogout(View view) {
		EMChatManager.getInstance().logout();
		// The logout request is sent only when a token exists, and its reply is requested with a
		// null result class.
		if (!TextUtils.isEmpty(ResultCode.token)) {
			RequestSender.from(this).send(
					HostSet.LOGOUT,
					null,
					this,
					new EasyMap().chainPut("umtk", ResultCode.token));
		}
		UserManager.remove(this, "assistant");
		UserManager.remove(this, "user");
		CacheUtil.deleteFile(new File(CacheUtil.getCacheRoot()
				+ "/.com.first/address.cache"));
		CacheUtil.deleteFile(new File(CacheUtil.getCacheRoot()
				+ "/.com.first/id.cache"));
		// These static fields would otherwise still hold the previous user's cached values for the
		// next login.
		ResultCode.cachedUser = null;
		ResultCode.cachedCount = 0;
		ResultCode.cachedState = 0;
		ResultCode.cachedFlag = 0;
		// finish follows the navigation so that going back does not return to this screen after
		// logout.
		go(LoginActivity.class);
		finish();
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		// Only a successful UPDATE_USER reply (status 1) is handled; the nested "user" map
		// supplies both the avatar URL and the nickname, which overwrite the stored user.
		if (HostSet.UPDATE_USER.getCode() == code && status == 1) {
			EasyMap map = (EasyMap) result;
			User user = UserManager.getUser(this);
			user.setHeadUrl(map.getMap("user").getString("head_pic"));
			user.setNickName(map.getMap("user").getString("nickname"));
			UserManager.save(this, user);
			nameView.setText(getUser().getNickName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 291 && resultCode == RESULT_OK) {
			// A null intent means no URI came back, so the path remembered in picPath is used;
			// otherwise the URI is resolved to a path through CacheUtil.
			String path = (data == null) ? picPath
					: CacheUtil.getPathFromUri(this, data.getData());
			ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(path), DisplayUtil.displayOptions, new AvatarLoadListener(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-displays the avatar on every resume, so a head URL changed while this screen was
		// hidden shows on return.
		if (getUser() != null) {
			ImageLoader.getInstance().displayImage(getUser().getHeadUrl(), headPic,
					DisplayUtil.displayOptions);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

}
