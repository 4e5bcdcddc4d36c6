/*
 * Shows the result after an order's shake: the success view when the intent carries share data,
 * otherwise the miss view. The success view's share area posts the share title and URL to WeChat
 * Moments through ShareSDK, whose callbacks reach resultHandler as message codes and become tips.
 * The menu callback first logs a CREATE_PVC request with the order id, then shares either through
 * ShareSDK or straight to a WeChat chat with the SDK. The close button shows a one-off new-user
 * gift dialog when a message was passed in, and otherwise returns to MainActivity.
 */
package com.valvarel.ui.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.mine.DiscountActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.MenuPopup;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class ShakeOverActivity extends BaseActivity implements PlatformActionListener, MenuPopup.MenuClickListener {
    private View successView;
    private View missView;

    /**
     * Non-null only when the intent carried share data; shareWithShareSdk reads share_title and
     * share_url from it.
     */
    private EasyMap shakeData;
    /**
     * Read from the intent with 0 when absent, and sent as order_id in the CREATE_PVC request.
     */
    private int orderId;
    /**
     * Gift text from the intent; emptied once the gift dialog is shown, so the close button shows
     * the dialog only once.
     */
    private String newUserMsg;
    /**
     * Built on the first close tap and reused for later shows and hides.
     */
    private Dialog giftDialog;

    /**
     * Reused across shares; each share overwrites its title, URL, image and type.
     */
    private Platform.ShareParams shareParams = new Platform.ShareParams();

    /**
     * Created with the activity, so tips from the share callbacks are shown on that thread. Codes:
     * 0 success, 1 error with the Throwable in obj, 2 cancelled.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            String content = "";
            switch (msg.what) {
                case 0:
                    content = "分享成功";
                    break;
                case 1:
                    // Matched by the exception's simple class name, so either name gives the
                    // client-unavailable tip.
                    if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())
                            || "WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
                        content = getString(R.string.wechat_client_inavailable);
                    } else {
                        content = "分享失败";
                    }
                    break;
                case 2:
                    content = "取消分享";
                    break;
            }
            showTips(content);
        }
    };

    private void showShakeSuccess() {
        successView.setVisibility(View.VISIBLE);
        missView.setVisibility(View.GONE);
        // The share area gets its listener only here, so a tap on it reaches shareWithShareSdk
        // only when shakeData is set.
        findViewById(R.id.rl_shake_share).setOnClickListener(this);
    }

    private void showShakeMiss() {
        successView.setVisibility(View.GONE);
        missView.setVisibility(View.VISIBLE);
    }

    private void shareToWeChatSession() {
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = "";
        WXMediaMessage mediaMessage = new WXMediaMessage();
        // Without a current user there is no nickname for the title, so nothing is sent.
        if(getCurrentUser()==null){
            return;
        }
        mediaMessage.title = "\"" + getCurrentUser().getNickName() + "\"" + "刚刚在" + getString(R.string.app_name) + "下了单，给你分享一个红包！";
        mediaMessage.description = "手快有，手慢无。" + getString(R.string.app_name) + "，您的专属购物管家！";
        mediaMessage.mediaObject = webPageObject;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.red_share);
        mediaMessage.setThumbImage(bitmap);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        // Scene 0 is the chat session in the WeChat SDK.
        req.scene = 0;
        api.sendReq(req);
    }

    private void shareWithShareSdk() {
        shareParams.setTitle(shakeData.getString("share_title"));
        shareParams.setUrl(shakeData.getString("share_url"));
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.red_share);
        shareParams.setImageData(bitmap);
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        Platform wxPlatform = ShareSDK.getPlatform(WechatMoments.NAME);
        // This activity receives the outcome as the PlatformActionListener.
        wxPlatform.setPlatformActionListener(this);
        wxPlatform.share(shareParams);
    }

    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shake_over);
        setTitle("摇一摇");
        setLeftText("关闭").setOnClickListener(this);

        successView = findViewById(R.id.shake_success);
        missView = findViewById(R.id.shake_miss);

        // shakeData stays null when no shake data is passed, so the null check below picks the miss view.
        HashMap shareExtra = (HashMap) getIntent().getSerializableExtra(SubmitSuccessActivity.EXTRA_SHARE_URL);
        shakeData = shareExtra == null ? null : new EasyMap(shareExtra);
        orderId = getIntent().getIntExtra(SubmitSuccessActivity.EXTRA_ORDER_ID, 0);

        if (shakeData == null) {
            showShakeMiss();
        } else {
            showShakeSuccess();
        }

        newUserMsg = getIntent().getStringExtra("extra_new_msg");
        // Initialised here, before any share control can be tapped.
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
    }

    public void updateUI(Object data, int requestCode, int resultCode) {

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                // The first tap with a gift message shows the dialog and empties the message, so
                // the next tap goes to MainActivity.
                if (!TextUtils.isEmpty(newUserMsg)) {
                    if (giftDialog == null) {
                        View dialogView = getLayoutInflater().inflate(R.layout.view_new_user_gift, null, false);
                        dialogView.findViewById(R.id.view_close).setOnClickListener(this);
                        TextView giftContentText = (TextView) dialogView.findViewById(R.id.txt_gift_content);
                        giftContentText.setText(newUserMsg);
                        dialogView.findViewById(R.id.txt_action).setOnClickListener(this);
                        giftDialog = new AlertDialog.Builder(this).setView(dialogView).create();
                    }
                    giftDialog.show();
                    newUserMsg = "";
                } else {
                    go(MainActivity.class);
                }
                break;
            case R.id.rl_shake_share:
                shareWithShareSdk();
                break;
            case R.id.view_close:
                if (giftDialog != null) {
                    giftDialog.hide();
                }
                break;
            // Hides the dialog, then opens the discount screen and closes this one.
            case R.id.txt_action:
                if (giftDialog != null) {
                    giftDialog.hide();
                }
                go(DiscountActivity.class);
                finish();
                break;
        }
    }

    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // The callbacks only post message codes; resultHandler turns them into tips.
        resultHandler.sendEmptyMessage(0);
    }

    public void onError(Platform platform, int i, Throwable throwable) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = throwable;
        resultHandler.sendMessage(msg);
    }

    public void onCancel(Platform platform, int i) {
        resultHandler.sendEmptyMessage(2);
    }

    public void onMenuClick(MenuPopup.MenuItem item) {
        // Id 0 logs code 1012 and shares to Moments through ShareSDK; any other id logs code 1011
        // and shares to a chat through the WeChat SDK. Each biz_json carries the order id, e.g.
        // {order_id:7}.
        if (item.id == 0) {
            EasyMap postParams = new EasyMap();
            postParams.put("code", 1012);
            String shakeJson = "{order_id:" + orderId + "}";
            postParams.put("biz_json", shakeJson);
            // The response reaches updateUI, which does nothing in this activity.
            RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, postParams);
            shareWithShareSdk();
        } else {
            EasyMap postParams = new EasyMap();
            postParams.put("code", 1011);
            String shakeJson = "{order_id:" + orderId + "}";
            postParams.put("biz_json", shakeJson);
            RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, postParams);
            shareToWeChatSession();
        }
    }
}
