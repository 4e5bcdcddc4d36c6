/*
 * Result screen after a shake, with a success panel holding a share button and a miss panel.
 * Sharing either posts to the WeChat Moments platform through ShareSDK or sends a webpage message
 * to a WeChat chat through the WeChat API. A popup menu choice first records a CREATE_PVC request
 * carrying the order id, then shares. ShareSDK callbacks are turned into handler messages. A
 * checkbox picks between two sets of title and URL fields in the share data.
 */
package com.valvarel.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvarel.R;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.SharePopup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class ShakeOverActivity extends BaseActivity implements
		PlatformActionListener, SharePopup.MenuClickListener {

	private View successView;
	private View missView;
	private View checkBox;
	private EasyMap shareData;
	/**
	 * Reused across shares; each call to share overwrites its title and URL before sending.
	 */
	Platform.ShareParams shareParams = new Platform.ShareParams();
	private int orderId;

	/**
	 * Receives what 0 on completion, 1 on error with the Throwable as obj, and 2 on cancel from
	 * the ShareSDK callbacks below.
	 */
	private Handler handler = new ShakeOverHandler(this);

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_shake_over);
		setTitle("摇一摇");
		getLeftImg().setVisibility(View.GONE);
		setRightText("完成").setOnClickListener(this);
		successView = findViewById(R.id.shake_success);
		missView = findViewById(R.id.shake_miss);
		// The map passed by SubmitSuccessActivity holds the strings share() reads: the description
		// and URL keys, their "contain_post" variants, and first_pic.
		shareData = new EasyMap((HashMap) getIntent()
				.getSerializableExtra(SubmitSuccessActivity.KEY_SHARE_URL));
		// Defaults to 0 when no order id was passed; the value is sent inside biz_json with each
		// menu choice.
		orderId = getIntent()
				.getIntExtra(SubmitSuccessActivity.KEY_ORDER_ID, 0);
		checkBox = findViewById(R.id.shake_over_check);
		checkBox.setSelected(false);
		checkBox.setOnClickListener(this);
		if (shareData == null) {
			showMissView();
		} else {
			showSuccessView();
		}

		// ShareSDK gets 20-second connect and read timeouts before the user can tap share.
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);

	}

	private void showSuccessView() {
		successView.setVisibility(View.VISIBLE);
		missView.setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.shake_share)).setOnClickListener(this);
	}

	private void showMissView() {
		successView.setVisibility(View.GONE);
		missView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.shake_share) {
			share();
		} else if (v.getId() == R.id.shake_over_check) {
			// Only toggles the selection; share() reads isSelected when it runs.
			v.setSelected(!v.isSelected());
		} else {
			// Any other click lands here, which among the listeners set in this class is the right
			// title text.
			go(MainActivity.class);
		}
	}

	private void shareToWeChat() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "";
		WXMediaMessage msg = new WXMediaMessage();
		// With no user nothing is sent, since the title is built from the nickname.
		if (getUser() != null) {
			msg.title = "\"" + getUser().getNickName()
					+ "\"" + "刚刚在剁手帮下了单，给你分享一个红包！";
				msg.description = "手快有，手慢无。剁手帮，您的专属购物管家！";
			msg.mediaObject = webpage;
			msg.setThumbImage(BitmapFactory.decodeResource(getResources(),
					R.mipmap.icon_share));
			IWXAPI wxApi = WXAPIFactory.createWXAPI(ShakeOverActivity.this,
					ResultCode.appId);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// WXSceneSession targets a chat, unlike share(), which posts through the WechatMoments
			// platform.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);
		}

	}

	private void share() {
		shareParams.setTitle(checkBox.isSelected() ? shareData
				.getString("url_contain_post_description") : shareData
				.getString("url_description"));
		shareParams.setUrl(checkBox.isSelected() ? shareData
				.getString("url_contain_post") : shareData.getString("url"));
		// When selected, the picture comes from the first_pic URL, loaded asynchronously with
		// ShareImageListener as the callback; no platform call is made in this branch.
		if (checkBox.isSelected()) {
			showProgress(-1);
			ImageLoader.getInstance().loadImage(shareData.getString("first_pic"), DisplayUtil.displayOptions,
					new ShareImageListener(this));
		}else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.mipmap.icon_share);
			shareParams.setImageData(bitmap);
			shareParams.setShareType(4);
			
			Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
			platform.setPlatformActionListener(this);
			platform.share(shareParams);
		}
	}

	@Override
	public void updateUI(Object result, int code, int status) {

	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> hashMap) {
		
		handler.sendEmptyMessage(0);

	}

	@Override
	public void onError(Platform plat, int action, Throwable throwable) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = throwable;
		handler.sendMessage(msg);

	}

	@Override
	public void onMenuClick(SharePopup.MenuItem item) {
		// Type 0 records code 1012 and shares through share(); any other type records 1011 and
		// sends to a chat. The share starts without waiting for the server reply.
		if (item.type == 0) {
			EasyMap map = new EasyMap();
			map.put("code", 1012);
			// Built by concatenation, e.g. orderId 57 gives {order_id:57}, with the key unquoted.
			map.put("biz_json", "{order_id:" + orderId + "}");
			RequestSender.from(this).send(HostSet.CREATE_PVC, EasyMap.class, this,
					new Object[] { map });
			share();
		} else {
			EasyMap map = new EasyMap();
			map.put("code", 1011);
			map.put("biz_json", "{order_id:" + orderId + "}");
			RequestSender.from(this).send(HostSet.CREATE_PVC, EasyMap.class, this,
					new Object[] { map });
			shareToWeChat();
		}
	}

}
