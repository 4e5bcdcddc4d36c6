/*
 * Shows one group-buy order: it requests the detail with the group and/or order id from the
 * intent, and updateUI stores the result and seeds a clock from the server time before refreshView
 * fills the views. A handler ticks once a second on that server-based clock to redraw the
 * remaining time; when time runs out it marks the group as ended (status 3) locally and redraws
 * the status area through updateStatusUi. Members are cut into pages of three avatars, shown in a
 * pager with previous and next arrows. The join button either opens a share menu, whose choice
 * goes out through the WeChat SDK after a cover thumbnail is loaded, or opens the product page to
 * start a new group.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.MyGrouponDetailResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.product.PinDetailActivity;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.MenuPopup;
import com.valvarel.view.PinFlowView;
import com.valvarel.view.ViewPagerPro;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyGrouponDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MenuPopup.MenuClickListener {
    private ImageView headPicView;
    private TextView stateText;
    private TextView titleText;
    private TextView priceText;
    private TextView referPriceText;
    private TextView numberLeftText;
    private TextView timeLeftText;
    private TextView joinButton;
    private ViewPagerPro buyedPager;
    private ImageView prevButton;
    private ImageView nextButton;
    private ProgressBar progressBar;

    /**
     * Set only by updateUI on a successful detail response; the countdown handler, the click code
     * and the menu code all read it, so they run after the detail has loaded.
     */
    private MyGrouponDetailResult detailResult;
    /**
     * Milliseconds since the epoch, seeded from the server time in updateUI and advanced by 1000
     * on each countdown tick, so the countdown follows the server clock rather than the device
     * clock.
     */
    private long currentTime;

    /**
     * -1 means not given; requestDetail sends only the ids that differ from -1.
     */
    private int groupId = -1;
    private int orderId = -1;

    /**
     * Pixel size of the status icon drawn beside numberLeftText, computed from 30 dp in mainCode.
     */
    private int iconSize;
    /**
     * Pre-built avatar pages, three users per page, rebuilt by refreshView and served by
     * BuyerPagerAdapter and onPageSelected.
     */
    private List<View> pageViews = new ArrayList<>();

    /**
     * When true, the action bar gets a right-hand button that leads to MainActivity.
     */
    private boolean showFinish = false;

    /**
     * Message 0 is one countdown tick; each tick reschedules itself one second later until the
     * time is up, and onDestroy drops any pending tick.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String content = formatRemainingTime(detailResult.groupon.endTime, currentTime);
                // formatRemainingTime returns this exact text once the end time has passed; the
                // group is then shown as ended without a new request.
                if ("拼单已结束".equalsIgnoreCase(content)) {
                    countdownHandler.removeMessages(0);
                    detailResult.groupon.status = 3;
                    updateStatusUi();
                } else {
                    // A parse failure gives an empty string, which clears the label while the
                    // ticks go on.
                    timeLeftText.setText(Html.fromHtml(content));
                    currentTime += 1000;
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    /**
     * 创建购买者视图页
     */
    private View createBuyerPage(List<MyGrouponDetailResult.User> userList) {
        LinearLayout buyersLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_buyed_list, null);
        ImageView[] headImages = new ImageView[]{(ImageView) buyersLayout.findViewById(R.id.image_join_1), (ImageView) buyersLayout.findViewById(R.id.image_join_2), (ImageView) buyersLayout.findViewById(R.id.image_join_3)};
        // refreshView cuts pages of at most three users, so i stays within the three image views;
        // slots without a user keep their layout default.
        for (int i = 0; i < userList.size(); i++) {
            MyGrouponDetailResult.User user = userList.get(i);
            ImageLoader.getInstance().displayImage(user.headPic, headImages[i], ViewUtils.defaultOptions);
        }
        return buyersLayout;
    }

    /**
     * 格式化剩余时间
     */
    private String formatRemainingTime(String endTimeStr, long currentTime) {
        String result = "";

        if (!TextUtils.isEmpty(endTimeStr)) {
            // The pattern has no zone part, so the end time is read in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                long diff = sdf.parse(endTimeStr).getTime() - currentTime;
                // Only a negative difference ends the group; a difference of exactly zero still
                // shows as running.
                if (diff < 0) {
                    result = "拼单已结束";
                } else {
                    // Splits the difference into whole days, hours, minutes and seconds by
                    // subtracting the larger units; e.g. 90061000 ms gives 1 day, 1 hour, 1 minute
                    // and 1 second.
                    long day = diff / (24 * 60 * 60 * 1000);
                    long hour = (diff / (60 * 60 * 1000) - day * 24);
                    long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
                    long s = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                    result = "剩余时间：" + day + "天" + hour + "小时" + min + "分" + s + "秒";
                }
            } catch (ParseException e) {
                // On a parse failure the result stays empty.
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_groupon);
        setTitle("我的团");
        PinFlowView pinFlowView = (PinFlowView) findViewById(R.id.pinflow);
        // Selects position 3 in the flow view; updateStatusUi selects 4 once the group is full.
        pinFlowView.setSelected(3);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to -1 for the ids and false for showFinish.
            groupId = intent.getIntExtra("extra_group_id", -1);
            orderId = intent.getIntExtra("extra_order_id", -1);
            showFinish = intent.getBooleanExtra("extra_show_finish", false);
        } else {
            showTips("缺少参数");
            finish();
        }

        if (showFinish) {
            setRightText("完成").setOnClickListener(this);
        }

        headPicView = (ImageView) findViewById(R.id.image_headpic);
        stateText = (TextView) findViewById(R.id.txt_state);
        titleText = (TextView) findViewById(R.id.txt_title);
        priceText = (TextView) findViewById(R.id.txt_price);
        referPriceText = (TextView) findViewById(R.id.txt_refer_price);
        numberLeftText = (TextView) findViewById(R.id.txt_number_left);
        timeLeftText = (TextView) findViewById(R.id.txt_time_left);
        joinButton = (TextView) findViewById(R.id.txt_join);
        buyedPager = (ViewPagerPro) findViewById(R.id.buyed_pager);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        prevButton = (ImageView) findViewById(R.id.image_pre);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.image_next);
        nextButton.setOnClickListener(this);

        iconSize = ViewUtils.dpToPx(this, 30);

        requestDetail();
    }

    /**
     * 请求拼团详细
     */
    private void requestDetail() {
        showProgress(-1);

        EasyMap params = new EasyMap();
        if (groupId != -1) {
            params.put("id", groupId);
        }
        if (orderId != -1) {
            params.put("order_id", orderId);
        }
        // The response comes back through updateUI under this request's code, which also dismisses
        // the progress shown above.
        RequestManager.getInstance(this).request(HostSet.GROUPON_GET_GROUPON, MyGrouponDetailResult.class, this, params);
    }

    /**
     * 刷新UI
     */
    private void refreshView() {
        if (detailResult == null) return;

        // The countdown starts only while the group is not ended and the post is still open.
        if (detailResult.groupon.status != 3 && !isPostClosed()) {
            countdownHandler.sendEmptyMessage(0);
        }
        ImageLoader.getInstance().displayImage(detailResult.groupon.firstPic, headPicView, ViewUtils.defaultOptions);
        titleText.setText(detailResult.groupon.title);
        priceText.setText("￥" + CommonUtils.formatPrice(detailResult.groupon.grouponPrice) + "/件");
        // A zero reference price shows a no-domestic-sale label instead of a struck-through price.
        if (detailResult.groupon.referPrice == 0) {
            referPriceText.setText("国内无售");
        } else {
            referPriceText.setText("参考价:￥" + CommonUtils.formatPrice(detailResult.groupon.referPrice));
            referPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            referPriceText.getPaint().setAntiAlias(true);
        }

        // Seats left; e.g. memberCount 5 with 3 users gives 2, and zero or less counts as full.
        int numberLeft = detailResult.groupon.memberCount - detailResult.userList.size();
        // Status 3 takes precedence over the seat count.
        if (detailResult.groupon.status == 3) {
            numberLeftText.setText("人数不够，拼团失败");
            Drawable drawable = getResources().getDrawable(R.drawable.my_groupon_fail);
            drawable.setBounds(0, 0, iconSize, iconSize);
            numberLeftText.setCompoundDrawables(drawable, null, null, null);
        } else {
            if (numberLeft > 0) {
                numberLeftText.setText(String.format(getString(R.string.groupon_number_left), numberLeft));
            } else {
                numberLeftText.setText("人数已满，拼团成功");
                numberLeftText.setTextColor(getResources().getColor(R.color.groupon_success));
                Drawable drawable = getResources().getDrawable(R.drawable.my_groupon_success_03);
                drawable.setBounds(0, 0, iconSize, iconSize);
                numberLeftText.setCompoundDrawables(drawable, null, null, null);
            }
        }
        updateStatusUi();
        pageViews.clear();
        List<MyGrouponDetailResult.User> userList = detailResult.userList;
        // Cuts the member list into pages of three; e.g. 7 users give pages [0,3), [3,6) and
        // [6,7), the last one short.
        for (int start = 0; start < userList.size(); start += 3) {
            int end = start + 3;
            List<MyGrouponDetailResult.User> userPage;
            // end - 1 < size is the same as end <= size, so a full page of three is taken whenever
            // it fits.
            if (end - 1 < userList.size()) {
                userPage = userList.subList(start, end);
            } else {
                userPage = userList.subList(start, userList.size());
            }
            pageViews.add(createBuyerPage(userPage));
        }
        // The first avatar on page 0 is the leader; an empty userList makes no page to mark.
        if (!pageViews.isEmpty()) {
            pageViews.get(0).findViewById(R.id.image_tuanzhang).setVisibility(View.VISIBLE);
        }
        // A new adapter on each refresh, reading the rebuilt pageViews list.
        buyedPager.setAdapter(new BuyerPagerAdapter());
        buyedPager.setOnPageChangeListener(this);
        buyedPager.setCurrentItem(0);

        progressBar.setProgress(calcProgress());

        // The next arrow shows only when a second page exists; the previous arrow is left to
        // onPageSelected.
        if (pageViews.size() > 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * 更新UI
     */
    private void updateStatusUi() {
        // Status codes: 0 and 1 in progress, 2 full, 3 ended; any other value leaves the views
        // unchanged apart from the click listener. Called from refreshView and from the countdown
        // handler.
        switch (detailResult.groupon.status) {
            case 2:
                PinFlowView pinFlowView = (PinFlowView) findViewById(R.id.pinflow);
                pinFlowView.setSelected(4);
                stateText.setText("人数已满");
                stateText.setTextColor(getResources().getColor(R.color.white));
                stateText.setBackgroundColor(getResources().getColor(R.color.groupon_full_bg));
                // A full group whose post is closed cannot start a new group, so the button is
                // disabled.
                if (isPostClosed()) {
                    joinButton.setText("拼团结束");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_dark));
                    joinButton.setEnabled(false);
                } else {
                    joinButton.setText("人数已满，点击新开一团");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.main_green));
                }
                break;
            case 3:
                stateText.setText("拼团已结束");
                stateText.setTextColor(getResources().getColor(R.color.white));
                stateText.setBackgroundColor(getResources().getColor(R.color.groupon_finish_bg));
                joinButton.setText("拼团结束");
                joinButton.setBackgroundColor(getResources().getColor(R.color.text_dark));
                joinButton.setEnabled(false);
                break;
            case 0:
            case 1:
                stateText.setText("拼团进行中");
                stateText.setTextColor(getResources().getColor(R.color.white));
                stateText.setBackgroundColor(getResources().getColor(R.color.groupon_ing_bg));
                joinButton.setText("邀请小伙伴来参团");
                joinButton.setBackgroundColor(getResources().getColor(R.color.main_green));
                break;
        }

        // Set on every call whatever the status; onClick decides what a tap does from the current
        // status.
        joinButton.setOnClickListener(this);
    }

    /**
     * 发布状态是否结束
     */
    private boolean isPostClosed() {
        // Any postStatus other than 1 counts as closed.
        return detailResult.groupon.postStatus != 1;
    }

    /**
     * 计算进度
     */
    private int calcProgress() {
        // Percent of the group's life, from creation to end, elapsed at the server time.
        int progress = 0;

        long serverTime = CommonUtils.parseTimestamp(detailResult.serverTime);
        long endTime = CommonUtils.parseTimestamp(detailResult.groupon.endTime);
        long startTime = CommonUtils.parseTimestamp(detailResult.groupon.createTime);
        long remain = endTime - serverTime;

        // A closed post or a passed end time reads as 100, and a server time before creation reads
        // as 0.
        if (detailResult.groupon.postStatus != 1) {
            progress = 100;
        } else {
            if (remain <= 0) {
                progress = 100;
            } else {
                long gone = serverTime - startTime;
                if (gone < 0) {
                    progress = 0;
                } else {
                    long total = endTime - startTime;
                    // total is positive here because end > server >= start; e.g. start 0, end 10 h
                    // and server at 4 h give 4 * 100 / 10 = 40, the product taken in long before
                    // dividing.
                    progress = (int) (gone * 100 / total);
                }
            }
        }
        return progress;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.actionbar_right:
                go(MainActivity.class);
                break;
            case R.id.image_pre:
                buyedPager.setCurrentItem(buyedPager.getCurrentItem() - 1);
                break;
            case R.id.image_next:
                buyedPager.setCurrentItem(buyedPager.getCurrentItem() + 1);
                break;
            case R.id.txt_join:
                // In-progress groups open the share menu; a full group with an open post leads to
                // the product page to start a new group; ended groups do nothing.
                switch (detailResult.groupon.status) {
                    case 0:
                    case 1:
                        List<MenuPopup.MenuItem> menuList = new ArrayList<>(2);
                        // Ids 11 and 12 are the ones onMenuClick checks.
                        menuList.add(new MenuPopup.MenuItem(getString(R.string.share_to_weixin), 11));
                        menuList.add(new MenuPopup.MenuItem(getString(R.string.share_to_wxserrsion), 12));
                        MenuPopup menuPopup = new MenuPopup(this, menuList, this);
                        menuPopup.showAtLocation((View) findViewById(R.id.txt_join), Gravity.CENTER, 0, 0);
                        break;
                    case 2:
                        if (!isPostClosed()) {
                            Intent intent = new Intent(this, PinDetailActivity.class);
                            intent.putExtra("post_id", detailResult.groupon.postId);
                            intent.putExtra("user_id", detailResult.groupon.ownerId);
                            go(intent);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onMenuClick(MenuPopup.MenuItem item) {

        String grouponJson;
        // Id 11 logs code 1017 and sends to the timeline scene (1); id 12 logs code 1016 and sends
        // to the chat scene (0). Both first post a CREATE_PVC request whose biz_json names the
        // group id, e.g. {groupon_id:42}.
        if (item.id == 11) {
            EasyMap postParams = new EasyMap();
            postParams.put("code", 1017);
            grouponJson = "{groupon_id:" + detailResult.groupon.id + "}";
            postParams.put("biz_json", grouponJson);
            // Its response reaches updateUI, which handles only the detail request code.
            RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, postParams);
            WXWebpageObject webPageObject = new WXWebpageObject();
            webPageObject.webpageUrl = detailResult.groupon.url;
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.title = detailResult.groupon.shareTitle;
            mediaMessage.description = "【" + getString(R.string.app_name) + "】您的全球购物管家";
            mediaMessage.mediaObject = webPageObject;
            // The cover image is loaded off the UI thread; the request is sent once loading ends.
            loadThumbAndSend(mediaMessage, 1);
        } else if (item.id == 12) {
            EasyMap postParams = new EasyMap();
            postParams.put("code", 1016);
            grouponJson = "{groupon_id:" + detailResult.groupon.id + "}";
            postParams.put("biz_json", grouponJson);
            RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, postParams);
            WXWebpageObject webPageObject = new WXWebpageObject();
            webPageObject.webpageUrl = detailResult.groupon.url;
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.title = detailResult.groupon.shareTitle;
            mediaMessage.description = "【" + getString(R.string.app_name) + "】您的全球购物管家";
            mediaMessage.mediaObject = webPageObject;
            loadThumbAndSend(mediaMessage, 0);
        }
    }

    private void loadThumbAndSend(final WXMediaMessage mediaMessage, final int scene) {
        // Both the completion and the failure callback send the request, so the share still goes
        // out without a thumbnail when the image fails; only a loaded bitmap is shrunk into the
        // thumbnail.
        ImageLoader.getInstance().loadImage(detailResult.groupon.firstPic, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    mediaMessage.setThumbImage(BitmapUtils.createThumbnail(loadedImage));
                }
                sendShareReq(mediaMessage, scene);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                sendShareReq(mediaMessage, scene);
            }
        });
    }

    private void sendShareReq(WXMediaMessage mediaMessage, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id that tells requests apart.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        req.scene = scene;
        api.sendReq(req);
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so the handler stops touching views once the activity is
        // gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 hides the previous arrow, middle pages show both arrows and the last page hides
        // next; e.g. with 3 pages, position 2 shows only previous.
        if (position == 0) {
            prevButton.setVisibility(View.GONE);
            if (pageViews.size() > 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (position < pageViews.size() - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (position == pageViews.size() - 1) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {
        // Only the detail request is handled; resultCode 1 is success, and any other code shows
        // the data's text as a tip.
        if (requestCode == HostSet.GROUPON_GET_GROUPON.getCode()) {
            dismissProgress();
            if (resultCode == 1) {
                detailResult = (MyGrouponDetailResult) data;
                // Seeds the countdown clock before refreshView starts the ticks.
                currentTime = CommonUtils.parseTimestamp(detailResult.serverTime);
                refreshView();
            } else {
                showTips(data.toString());
            }
        }
    }

    /**
     * Serves the pre-built pageViews rather than inflating pages, so each page keeps its avatars
     * when it is swiped out and back.
     */
    private class BuyerPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int arg1, Object arg2) {
            container.removeView(pageViews.get(arg1));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page view and returns that same view as its key, which isViewFromObject
            // compares by identity.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            return view == arg1;
        }
    }
}
