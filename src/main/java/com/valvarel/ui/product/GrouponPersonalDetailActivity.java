/*
 * Shows an item detail screen: mainCode reads post_id and user_id from the launching intent, sizes
 * the layout in initViews, then loadDetail asks the server for the detail and, when no address
 * cache file exists and a user is logged in, for the user's address list. Both responses come back
 * through updateUI, which stores the detail and calls bindDetail to fill the texts and build the
 * picture carousel in showPics, or writes the address list to the cache file. The carousel
 * advances itself through pageHandler messages with what 5, every 4000 ms. The buy button requires
 * a logged-in user, then opens either a subclass chooser popup or the order screen directly.
 */
package com.valvarel.ui.product;

import android.content.Intent;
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
import com.valvarel.adapter.LoopPagerAdapter;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.GalleryActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.purchase.SubmitOrderActivity;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ChooseSubclassPopup;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ViewPagerPro;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GrouponPersonalDetailActivity extends BaseActivity{

    /**
     * Kept so showPopup can tell whether a chooser is already on screen before creating another.
     */
    private ChooseSubclassPopup popup;
    /**
     * Stays null until the detail request succeeds; bindDetail and the buy click both check it
     * before use.
     */
    private GrouponResult detail;
    private TextView priceText;
    private TextView titleText;
    private TextView descText;
    private TextView estimatePriceText;
    private TextView postageText;
    private TextView arrivalText;
    private TextView sourceText;
    private TextView sourceLinkText;
    private TextView buyButton;
    private ViewPagerPro viewPager;
    private LoopPagerAdapter pagerAdapter;
    private RadioGroup indicatorGroup;
    /**
     * Holds one ImageView per picture; showPics clears it before refilling, and the
     * LoopPagerAdapter pages over this same list.
     */
    private List<View> pageViews=new ArrayList<View>();
    private int postId;
    private int userId;
    /**
     * Runs on the main thread; a message with what 5 moves the pager one page forward, wrapping
     * with the adapter count, so with a count of 3, page 2 goes back to page 0.
     */
    Handler pageHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==5){
                viewPager.setCurrentItem((viewPager.getCurrentItem()+1)%pagerAdapter.getCount());
            }
        }
    };
    private void initViews(){
        findViewById(R.id.image_close).setOnClickListener(this);
        priceText=(TextView)findViewById(R.id.txt_per_price);
        titleText=(TextView)findViewById(R.id.txt_title);
        descText=(TextView)findViewById(R.id.txt_des);
        sourceText=(TextView)findViewById(R.id.txt_source);
        sourceLinkText=(TextView)findViewById(R.id.txt_source_link);
        estimatePriceText=(TextView)findViewById(R.id.txt_estimate_price);
        postageText=(TextView)findViewById(R.id.txt_postage_price);
        arrivalText=(TextView)findViewById(R.id.txt_arrival_time);
        buyButton=(TextView)findViewById(R.id.txt_buy);
        buyButton.setOnClickListener(this);
        indicatorGroup =(RadioGroup)findViewById(R.id.home_group);
        viewPager=(ViewPagerPro)findViewById(R.id.home_pager);
        // The two source blocks each get half of the screen width left after a 33 dp centre gap;
        // for example, a 1080 px screen and 99 px for the gap gives (1080 - 99) / 2 = 490 px each.
        final int buttonWidth = ViewUtils.dpToPx(this, 33.0F);
        int margin = (ViewUtils.getActivityScreenWidth(this) - buttonWidth) / 2;
        findViewById(R.id.ll_source).getLayoutParams().width = margin;
        findViewById(R.id.ll_source_link).getLayoutParams().width = margin;
        int width = ViewUtils.getScreenSize(this).x;
        // Picture area keeps a 640:460 ratio of the screen width, so 1080 px wide gives 1080 * 460
        // / 640 = 776 px high after integer division.
        int height = width * 460 / 640;
        RelativeLayout rlPics = (RelativeLayout) findViewById(R.id.rl_pics);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlPics.getLayoutParams();
        params.height = height;
        params.width = width;
        rlPics.setLayoutParams(params);

    }
    /**
     * Builds one page and one indicator dot per URL; the dot order matches the page order, so a
     * page index maps straight to a dot index.
     */
    private void showPics(final ArrayList<String> pics){
        pageViews.clear();
        for (int j = 0; j < pics.size(); j++) {
            ImageView view = new ImageView(this);
            int width = ViewUtils.getScreenSize(this).x;
            int height = width * 460 / 640;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            view.setLayoutParams(params);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Image loading is started here and fills the view later, so pages can appear before
            // their pictures do.
            ImageLoader.getInstance().displayImage(pics.get(j),
                    view, ViewUtils.defaultOptions);
            // The tag stores the picture index so a tap opens GalleryActivity on the same picture,
            // with the full URL list passed along.
            view.setTag(j);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(v.getTag().toString())) {
                        int tag = (Integer) v.getTag();
                        go(new Intent(GrouponPersonalDetailActivity.this,
                                GalleryActivity.class).putStringArrayListExtra("extra_url_list", pics).putExtra(
                                "extra_position", tag));
                    }
                }
            });
            pageViews.add(view);
            final RadioButton button = new RadioButton(this);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(this, 8.0F), ViewUtils.dpToPx(this, 8.0F));
            buttonParams.setMargins(ViewUtils.dpToPx(this, 10.0F), 0, ViewUtils.dpToPx(this, 10.0F), 0);
            button.setLayoutParams(buttonParams);
            button.setBackgroundResource(R.drawable.bg_home_circle);
            button.setButtonDrawable(getResources().getDrawable(R.drawable.transparent));
            indicatorGroup.addView(button);
        }

        // 设置ViewPager的adapter
        pagerAdapter = new LoopPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Swiping and the 4-second auto-advance are only set up for more than one picture; a
        // single picture gets scrolling turned off instead.
        if (pics.size() > 1) {
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    ((RadioButton) indicatorGroup.getChildAt(position % pics.size())).setChecked(true);
                    // Clearing the pending message before queuing a new one restarts the 4-second
                    // timer after each page change, manual or automatic, instead of stacking
                    // advances.
                    pageHandler.removeMessages(5);
                    pageHandler.sendEmptyMessageDelayed(5,4000);
                }
            });
            pageHandler.sendEmptyMessageDelayed(5, 4000);

        } else {
            viewPager.setCanScroll(false);

        }
        ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);

    }
    private void loadDetail(){
        // The progress indicator is dismissed in updateUI when the detail response arrives,
        // whether it succeeded or not.
        showProgress(-1);
        EasyMap easyMap=new EasyMap();
        easyMap.put("id", postId);
        easyMap.put("user_id",userId);
        RequestManager.getInstance(this).request(HostSet.GET_GROUPON_ASSISTANT, GrouponResult.class, this,new Object[]{easyMap});
        try{
            //load地址信息
            Object obj = FileUtils.readObjectFromPath(getFilesDir() + "/.com.first/address.cache");
            // The address request is only sent when the cache file is missing and someone is
            // logged in; a read failure is printed and ignored, since the detail request has
            // already gone out.
            if (obj == null) {
                if (getCurrentUser() != null) {
                    EasyMap map = new EasyMap();
                    RequestManager.getInstance(this)
                            .request(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, map);

                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    private void bindDetail(){
        if(detail!=null) {
            Post post = detail.post;
            titleText.setText(post.title);
            descText.setText(post.description);
            PostExtData ext = post.postExtData;
            // The headline price is the estimate plus international postage, for example 100 + 20
            // gives 120 before formatting.
            priceText.setText("￥"+CommonUtils.formatPrice(ext.estimatePrice + ext.internationalPostage)); //总价
            estimatePriceText.setText("￥" + CommonUtils.formatPrice(ext.estimatePrice)); //参考价
            postageText.setText("￥" + CommonUtils.formatPrice(ext.internationalPostage));
            arrivalText.setText(ext.arrivalTime + "天");
            final String srcArea = TextUtils.isEmpty(ext.source) ? "" : ext.source;
            sourceText.setText("来源地: " + srcArea);
            if (TextUtils.isEmpty(ext.buyChannel)) {
                sourceLinkText.setVisibility(View.GONE);
            } else {
                sourceLinkText.setVisibility(View.VISIBLE);
                // A value starting with "http" becomes a clickable link that opens WebActivity,
                // and its text is left as set in the layout; any other value is only shown as
                // text.
                if (ext.buyChannel.startsWith("http")) {
                    sourceLinkText.setOnClickListener(this);
                } else {
                    sourceLinkText.setText(ext.buyChannel);

                }

            }
            // The main picture goes first and the item pictures follow, so gallery positions line
            // up with this order.
            ArrayList<String> morePic=new ArrayList<String>();
            morePic.add(detail.post.firstPic);
            for(ItemPic itemPic:detail.post.itemPics){
                morePic.add(itemPic.picUrl);
            }
            showPics(morePic);
            // Status values 2 and 3 are routed to handleStatusChange after the pictures are shown.
            if (detail.post.status == 2 || detail.post.status == 3) {
                handleStatusChange();

            }

        }
    }
    private void handleStatusChange(){

    }
    private void showPopup() {
        // A new chooser is only built when none exists or the last one has been dismissed, so
        // repeated taps do not stack popups.
        if (popup == null || !popup.isShowing()) {
            popup = new ChooseSubclassPopup(this, detail,2,CommonUtils.parseTimestamp(detail.serverTime));
            popup.showAtLocation(this.buyButton, Gravity.CENTER, 0, 0);
        }
    }
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_groupon_personal_detail);
        Intent intent = getIntent();
        // Both extras must be present; otherwise postId and userId stay 0 and loadDetail sends
        // those zeros.
        if(intent!=null&&intent.hasExtra("post_id")&&intent.hasExtra("user_id")){
            postId=intent.getIntExtra("post_id",0);
            userId=intent.getIntExtra("user_id",0);
        }
        if(actionbar!=null)
            actionbar.hide();
        initViews();
        loadDetail();
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.image_close:
                finish();
                break;
            case R.id.txt_buy:
                // Login is checked from SharedPrefs; without a user only the login prompt appears,
                // and nothing else happens.
                if (SharedPrefs.getUser(this) == null) {
                    LoginPromptPopup popup = new LoginPromptPopup(this);
                    popup.showAtLocation(buyButton, Gravity.CENTER, 0, 0);
                } else if (detail != null) {
                    // With subclasses the choice is left to the popup; with none, an order for a
                    // single unit of item type 2 is opened right away.
                    if(detail.postSubClassList!=null&&detail.postSubClassList.size()>0){
                        showPopup();
                    }else {
                        Intent subOrderIntent = new Intent(this, SubmitOrderActivity.class);
                        subOrderIntent.putExtra("param_count_array", new int[]{1});
                        subOrderIntent.putExtra("param_groupon_detail", detail);
                        subOrderIntent.putExtra("param_item_type", 2);
                        startActivity(subOrderIntent);
                    }

                }
                break;
            case R.id.txt_source_link:
                // Reports the link click to the server with code 1015 and the post id before
                // opening the link; updateUI does not handle this request's response.
                EasyMap easyMap=new EasyMap();
                easyMap.put("code",1015);
                easyMap.put("biz_json","{post_id:"+postId+"}");
                RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, easyMap);

                String srcLink = detail.post.postExtData.buyChannel;
                Intent clickIntent = new Intent(this, WebActivity.class);
                clickIntent.putExtra("url", srcLink);
                go(clickIntent);
                break;
        }
    }

    @Override
    public void updateUI(Object data, int id, int result) {
        // The two response checks are separate ifs keyed on the request code; a result of 1 means
        // success, and any other result carries a message string in data.
        if(HostSet.GET_GROUPON_ASSISTANT.getCode()==id){
            dismissProgress();
            if(result==1){
                detail=(GrouponResult)data;
                bindDetail();
            }else {
                showTips((String)data);
            }
        }

        // Saves the list to the same path loadDetail reads, so later visits skip the address
        // request; a write failure is only printed.
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == id) {
            if (result == 1) {
                UserAddressInfosResult addressResult = (UserAddressInfosResult) data;
                try {
                    FileUtils.writeObjectToFile(addressResult.list, getFilesDir()
                            + "/.com.first/address.cache");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued advance so the handler does not touch the pager after the activity is
        // gone.
        pageHandler.removeMessages(5);
        super.onDestroy();
    }

}
