/*
 * Shows the logged-in user's invite code and the users they have invited, in a list with a header,
 * and lets the user share an invite link to WeChat or WeChat Moments. The flow runs in order: the
 * share dialog reports a channel, requestShareUrl saves the channel id and asks the server for a
 * link, and updateUI picks the platform from that saved id and shares. ShareSDK reports the result
 * through the PlatformActionListener methods, which post to a Handler so the tips are shown on the
 * main thread. Logged-out users are sent to LoginActivity.
 */
package com.valvarel.ui.activity;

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
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.result.GetInviteCodeResult;
import com.valvarel.model.result.GetShareUrlResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteActivity extends BaseActivity implements PlatformActionListener, ItemAdapter.ItemBinder, ShareDialog.OnShareChannelListener {


    /**
     * Filled only from successful GET_INVOTE_CODE responses; bindItem reads entries back by
     * position.
     */
    private List<Object> inviteUsers = new ArrayList<>();

    private TextView codeText;
    private View emptyView;

    /**
     * The item is read from inviteUsers by position and cast to InviteUser; image 0 and text views
     * 0 and 1 follow the ids given to ItemAdapter (the portrait, then name, then reward).
     */
    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object t, int position) {
        GetInviteCodeResult.InviteUser user = (GetInviteCodeResult.InviteUser) inviteUsers.get(position);
        ImageLoader.getInstance().displayImage(user.headPic, holder.imageViews.get(0), DisplayUtil.imageOptions);
        holder.textViews.get(0).setText(user.nickName);
        holder.textViews.get(1).setText(user.inviteReward);
    }

    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    /**
     * Remembers which channel asked for the link, because the server response does not say, and
     * updateUI needs it to pick the platform.
     */
    private int shareChannelId;

    /**
     * The spinner is closed in updateUI when the link response arrives. This needs a logged-in
     * user, because it reads the user id directly.
     */
    private void requestShareUrl(int shareChannelId) {
        showProgress(-1);
        this.shareChannelId = shareChannelId;
        EasyMap request = new EasyMap();
        request.put("user_id", UserManager.getUser(this).getId());
        request.put("share_channel_id", shareChannelId);
        RequestSender.getInstance(this).sendRequest(HostSet.GET_SHARE_INVITE_CODE_URL, GetShareUrlResult.class, this, request);
    }

    @Override
    public void shareToWechat() {
        // Channel id 10 is matched in updateUI to share through Wechat; any other id, such as 11
        // below, goes to WechatMoments.
        requestShareUrl(10);
    }

    @Override
    public void shareToMoments() {
        requestShareUrl(11);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("邀请码");
        setRightText("活动规则").setOnClickListener(this);

        setContentView(R.layout.activity_list_no_refresh);
        // Without a login the list and the invite-code request are skipped, but the ShareSDK setup
        // below still runs.
        if (null == getLoginUser()) {
            go(LoginActivity.class);
            finish();
        } else {
            recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new ItemAdapter(inviteUsers, R.layout.item_invite, new int[]{R.id.circle_pic, R.id.txt_name, R.id.txt_reward}, this);
            adapter.setHeaderView(createHeaderView());
            recyclerView.setAdapter(adapter);

            RequestSender.getInstance(this).sendRequest(HostSet.GET_INVOTE_CODE, GetInviteCodeResult.class, this, new EasyMap());
        }

        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
    }

    /**
     * 列表头部：邀请码与空列表提示
     */
    private View createHeaderView() {
        View header = getLayoutInflater().inflate(R.layout.activity_invite, null);
        header.findViewById(R.id.rl_pic).getLayoutParams().width = DisplayUtil.getScreenWidth(this);
        // The header picture keeps the 1242:870 ratio at full screen width; at 1080px wide it is
        // 1080 * 870 / 1242 = 756px tall.
        header.findViewById(R.id.rl_pic).getLayoutParams().height = DisplayUtil.getScreenWidth(this) * 870 / 1242;
        codeText = (TextView) header.findViewById(R.id.txt_code);
        header.findViewById(R.id.view_action).setOnClickListener(this);
        emptyView = header.findViewById(R.id.rl_empty);

        TextView rightNow = ((TextView) header.findViewById(R.id.txt_right_now));
        rightNow.setOnClickListener(this);
        rightNow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        rightNow.getPaint().setAntiAlias(true);//抗锯齿
        return header;

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actionbar_right:
                go(new Intent(InviteActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/invite-code.html"));
                break;
            case R.id.view_action:
            case R.id.txt_right_now:
                // The code text equals the placeholder set in updateUI when the user has no code
                // yet, so in that case both header actions go to the home screen instead of the
                // share dialog.
                if (codeText.getText().toString().equalsIgnoreCase("马上去下单获取邀请码")) {
                    go(MainActivity.class);//跳到首页
                } else {

                    ShareDialog.with(this).setOnShareChannelListener(this).show(recyclerView);
                }
                break;
        }
    }

    /**
     * Created on the main thread, so the share callbacks can post here from any thread and
     * showTips still runs on the UI thread; what 0 means success and 1 means failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showTips("分享成功");
                    break;
                case 1:
                    showTips("分享失败");
                    break;
            }
        }
    };

    @Override
    public void updateUI(Object resultObject, int method, int code) {
        if (method == HostSet.GET_INVOTE_CODE.getCode()) {
            if (code == 1) {
                GetInviteCodeResult result = (GetInviteCodeResult) resultObject;
                if (TextUtils.isEmpty(result.inviteCode)) {
                    codeText.setText("马上去下单获取邀请码");
                } else {
                    codeText.setText("邀请码：" + result.inviteCode);
                }
                // An empty or missing invite list shows the empty view in the header; otherwise
                // the users are appended and the list is refreshed.
                if (result.inviteUserList == null || result.inviteUserList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    inviteUsers.addAll(result.inviteUserList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showTips("查询邀请码失败");
            }
        }

        if (HostSet.GET_SHARE_INVITE_CODE_URL.getCode() == method) {
            dismissProgress();
            // The spinner is closed first, so a failed link request ends quietly without a tip.
            if (code != 1) {
                return;
            }

            GetShareUrlResult shareResult = (GetShareUrlResult) resultObject;
            String batchUrl = shareResult.shareUrl;
            String shareTitle = shareResult.shareTitle;
            String shareDesc = shareResult.shareDescription;
            // Each channel first logs its own view-event code, then shares a web-page card whose
            // image comes from the invite_share drawable.
            if (shareChannelId == 10) {
                EasyMap pvc = new EasyMap();
                pvc.put("code", 1001);
                RequestSender.getInstance(this).sendRequest(HostSet.CREATE_PVC, EasyMap.class, this, pvc);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(shareTitle);
                sp.setText(shareDesc);
                sp.setUrl(batchUrl);
                sp.setImageData(BitmapFactory.decodeResource(getResources(),
                        R.drawable.invite_share));
                sp.setShareType(Platform.SHARE_WEBPAGE);
                Platform plat = ShareSDK.getPlatform(Wechat.NAME);
                plat.setPlatformActionListener(this);
                plat.share(sp);
            } else {
                EasyMap pvc = new EasyMap();
                pvc.put("code", 1002);
                RequestSender.getInstance(this).sendRequest(HostSet.CREATE_PVC, EasyMap.class, this, pvc);

                // The Moments card sets a title, link and image only; the description is used only
                // in the WeChat branch above.
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(shareTitle);
                sp.setUrl(batchUrl);
                sp.setImageData(BitmapFactory.decodeResource(getResources(),
                        R.drawable.invite_share));
                sp.setShareType(Platform.SHARE_WEBPAGE);
                Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
                plat.setPlatformActionListener(this);
                plat.share(sp);

            }
        }
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // The throwable is attached to the message, but the handler uses only what and shows a
        // generic failure tip.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = throwable;
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel(Platform platform, int i) {
    }
}
