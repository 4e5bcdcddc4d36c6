/*
 * Shows a share popup and sends the current ShareInfo to WeChat friends, WeChat Moments, Sina
 * Weibo or QZone through ShareSDK. showShareMenu must run first, because it stores the ShareInfo
 * that every onShare* callback from SharePopup reads. Results come back through the
 * PlatformActionListener methods, which only post a message; the handler turns it into a toast,
 * with what 0 meaning success and 1 failure, the throwable carried in obj.
 */
package com.valvarel.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvarel.R;
import com.valvarel.kotlin.activities.SinaShareActivity;
import com.valvarel.model.ShareInfo;
import com.valvarel.view.SharePopup;

import java.util.HashMap;

/**
 * 分享管理类
 */
public class ShareManager implements SharePopup.ShareListener, PlatformActionListener {
    private FragmentActivity    activity;
    private SharePopup          sharePopup;
    private ShareInfo shareInfo;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * ShareManager; toasts and dismissal run there whichever thread the listener is called on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "";
            switch (msg.what) {
                case 0:
                    text = "分享成功";
                    // Only success closes the popup; after an error it stays open.
                    sharePopup.dismiss();
                    break;
                case 1:
                    // Errors are told apart by the throwable's simple class name: a missing WeChat
                    // client or unsupported timeline, and a missing QQ client, get their own
                    // messages, and anything else gets a generic one.
                    if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())
                            || "WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
                        text = ShareManager.this.activity.getString(R.string.wechat_client_inavailable);
                    } else if ("QQClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
                        text = "需要安装QQ才能分享";
                    } else {
                        text = "分享失败";
                    }
                    break;
                case 2:
                    text = "取消分享";
                    break;
                default:
                    break;
            }
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    };

    public ShareManager(FragmentActivity activity) {
        ShareSDK.initSDK(activity);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        this.activity = activity;
        // The popup receives this object as its ShareListener, so taps on its platform buttons
        // arrive as the onShare* methods below.
        sharePopup = new SharePopup(activity, this);
    }

    public void showShareMenu(ShareInfo info, View paramView) {
        // Replaces any earlier ShareInfo; the onShare* methods read this field and would fail on
        // null if called before the first showShareMenu.
        shareInfo = info;
        sharePopup.show(paramView);
    }

    @Override
    public void onCancel(Platform paramPlatform, int paramInt) {
    }

    @Override
    public void onComplete(Platform paramPlatform, int paramInt, HashMap<String, Object> paramHashMap) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onError(Platform paramPlatform, int paramInt, Throwable paramThrowable) {
        // The throwable travels in obj so handleMessage can pick a message by its class name.
        Message localMessage = new Message();
        localMessage.what = 1;
        localMessage.obj = paramThrowable;
        handler.sendMessage(localMessage);
    }

    @Override
    public void onShareFriend() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(shareInfo.getDescription());
        params.setText(shareInfo.getTitle());
        // Each platform gets its own link from getPlatformUrl: 1 for WeChat friends, 2 for
        // Moments, 4 for QZone, while Weibo uses getShareUrl.
        params.setUrl(shareInfo.getPlatformUrl(1));
        params.setImageUrl(shareInfo.getPicUrl());
        params.setShareType(4);
        Platform localPlatform = ShareSDK.getPlatform(Wechat.NAME);
        localPlatform.setPlatformActionListener(this);
        localPlatform.share(params);
    }

    @Override
    public void onShareGroup() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(shareInfo.getDescription());
        params.setUrl(shareInfo.getPlatformUrl(2));
        params.setImageUrl(shareInfo.getPicUrl());
        params.setShareType(4);
        Platform localPlatform = ShareSDK.getPlatform(WechatMoments.NAME);
        localPlatform.setPlatformActionListener(this);
        localPlatform.share(params);
    }

    @Override
    public void onShareWeibo() {
        Platform.ShareParams params = new Platform.ShareParams();
        // Weibo gets no separate URL field, so the link is placed in the text after the
        // description, giving "description url ".
        params.setText(shareInfo.getDescription() + " " + shareInfo.getShareUrl() + " ");
        params.setImageUrl(shareInfo.getPicUrl());
        Platform localPlatform = null;
        try {
            localPlatform = ShareSDK.getPlatform(SinaWeibo.NAME);
            localPlatform.setPlatformActionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If getPlatform throws, localPlatform stays null and the method returns without sharing.
        if (localPlatform == null)
            return;
        localPlatform.SSOSetting(true);
        // With a valid Weibo client the share goes through ShareSDK; otherwise SinaShareActivity
        // opens with the ShareInfo as the "data" extra, and the popup is closed here because no
        // listener callback will follow.
        if (localPlatform.isClientValid()) {
            localPlatform.share(params);
        } else {
            activity.startActivity(new Intent(activity, SinaShareActivity.class).putExtra("data", shareInfo));
            sharePopup.dismiss();
        }
    }

    @Override
    public void onShareQq() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(shareInfo.getTitle());
        params.setTitleUrl(shareInfo.getPlatformUrl(4));
        params.setText(shareInfo.getDescription());
        params.setImageUrl(shareInfo.getPicUrl());
        // QZone also gets the app name as the site label and a fixed site link.
        params.setSite(activity.getString(R.string.app_name));
        params.setSiteUrl("http://www.shopsite.example/");
        Platform localPlatform = ShareSDK.getPlatform(QZone.NAME);
        localPlatform.setPlatformActionListener(this);
        localPlatform.share(params);
    }
}
