/*
 * Shows one group-buy: requestDetail sends GROUPON_GET_GROUPON with the group and/or order id
 * extras, and updateUI stores the response and its server time before calling bindData. bindData
 * fills the header, prices and member-count text, sets the status look through updateStatus,
 * splits participants into ViewPager pages of three avatars, sets the time-progress bar and sends
 * a message to CountdownHandler while the group is still open. The join button acts on the same
 * status: statuses 0 and 1 open a share popup whose choices send a stats request and a WeChat
 * webpage share, and status 2 opens PinDetailActivity. Every method after bindData reads result,
 * so it needs a successful response first.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.valvarel.model.result.MyGrouponDetailResult.User;
import com.valvarel.util.BitmapUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.PinFlowView;
import com.valvarel.view.SharePopup;
import com.valvarel.view.ViewPagerPro;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyGrouponDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, SharePopup.MenuClickListener {

    private int iconSize;
    TextView timeLeftText;

    /**
     * Serves the views already built in pageViews. instantiateItem returns the view itself as the
     * page key, which is why isViewFromObject only compares identity.
     */
    private class GrouponPageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    private ImageView headPic;
    private TextView stateText;
    private TextView titleText;
    private TextView priceText;
    private TextView referPriceText;
    private TextView numberLeftText;
    private TextView joinButton;
    private ViewPagerPro pager;
    private ProgressBar progressBar;

    /**
     * Rebuilt by bindData with at most three avatars per page; the adapter's count and
     * onPageSelected's first/last checks both depend on its size.
     */
    private List<View> pageViews = new ArrayList<View>();

    private ImageView prevButton;
    private ImageView nextButton;

    MyGrouponDetailResult result;

    /**
     * -1 means the extra was absent; requestDetail then leaves that key out of the request map.
     */
    private int groupId = -1;
    private int orderId = -1;

    /**
     * When the "extra_show_finish" extra is true, a right action-bar button is added, and onClick
     * sends it to MainActivity.
     */
    private boolean showFinish = false;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_groupon);
        setTitle("我的团");
        ((PinFlowView) findViewById(R.id.pinflow)).setSelected(3);

        Intent intent = getIntent();
        if (intent != null) {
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
        headPic = (ImageView) findViewById(R.id.image_headpic);
        stateText = (TextView) findViewById(R.id.txt_state);
        titleText = (TextView) findViewById(R.id.txt_title);
        priceText = (TextView) findViewById(R.id.txt_price);
        referPriceText = (TextView) findViewById(R.id.txt_refer_price);
        numberLeftText = (TextView) findViewById(R.id.txt_number_left);
        timeLeftText = (TextView) findViewById(R.id.txt_time_left);
        joinButton = (TextView) findViewById(R.id.txt_join);

        pager = (ViewPagerPro) findViewById(R.id.buyed_pager);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        prevButton = (ImageView) findViewById(R.id.image_pre);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.image_next);
        nextButton.setOnClickListener(this);

        // 30dp in pixels, used as the bounds of the success and failure icons in bindData.
        iconSize = DisplayUtil.dpToPx(this, 30.0F);
        requestDetail();
    }

    /**
     * Inflates a fresh page with three avatar slots and loads one head picture per user. bindData
     * never passes more than three users, so i stays inside heads; slots past the list keep their
     * layout default.
     */
    private View createPageView(List<User> userList) {
        LinearLayout container = (LinearLayout) getLayoutInflater().inflate(R.layout.view_buyed_list, null);
        ImageView[] heads = {(ImageView) container.findViewById(R.id.image_join_1), (ImageView) container.findViewById(R.id.image_join_2),
                (ImageView) container.findViewById(R.id.image_join_3)};
        for (int i = 0; i < userList.size(); ++i) {
            ImageLoader.getInstance().displayImage(userList.get(i).headPic, heads[i], DisplayUtil.imageOptions);
        }

        return container;
    }

    /**
     * Built with this activity; bindData sends it message 0 to start the countdown.
     */
    private Handler handler = new CountdownHandler(this);
    /**
     * Parsed from result.serverTime in updateUI before bindData, so it is set before the handler
     * is first messaged.
     */
    long serverTimeMillis;

    /**
     * Package-visible and reads no fields: it takes the server time as an argument. The end time
     * is parsed with the pattern in the device's default time zone; an empty or unparsable string
     * returns "", and a past time returns the ended text.
     */
    final String formatCountdown(String timeStr, long serverTimeMillis) {
        String countdown = "";
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                long leftMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeStr).getTime() - serverTimeMillis;
                if (leftMillis < 0) {
                    countdown = "拼单已结束";
                } else {
                    // Each unit takes away the larger units already counted. For example, 90061000
                    // ms gives day 1, hour 25-24=1, minute 1501-1440-60=1 and second
                    // 90061-86400-3600-60=1.
                    long day = leftMillis / (24 * 3600000);
                    long hour = leftMillis / (3600000) - 24 * day;
                    long minute = leftMillis / (60000) - 24 * day * 60 - 60 * hour;
                    long second = leftMillis / 1000 - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * minute;
                    countdown = "剩余时间：" + day + "天" + hour + "小时" + minute + "分" + second + "秒";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return countdown;
    }

    private void requestDetail() {
        // The progress shown here is dismissed in updateUI when the GROUPON_GET_GROUPON response
        // arrives, whether it succeeded or not.
        showProgress(-1);
        EasyMap map = new EasyMap();
        if (groupId != -1)
            map.put("id", groupId);
        if (orderId != -1)
            map.put("order_id", orderId);
        RequestSender.getInstance(this).request(HostSet.GROUPON_GET_GROUPON, MyGrouponDetailResult.class, this, new Object[]{map});
    }

    private void bindData() {
        if (null == result) return;

        // The countdown starts only when status is not 3 and postStatus is 1.
        if (result.groupon.status != 3 && !isPostClosed()) {
            handler.sendEmptyMessage(0);
        }
        ImageLoader.getInstance().displayImage(result.groupon.firstPic, headPic, DisplayUtil.imageOptions);
        titleText.setText(result.groupon.title);
        priceText.setText("￥" + PriceFormatter.formatPrice(result.groupon.grouponPrice) + "/件");
        // A zero refer price shows text instead of a price. setFlags replaces every paint flag
        // with strike-through alone, so anti-aliasing is turned back on right after.
        if (0 == result.groupon.referPrice) {
            referPriceText.setText("国内无售");
        } else {
            referPriceText.setText("参考价:￥" + PriceFormatter.formatPrice(result.groupon.referPrice));
            referPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            referPriceText.getPaint().setAntiAlias(true);
        }
        // Seats still open: for example, memberCount 5 with 3 users gives 2 and the "number left"
        // string. Zero or fewer falls through to the full, success branch unless status 3 came
        // first.
        int left = result.groupon.memberCount - result.userList.size();
        if (result.groupon.status == 3) {
            numberLeftText.setText("人数不够，拼团失败");
            Drawable draw = getResources().getDrawable(R.drawable.my_groupon_fail);
            draw.setBounds(0, 0, iconSize, iconSize);
            numberLeftText.setCompoundDrawables(draw, null, null, null);
        } else if (left > 0) {
            numberLeftText.setText(String.format(getString(R.string.groupon_number_left), left));
        } else {
            numberLeftText.setText("人数已满，拼团成功");
            numberLeftText.setTextColor(getResources().getColor(R.color.groupon_success));
            Drawable draw = getResources().getDrawable(R.drawable.my_groupon_success_03);
            draw.setBounds(0, 0, iconSize, iconSize);
            numberLeftText.setCompoundDrawables(draw, null, null, null);
        }
        updateStatus();
        // Cleared so that binding again rebuilds the pages instead of appending to the old ones.
        pageViews.clear();
        List<User> userList = result.userList;
        View child;
        // Steps three users at a time. With 7 users it makes subLists [0,3), [3,6) and [6,7), so
        // the last page holds one avatar.
        for (int i = 0; i < userList.size(); i += 3) {
            if (i + 3 - 1 < userList.size()) {
                child = createPageView(userList.subList(i, i + 3));
            } else {
                child = createPageView(userList.subList(i, userList.size()));
            }
            pageViews.add(child);
        }
        if (!pageViews.isEmpty())
            pageViews.get(0).findViewById(R.id.image_tuanzhang).setVisibility(View.VISIBLE);
        // A new adapter is set on each bind, and the pager is put back on page 0. The next arrow
        // is shown only when there is more than one page.
        pager.setAdapter(new GrouponPageAdapter());
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(0);
        progressBar.setProgress(calcProgress());
        if (pageViews.size() > 1)
            nextButton.setVisibility(View.VISIBLE);
        else
            nextButton.setVisibility(View.GONE);
    }

    /**
     * Statuses 0 and 1 look the same. Status 2 also moves the flow view to step 4 and disables the
     * join button when the post is closed. Status 3 always disables it, and any other value leaves
     * the texts unchanged. The click listener is attached in every case, and onClick checks status
     * again.
     */
    final void updateStatus() {
        switch (result.groupon.status) {
            case 1:
            case 0:
                stateText.setText("拼团进行中");
                stateText.setTextColor(getResources().getColor(R.color.white));
                stateText.setBackgroundColor(getResources().getColor(R.color.groupon_ing_bg));
                joinButton.setText("邀请小伙伴来参团");
                joinButton.setBackgroundColor(getResources().getColor(R.color.main_green));
                break;
            case 2:
                ((PinFlowView) findViewById(R.id.pinflow)).setSelected(4);
                stateText.setText("人数已满");
                stateText.setTextColor(getResources().getColor(R.color.white));
                stateText.setBackgroundColor(getResources().getColor(R.color.groupon_full_bg));
                if (!isPostClosed()) {
                    joinButton.setText("人数已满，点击新开一团");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.main_green));
                } else {
                    joinButton.setText("拼团结束");
                    joinButton.setBackgroundColor(getResources().getColor(R.color.text_dark));
                    joinButton.setEnabled(false);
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
        }
        joinButton.setOnClickListener(this);
    }

    private boolean isPostClosed() {
        // Any postStatus other than 1 counts as closed.
        return result.groupon.postStatus != 1;
    }

    /**
     * Returns the elapsed share of createTime to endTime as a percentage. For example, begin 0h,
     * end 10h and server 4h give 4*100/10 = 40. A closed post or an end already reached gives 100,
     * and a server time before begin gives 0. Multiplying before dividing keeps integer precision,
     * and the long arithmetic avoids overflow on millisecond spans.
     */
    private int calcProgress() {
        long serverTime = PriceFormatter.parseTime(result.serverTime);
        long endTime = PriceFormatter.parseTime(result.groupon.endTime);
        long beginTime = PriceFormatter.parseTime(result.groupon.createTime);
        if (result.groupon.postStatus != 1 || endTime - serverTime <= 0) {
            return 100;
        } else {
            if (serverTime - beginTime < 0) {
                return 0;
            }
            return (int) ((serverTime - beginTime) * 100 / (endTime - beginTime));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.txt_join:

                switch (result.groupon.status) {
                    case 1:
                    case 0:
                        // Menu ids 11 and 12 are the values onMenuClick checks to pick the share
                        // scene.
                        List<SharePopup.MenuItem> menus = new ArrayList<SharePopup.MenuItem>(2);
                        menus.add(new SharePopup.MenuItem(getString(R.string.share_to_weixin), 11));
                        menus.add(new SharePopup.MenuItem(getString(R.string.share_to_wxserrsion), 12));
                        new SharePopup(this, menus, this).showAtLocation(findViewById(R.id.txt_join), Gravity.CENTER, 0, 0);
                        break;
                    case 2:
                        if (!isPostClosed()) {
                            Intent intent = new Intent(this, PinDetailActivity.class);
                            intent.putExtra("post_id", result.groupon.postId);
                            intent.putExtra("user_id", result.groupon.ownerId);
                            go(intent);
                        }
                        break;
                    case 3:
                        break;
                }
                break;
            case R.id.image_pre:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            case R.id.image_next:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case R.id.actionbar_right:
                go(MainActivity.class);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 hides prev, a middle page shows both arrows and the last page hides next. With a
        // single page, position 0 hides both because size is not above 1.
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
    public void onMenuClick(SharePopup.MenuItem item) {
        // Both branches first send a CREATE_PVC request with a code and biz_json built from the
        // groupon id; only the code and the WeChat scene (timeline for 11, session for 12) differ.
        if (11 == item.id) {
            // 做统计
            EasyMap map = new EasyMap();
            map.put("code", 1017);
            map.put("biz_json", "{groupon_id:" + result.groupon.id + "}");
            RequestSender.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{map});


            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = result.groupon.url;
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = result.groupon.shareTitle;
            msg.description = "【优选购】您的全球购物管家";
            msg.mediaObject = webpage;
            // loadImageSync blocks the calling thread until the first picture is loaded, so the
            // thumbnail is ready before the request is sent.
            msg.setThumbImage(BitmapUtil.createThumb(ImageLoader.getInstance().loadImageSync(result.groupon.firstPic)));
            IWXAPI api = WXAPIFactory.createWXAPI(this, ResultCode.WX_APP_ID);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time gives each share request its own transaction tag.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        } else if (item.id == 12) {

            // 做统计
            EasyMap map = new EasyMap();
            map.put("code", 1016);
            map.put("biz_json", "{groupon_id:" + result.groupon.id + "}");
            RequestSender.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{map});


            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = result.groupon.url;
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = result.groupon.shareTitle;
            msg.description = "【优选购】您的全球购物管家";
            msg.mediaObject = webpage;
            msg.setThumbImage(BitmapUtil.createThumb(ImageLoader.getInstance().loadImageSync(result.groupon.firstPic)));
            IWXAPI api = WXAPIFactory.createWXAPI(this, ResultCode.WX_APP_ID);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    }

    @Override
    public void updateUI(Object obj, int flag, int status) {
        // CREATE_PVC responses are also sent to this callback but match no branch, so they are
        // ignored.
        if (flag == HostSet.GROUPON_GET_GROUPON.getCode()) {
            dismissProgress();
            if (status == 1) {
                result = (MyGrouponDetailResult) obj;
                serverTimeMillis = PriceFormatter.parseTime(result.serverTime);
                bindData();
            } else {
                showTips(obj.toString());
            }
        }
    }

}
