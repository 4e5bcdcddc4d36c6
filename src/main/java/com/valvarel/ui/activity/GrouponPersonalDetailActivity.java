/*
 * Shows one group-buy post: mainCode takes post_id and user_id from the Intent, and loadData
 * requests GET_GROUPON_ASSISTANT. When the response succeeds, updateUI stores the GrouponResult,
 * and bindData fills the prices, texts and image carousel from it. The buy button leads to one of
 * three places: a login prompt, the spec dialog when the post has sub-classes, or
 * SubmitOrderActivity with a quantity of one. loadData also fetches the user's address list once
 * and caches it in a file for later screens. The carousel auto-advances every 4 seconds through a
 * Handler message loop, which onDestroy cancels.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.PicPagerAdapter;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.GrouponSpecDialog;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ViewPagerPro;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GrouponPersonalDetailActivity extends BaseActivity {

    /**
     * Both stay 0 unless the Intent carries both extras, and loadData sends them as "id" and
     * "user_id".
     */
    private int postId;
    private int userId;

    /**
     * Stays null until the first successful GET_GROUPON_ASSISTANT response, so onClick and
     * bindData both check it before reading posts or specs.
     */
    private GrouponResult grouponResult;

    private TextView priceText;

    private TextView titleText;
    private TextView descText;
    private TextView estimatePriceText;
    private TextView postageText;
    private TextView arrivalText;
    private TextView sourceText;
    private TextView sourceLinkText;

    private TextView buyButton;

    private GrouponSpecDialog specDialog;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_groupon_personal_detail);

        Intent intent = getIntent();
        // Both keys must be present; if only one is sent, neither is read.
        if (null != intent && intent.hasExtra("post_id") && intent.hasExtra("user_id")) {
            postId = intent.getIntExtra("post_id", 0);
            userId = intent.getIntExtra("user_id", 0);
        }
        if (null != actionbar) {
            actionbar.hide();
        }

        // initViews must run before loadData, because the response path (updateUI, then bindData)
        // writes into the views that initViews looks up.
        initViews();
        loadData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.image_close:
                //关闭
                finish();
                break;
            case R.id.txt_buy:
                //购买
                //验证用户是否是登录用户, 如果未登录，提示登录
                if (null == UserManager.getUser(this)) {
                    new LoginPromptPopup(this).showAtLocation(buyButton, Gravity.CENTER, 0, 0);
                    return;
                }
                if (null == grouponResult) {
                    break;
                }
                // 如果有规格，那么，显示规格弹窗； 否则，直接跳转到提交订单页面
                if (null != grouponResult.postSubClassList && grouponResult.postSubClassList.size() > 0) {
                    //规格弹窗
                    showSpecDialog();
                } else {
                    //直接进入提交订单页面
                    Intent specIntent = new Intent(GrouponPersonalDetailActivity.this, SubmitOrderActivity.class);
                    // The order page gets a one-element count array (a single unit of the whole
                    // item), the full result, and item type 2, the same type constant the spec
                    // dialog receives.
                    specIntent.putExtra("param_count_array", new int[]{1});
                    specIntent.putExtra("param_groupon_detail", grouponResult);
                    specIntent.putExtra("param_item_type", 2);
                    startActivity(specIntent);
                }
                break;
            case R.id.txt_source_link:
                // Logs a view event before opening the link; for post 42 the biz_json is
                // "{post_id:42}". The reply comes back through updateUI, which has no branch for
                // CREATE_PVC.
                EasyMap pvc = new EasyMap();
                pvc.put("code", 1015);
                pvc.put("biz_json", "{post_id:" + postId + "}");
                RequestSender.getInstance(this).sendRequest(HostSet.CREATE_PVC, EasyMap.class, this, pvc);


                //来源地连接
                String sourceUrl = grouponResult.post.postExtData.buyChannel;
                //打开WebView
                Intent i = new Intent(GrouponPersonalDetailActivity.this, WebActivity.class);
                i.putExtra("url", sourceUrl);
                go(i);
                break;
        }
    }

    @Override
    public void updateUI(Object resultObject, int method, int code) {
        // Responses are routed by method code; code 1 means success and carries the typed result,
        // and any other code carries an error message String.
        if (HostSet.GET_GROUPON_ASSISTANT.getCode() == method) {
            dismissProgress();
            if (code == 1) {
                grouponResult = (GrouponResult) resultObject;
                bindData();
            } else {
                String message = (String) resultObject;
                showTips(message);
            }
        }

        // Stores the address list at the path that loadData checks, so later visits skip the
        // request while the cache file holds an object.
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == method && code == 1) {
            UserAddressInfosResult addressInfosResult = (UserAddressInfosResult) resultObject;
            try {
                CacheUtil.saveObject(addressInfosResult.list, CacheUtil.getRootDir() + "/.com.first/address.cache");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.image_close).setOnClickListener(this);

        priceText = (TextView) findViewById(R.id.txt_per_price);

        titleText = (TextView) findViewById(R.id.txt_title);
        descText = (TextView) findViewById(R.id.txt_des);

        sourceText = (TextView) findViewById(R.id.txt_source);
        sourceLinkText = (TextView) findViewById(R.id.txt_source_link);
        estimatePriceText = (TextView) findViewById(R.id.txt_estimate_price);
        postageText = (TextView) findViewById(R.id.txt_postage_price);
        arrivalText = (TextView) findViewById(R.id.txt_arrival_time);

        buyButton = (TextView) findViewById(R.id.txt_buy);
        buyButton.setOnClickListener(this);

        //轮播图
        this.indicatorGroup = (RadioGroup) findViewById(R.id.home_group);
        this.picPager = (ViewPagerPro) findViewById(R.id.home_pager);

        // 更改控件的 宽度， 一半一半
        int margin = DisplayUtil.dip2px(this, 33.0F);
        // The two source boxes split the screen width minus a 33dp margin, using integer division;
        // at 1080px and density 3, (1080 - 99) / 2 = 490px each.
        int btnContainerWidth = (DisplayUtil.getScreenWidth(this) - margin) / 2;
        findViewById(R.id.ll_source).getLayoutParams().width = btnContainerWidth;
        findViewById(R.id.ll_source_link).getLayoutParams().width = btnContainerWidth;

        // 对轮播图 控件 设置宽高
        Point point = DisplayUtil.getScreenSize(this);
        int picWidth = point.x;
        //宽高比例为： 640:460
        int picHeight = picWidth * 460 / 640;

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_pics);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl
                .getLayoutParams();
        params.height = picHeight;
        params.width = picWidth;
        rl.setLayoutParams(params);
    }

    private void bindData() {
        if (null == grouponResult) {
            return;
        }

        Post post = grouponResult.post;
        titleText.setText(post.title);
        descText.setText(post.description);

        PostExtData extData = post.postExtData;
        // Postage is added to the estimate before formatting, so the headline price is a single
        // formatted total, while the two lines below show each part on its own.
        priceText.setText("￥" + PriceFormatter.formatPrice(extData.estimatePrice + extData.internationalPostage));
        estimatePriceText.setText("￥" + PriceFormatter.formatPrice(extData.estimatePrice));
        postageText.setText("￥" + PriceFormatter.formatPrice(extData.internationalPostage));
        arrivalText.setText(extData.arrivalTime + "天");

        // A null or empty source leaves just the label with nothing after it.
        String source = TextUtils.isEmpty(extData.source) ? "" : extData.source;
        sourceText.setText("来源地: " + source);

        // Three outcomes: with no channel the link row is hidden; an http channel becomes
        // clickable with its layout text kept; any other channel is shown as plain text with no
        // listener attached here.
        if (TextUtils.isEmpty(extData.buyChannel)) {
            sourceLinkText.setVisibility(View.GONE);
        } else {
            sourceLinkText.setVisibility(View.VISIBLE);
            if (extData.buyChannel.startsWith("http")) {
                sourceLinkText.setOnClickListener(this);
            } else {
                sourceLinkText.setText(extData.buyChannel);
            }
        }

        // The cover picture always comes first, followed by itemPics in order, so the list holds
        // at least one URL and carousel index 0 is the cover.
        ArrayList<String> url = new ArrayList<>();
        url.add(grouponResult.post.firstPic);
        for (ItemPic pic : grouponResult.post.itemPics) {
            url.add(pic.picUrl);
        }
        // 设置图片
        showPics(url);

        if (grouponResult.post.status == 2 || grouponResult.post.status == 3) {
            onUnavailable();
        }
    }

    private void onUnavailable() {
    }

    private void showSpecDialog() {
        // A new dialog is built only when none exists or the last one is closed, so repeated taps
        // don't stack dialogs; each new one picks up the current grouponResult.
        if (specDialog == null || !specDialog.isShowing()) {
            specDialog = new GrouponSpecDialog(GrouponPersonalDetailActivity.this, grouponResult, 2, PriceFormatter.parseTime(grouponResult.serverTime));
            specDialog.showAtLocation(buyButton, Gravity.CENTER, 0, 0);
        }
    }

    private void loadData() {
        // The spinner is closed in updateUI when the detail response arrives, whether it succeeded
        // or failed.
        showProgress(-1);
        EasyMap request = new EasyMap();
        request.put("id", postId);
        request.put("user_id", userId);
        RequestSender.getInstance(this).sendRequest(HostSet.GET_GROUPON_ASSISTANT, GrouponResult.class, this, request);

        try {
            // The address request is sent only when the cache file holds nothing and a user is
            // logged in. An exception from the cache read is printed and skips the request.
            if (null == CacheUtil.readObject(CacheUtil.getRootDir() + "/.com.first/address.cache") &&
                    null != getLoginUser()) {
                RequestSender.getInstance(this).sendRequest(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ViewPagerPro picPager;
    PicPagerAdapter picAdapter;
    RadioGroup indicatorGroup;
    // 轮播图》页面
    private List<View> pageViews = new ArrayList<View>();

    /***
     * 展示图片
     *
     * @param url
     */
    private void showPics(ArrayList<String> url) {
        final ArrayList<String> urls = url;
        pageViews.clear();

        for (int i = 0; i < urls.size(); i++) {
            ImageView iv = new ImageView(this);
            // Each page uses the same 640:460 size that initViews gave the carousel container, so
            // one image fills the pager.
            Point point = DisplayUtil.getScreenSize(this); // x is width
            int picWidth = point.x;
            //宽高比例为： 640:460
            int picHeight = picWidth * 460 / 640;

            iv.setLayoutParams(new ViewGroup.LayoutParams(picWidth, picHeight));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(urls.get(i), iv, DisplayUtil.imageOptions);
            // The index tag matches the image's position in urls, so the preview opens on the
            // image that was tapped.
            iv.setTag(i);

            // 点击，查看大图页面
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**
                     * 打开展示大图页面
                     */
                    Intent intent = new Intent(GrouponPersonalDetailActivity.this,
                            PicPreviewZoomActivity.class);
                    intent.putExtra("position", (int) v.getTag());
                    intent.putStringArrayListExtra("urls", urls);
                    go(intent);
                }
            });
            pageViews.add(iv);

            // add small circul
            RadioButton button = new RadioButton(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DisplayUtil.dip2px(this, 8.0F), DisplayUtil.dip2px(this, 8.0F));
            params.setMargins(DisplayUtil.dip2px(this, 10.0F), 0, DisplayUtil.dip2px(this, 10.0F),
                    0);
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.bg_home_circle);
            button.setButtonDrawable(getResources().getDrawable(
                    R.drawable.transparent));
            // One dot is added per image, in page order, so onPageSelected can check the dot with
            // the same index as the page.
            indicatorGroup.addView(button);
        }

        // 对ViewPager的控制
        picAdapter = new PicPagerAdapter(pageViews);
        picPager.setAdapter(picAdapter);
        picPager.setCurrentItem(0);
        // Swipe tracking and autoplay start only with two or more images; a single image locks the
        // pager instead.
        if (urls.size() > 1) {
            picPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageSelected(int index) {
                    // 选中新的小点
                    ((RadioButton) indicatorGroup.getChildAt(index))
                            .setChecked(true);
                }
            });
            // Starts the autoplay loop; each MSG_NEXT re-posts itself 4 seconds later.
            handler.sendEmptyMessageDelayed(MSG_NEXT, 4000);
        } else {
            picPager.setCanScroll(false);
        }
        ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);
    }

    /**
     * What-code for the carousel autoplay step, which both showPics and handleMessage use.
     */
    private static final int MSG_NEXT = 5;
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NEXT:
                    // 自动播放
                    int next = picPager.getCurrentItem() + 1;
                    // Wraps back to the first page; with 3 pages on index 2, next is 3, which is
                    // at least the count, so it resets to 0.
                    if (next >= picAdapter.getCount()) {
                        next = 0;
                    }
                    picPager.setCurrentItem(next);
                    handler.sendEmptyMessageDelayed(MSG_NEXT, 4000);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops every pending MSG_NEXT so the self-posting autoplay loop stops with the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
