/*
 * Shows the signed-in user's invite code, the users they invited and invite texts sent by the
 * server, and shares an invite link to WeChat. With no current user it opens login and finishes.
 * Otherwise it builds a header view over a list and fires two requests, and updateUI routes each
 * reply by action code to the code text, the invited-user list or the text block. Tapping the code
 * area opens a share popup, whose choice is stored in shareChannel before a share URL is fetched.
 * The URL reply then drives the ShareSDK share, and its callbacks post to a handler that shows
 * toasts.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.FindMessagesResult;
import com.valvarel.model.result.GetInviteCodeResult;
import com.valvarel.model.result.GetShareUrlResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.TopicSharePopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteActivity extends BaseActivity implements PlatformActionListener,
        HeaderRecyclerAdapter.OnRecyclerItemBindListener, TopicSharePopup.TopicListener {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("邀请码");
        setRightText("活动规则").setOnClickListener(this);
        setContentView(R.layout.activity_list_no_refresh);

        // Fields such as codeText, adapter, emptyView and contentLayout are only assigned in the
        // else branch, so every later handler assumes a signed-in user.
        if (getCurrentUser() == null) {
            go(LoginActivity.class);
            finish();
        } else {
            recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // items starts empty, and updateUI adds to it and calls notifyDataSetChanged, so the
            // list is changed in place, never replaced.
            adapter = new HeaderRecyclerAdapter(items, R.layout.item_invite, new int[]{R.id.circle_pic, R.id.txt_name,
                    R.id.txt_reward}, this);
            adapter.setHeaderView(buildHeaderView());
            recyclerView.setAdapter(adapter);
            RequestManager.getInstance(this).request(HostSet.GET_INVOTE_CODE, GetInviteCodeResult.class, this, new EasyMap());
            RequestManager.getInstance(this).request(HostSet.FIND_MESSAGES, FindMessagesResult.class, this, EasyMap.call());
        }
        // This runs on both branches, including after finish on the guest path, so the SDK is set
        // up before the share popup can start a share.
        ShareSDK.initSDK(this); // 初始化ShareSDK
        // 设置超时
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
    }

    private View buildHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.activity_invite, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        view.findViewById(R.id.rl_pic).getLayoutParams().width = ViewUtils.getActivityScreenWidth(this);
        // Keeps the header picture at the 1242:870 proportion of the full screen width. For
        // example, a 1080 px wide screen gives 1080 * 870 / 1242 = 756 after integer division.
        // Multiplying before dividing avoids losing precision to the integer division.
        view.findViewById(R.id.rl_pic).getLayoutParams().height = ViewUtils.getActivityScreenWidth(this) * 870 / 1242;
        codeText = (TextView) view.findViewById(R.id.txt_code);
        view.findViewById(R.id.view_action).setOnClickListener(this);

        emptyView = view.findViewById(R.id.rl_empty);
        TextView txtRightnow = (TextView) view.findViewById(R.id.txt_right_now);
        txtRightnow.setOnClickListener(this);
        txtRightnow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        txtRightnow.getPaint().setAntiAlias(true);//抗锯齿
        return view;
    }

    /**
     * Holds the InviteUser entries that updateUI adds, and stays empty when the server returns
     * none.
     */
    private List<Object> items = new ArrayList<>();

    private View emptyView;

    private RecyclerView recyclerView;

    private HeaderRecyclerAdapter adapter;

    private TextView codeText;

    private LinearLayout contentLayout;

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int index) {
        // Reads the entry from items rather than from the data argument and casts it to
        // InviteUser. items only ever receives entries from inviteUserList.
        GetInviteCodeResult.InviteUser user = (GetInviteCodeResult.InviteUser) items.get(index);
        ImageLoader.getInstance().displayImage(user.headPic, holder.images.get(0), ViewUtils.defaultOptions);
        holder.texts.get(0).setText(user.nickName);
        holder.texts.get(1).setText(user.inviteReward);
    }

    @Override
    public void updateUI(Object result, int actionCode, int success) {
        if (actionCode == HostSet.GET_INVOTE_CODE.getCode()) {
            if (success == 1) {
                GetInviteCodeResult inviteCodeResult = (GetInviteCodeResult) result;
                // An empty code shows a placeholder message instead. onClick compares codeText
                // against that exact string to choose between opening the main screen and sharing,
                // so both literals must stay identical.
                codeText.setText(TextUtils.isEmpty(inviteCodeResult.inviteCode) ? "马上去下单获取邀请码" : "邀请码：" + inviteCodeResult.inviteCode);
                // A null or empty invited list only shows the empty view and leaves items
                // unchanged.
                if (inviteCodeResult.inviteUserList == null || inviteCodeResult.inviteUserList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    items.addAll(inviteCodeResult.inviteUserList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showTips("查询邀请码失败");
            }
        }
        // This reply follows fetchShareCode, and the shareChannel stored there picks the target. A
        // value of 10 shares to Wechat with title, text and link. Any other value, such as 11 from
        // onGroupClick, shares to WechatMoments without the description. A CREATE_PVC request
        // carrying code 1001 or 1002 is fired alongside, and updateUI has no branch for its reply.
        if (HostSet.GET_SHARE_INVITE_CODE_URL.getCode() == actionCode) {
            dismissProgress();
            // The progress from fetchShareCode is dismissed before the success check, so a failed
            // request still clears it.
            if (success != 1) {
                showTips(result.toString());
                return;
            }
            GetShareUrlResult shareUrlResult = (GetShareUrlResult) result;
            String shareUrl = shareUrlResult.shareUrl;
            String title = shareUrlResult.shareTitle;
            String description = shareUrlResult.shareDescription;
            if (shareChannel == 10) {
                EasyMap easyMap = new EasyMap();
                easyMap.put("code", 1001);
                RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, easyMap);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setText(description);
                sp.setUrl(shareUrl);
                sp.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.invite_share));
                sp.setShareType(4);
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                // Share outcomes come back through onComplete and onError on this activity, not
                // through updateUI.
                wechat.setPlatformActionListener(this);
                wechat.share(sp);
            } else {
                EasyMap easyMap = new EasyMap();
                easyMap.put("code", 1002);
                RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, easyMap);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setUrl(shareUrl);
                sp.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.invite_share));
                sp.setShareType(4);
                Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
                wechat.setPlatformActionListener(this);
                wechat.share(sp);
            }

        }
        if (actionCode == HostSet.FIND_MESSAGES.getCode()) {
            if (success == 1) {
                FindMessagesResult messagesResult = (FindMessagesResult) result;
                TextView text;
                // Inflates one text view per inviteContent entry and appends it to the header's
                // content layout. A second reply would append again rather than replace.
                for (int i = 0; i < messagesResult.inviteContent.length; i++) {
                    text = (TextView) getLayoutInflater().inflate(R.layout.invite_content_text, null, false);
                    text.setText(messagesResult.inviteContent[i]);
                    contentLayout.addView(text);
                }
            } else {
                showTips(result.toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int now = view.getId();
        switch (now) {
            case R.id.actionbar_right: {
                go(new Intent(this, WebActivity.class).putExtra("url", "http://m.mall.example/support/invite-code.html"));
            }
            break;
            case R.id.txt_right_now:
            case R.id.view_action: {
                // Compares the displayed text, so the result follows whatever updateUI last wrote
                // into codeText. Until the code reply arrives, the layout's own text is what gets
                // compared.
                if (codeText.getText().toString().equalsIgnoreCase("马上去下单获取邀请码")) {
                    go(MainActivity.class);
                } else {
                    // The popup calls back onFriendClick or onGroupClick, and each of them starts
                    // fetchShareCode.
                    TopicSharePopup.create(this).setListener(this).show(recyclerView);
                }
            }
            break;
        }
    }

    /**
     * Channel id of the share in progress. fetchShareCode writes it and the share URL reply reads
     * it, and only the latest value is kept.
     */
    private int shareChannel;

    /**
     * Turns share outcomes into toasts on the thread this Handler was created on. what 0 means
     * success, 1 means failure with the Throwable in obj, and 2 means cancel.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String text = "";
            switch (msg.what) {
                case 0: {
                    text = "分享成功";
                }
                break;
                case 1: {
                    // Two WeChat exception classes, matched by simple name, switch the toast to
                    // the client-unavailable string resource. Any other error gives a generic
                    // failure text.
                    text = "WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())
                            || "WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName()) ? getString(R.string.wechat_client_inavailable) : "分享失败";
                }
                break;
                case 2: {
                    text = "取消分享";
                }
                break;
            }
            Toast.makeText(InviteActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // The throwable travels in msg.obj so that handleMessage can inspect its class name.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = throwable;
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel(Platform platform, int i) {
    }


    private void fetchShareCode(int shareType) {
        showProgress(-1);
        // Stored before the request so that the reply branch in updateUI knows which platform to
        // share to.
        shareChannel = shareType;
        EasyMap easyMap = new EasyMap();
        easyMap.put("user_id", SharedPrefs.getUser(this).getId());
        easyMap.put("share_channel_id", shareType);
        RequestManager.getInstance(this).request(HostSet.GET_SHARE_INVITE_CODE_URL, GetShareUrlResult.class, this,
                easyMap);
    }

    @Override
    public void onFriendClick() {
        fetchShareCode(10);
    }

    @Override
    public void onGroupClick() {
        fetchShareCode(11);
    }

}
