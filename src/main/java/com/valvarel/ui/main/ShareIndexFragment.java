/*
 * Shows a paged feed of share posts in a RecyclerView with pull-to-refresh, an optional
 * auto-rotating banner header, in-place like toggling and navigation to detail and goods screens.
 * mainCode builds the list and calls onRefresh, which goes through loadIndexData to send a request
 * with this fragment as the callback. updateUI receives the page, creates the adapter and banner
 * once, then appends or replaces items. onItemBind fills each row from items, and a scroll
 * listener requests the next page when the end is reached. The banner Timer runs off the main
 * thread and only changes the shared page counter, posting to bannerHandler to move the pager on
 * the main thread; onDestroy stops both.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Board;
import com.valvarel.model.Comment;
import com.valvarel.model.ShareIndexItem;
import com.valvarel.model.result.BuyShareIndexResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.LoginPromptPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own refresh, click, touch and row-bind listener, so the callbacks below share the
 * same fields.
 */
public class ShareIndexFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener,View.OnTouchListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Holds ShareIndexItem objects, which are cast back in onItemBind and loadIndexData; the same
     * list is passed to the adapter, so every change is followed by notifyDataSetChanged.
     */
    private List<Object> items = new ArrayList<>();
    private HeaderRecyclerAdapter adapter;
    /**
     * Stops the scroll listener from sending several next-page requests at once; it is cleared
     * only when a non-empty page arrives or a request fails.
     */
    private boolean isLoading = false;
    private LinearLayoutManager layoutManager;
    /**
     * Offset sent as start_row: 0 means the first page, and updateUI then replaces items;
     * otherwise it is set to items.size() before a next-page request.
     */
    private int startRow = 0;
    private ViewPager bannerPager;
    private RadioGroup bannerIndicator;
    private LayoutInflater inflater;
    private Timer bannerTimer;
    /**
     * Static, so the value is shared by every instance and outlives the fragment; it is written
     * both by the timer thread and by onPageSelected.
     */
    private static int currentBannerPage;
    private ImageView backToTopButton;
    /**
     * Image scale factor passed to buildImageUrl, computed in mainCode and at least 1.
     */
    private int density ;

    /**
     * Created without a Looper, so it binds to the thread that builds the fragment and runs the
     * timer's page changes there; a message with what 0 carries the board count in arg1.
     */
    private Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                // The modulo keeps the index inside the board count, e.g. 3 boards with counter 2
                // select page 2 and dot 2.
                bannerPager.setCurrentItem(currentBannerPage % msg.arg1, true);
                ((RadioButton) bannerIndicator.getChildAt(currentBannerPage % msg.arg1)).setChecked(true);
            }
        }
    };

    /**
     * Builds the banner header: one ImageView page and one indicator dot per board, with the pager
     * sized to the screen width at a 750:218 ratio. Called only when boards is non-null and
     * non-empty, which the loop and getChildAt(0) rely on.
     */
    private View buildBannerView(BuyShareIndexResult result) {
        View v = inflater.inflate(R.layout.home_sub_banner, null);
        bannerIndicator = (RadioGroup) v.findViewById(R.id.home_group);
        bannerPager = (ViewPager) v.findViewById(R.id.sub_banner_pager);

        final List<Board> boards = result.boards;

        // A single board gets no indicator dots, and the auto-rotate timer below also needs more
        // than one board.
        if (boards != null && boards.size() > 1) {
            bannerIndicator.setVisibility(View.VISIBLE);
        } else {
            bannerIndicator.setVisibility(View.GONE);
        }

        // Lets onTouch turn off pull-to-refresh while the banner is being dragged.
        bannerPager.setOnTouchListener(this);

        int screenWidth = ViewUtils.getScreenSize ( mActivity ).x;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerPager.getLayoutParams();

        params.width = screenWidth;
        // Integer math, e.g. a 1080 px wide screen gives 1080 * 218 / 750 = 313 px high.
        params.height = screenWidth * 218 / 750;
        bannerPager.setLayoutParams(params);

        // Clears old dots so there is exactly one dot per board and dot indexes match page
        // indexes.
        bannerIndicator.removeAllViews();
        List<View> views = new ArrayList<>();

        for (int i = 0; i < boards.size(); i++) {
            ImageView img = new ImageView(mActivity);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = CommonUtils.buildImageUrl(boards.get(i).getPicUrl(), 750, 218, density);
            ImageLoader.getInstance().displayImage(url, img, ViewUtils.defaultOptions);
            // The target URL is kept in the tag and read back on click to open JumpActivity with
            // it.
            img.setTag(boards.get(i).getTargetUrl());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(new Intent(mActivity, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, v.getTag().toString()));
                }
            });
            views.add(img);
            RadioButton rb = new RadioButton(mActivity);
            rb.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(mActivity, 6.0F), ViewUtils.dpToPx(mActivity, 6.0F)));
            rb.setBackgroundResource(R.drawable.bg_home_circle);
            // A transparent button drawable leaves only the circle background visible as the dot.
            rb.setButtonDrawable(mActivity.getResources().getDrawable(R.drawable.transparent));
            bannerIndicator.addView(rb);
        }

        ((RadioButton) bannerIndicator.getChildAt(0)).setChecked(true);

        BannerPagerAdapter adapter = new BannerPagerAdapter(views);
        // Keeping every page offscreen-alive means destroyItem is not reached for pages within the
        // count while the pager is shown.
        bannerPager.setOffscreenPageLimit(adapter.getCount());
        bannerPager.setAdapter(adapter);
        // Restores the shared counter, which may come from an earlier instance; ViewPager clamps
        // an index past the last page.
        bannerPager.setCurrentItem(currentBannerPage, true);
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the swiped-to page so the timer continues from there instead of jumping
                // back.
                currentBannerPage = position;
                ((RadioButton) bannerIndicator.getChildAt(currentBannerPage % boards.size())).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The null check means only one timer is started per fragment, firing first after 5 s and
        // then every 5 s.
        if (bannerTimer == null && boards.size() > 1) {
            bannerTimer = new Timer();
            bannerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and wraps to 0, e.g. with 3 boards the counter goes
                    // 1, 2, 0, 1.
                    currentBannerPage++;

                    if (currentBannerPage >= boards.size()) {
                        currentBannerPage = 0;
                    }

                    // Views are not touched here; the handler does it on its own thread, using
                    // arg1 as the board count for the modulo.
                    Message m = new Message();
                    m.what = 0;
                    m.arg1 = boards.size();
                    bannerHandler.sendMessage(m);
                }
            }, 5000, 5000);
        }

        return v;
    }
    
    /**
     * Pages are a fixed list of prebuilt views and each page object is the view itself, so
     * isViewFromObject compares by identity.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        List<View> pages;
        
        public BannerPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            container.removeView(pages.get(position));

        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Picks the red or plain thumb drawable on the left from the item's current like flag.
     */
    private void setLikeIcon(TextView view, ShareIndexItem item) {
        view.setCompoundDrawablesWithIntrinsicBounds(item.isLike ? R.drawable.zan_red : R.drawable.zan, 0, 0, 0);
    }

    /**
     * Requests 10 items from startRow; the result returns through updateUI under the
     * FIND_INDEX_DATAS code.
     */
    private void loadIndexData() {
        EasyMap param = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", 10);

        // For later pages the first item's createTime is sent as anchor_id so paging stays tied to
        // the list as first loaded; startRow > 0 is only set from items.size(), so items.get(0)
        // exists here.
        if (startRow > 0) {
            param.put("anchor_id", ((ShareIndexItem) items.get(0)).buyShare.createTime);
        }

        RequestManager.getInstance(mActivity).sendRequest(HostSet.FIND_INDEX_DATAS, BuyShareIndexResult.class, this, param);
    }

    /**
     * Reads the row from items by position, leaving the item argument unused. Rows are reused, so
     * each branch sets visibility both ways to clear the previous item's state.
     */
    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder itemHolder, Object item, int position) {
        final ShareIndexItem itemUp = (ShareIndexItem) items.get(position);

        // Views tagged with the share id are routed to onClick, which reads the tag back as an
        // int.
        itemHolder.others.get(0).setTag(itemUp.buyShare.id);
        itemHolder.others.get(0).setOnClickListener(this);
        ImageLoader.getInstance().displayImage(itemUp.user.getHeadUrl(), itemHolder.images.get(0), ViewUtils.defaultOptions);
        // The main picture is made square: screen width minus 10 dp for both sides.
        int width = ViewUtils.getActivityScreenWidth(mActivity) - ViewUtils.dpToPx(mActivity, 10.0F);
        LinearLayout.LayoutParams nParams = (LinearLayout.LayoutParams) itemHolder.others.get(1).getLayoutParams();
        nParams.width = width;
        nParams.height = width;
        ImageLoader.getInstance().displayImage(itemUp.buyShare.firstPic, itemHolder.images.get(1), ViewUtils.defaultOptions);

        // Only recommendLevel 2 shows the badge image.
        if (itemUp.buyShare.recommendLevel == 2) {
            itemHolder.images.get(2).setVisibility(View.VISIBLE);
        } else {
            itemHolder.images.get(2).setVisibility(View.GONE);
        }

        itemHolder.texts.get(0).setText(itemUp.user.getNickName());

        if (itemUp.buyShare.type == 2) {
            itemHolder.texts.get(1).setVisibility(View.VISIBLE);
            itemHolder.texts.get(1).setText("种草资讯");
            itemHolder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_type_left_line_red, 0, 0, 0);
        } else if (itemUp.buyShare.type == 1) {
            itemHolder.texts.get(1).setVisibility(View.VISIBLE);
            itemHolder.texts.get(1).setText("晒单推荐");
            itemHolder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_type_left_line_orange, 0, 0, 0);
        } else {
            // INVISIBLE rather than GONE keeps the label's space for types other than 1 and 2.
            itemHolder.texts.get(1).setVisibility(View.INVISIBLE);
        }

        itemHolder.texts.get(2).setText(CommonUtils.getTimeAgo(itemUp.buyShare.updateTime));

        if (TextUtils.isEmpty(itemUp.buyShare.title)) {
            itemHolder.texts.get(3).setVisibility(View.GONE);
        } else {
            itemHolder.texts.get(3).setVisibility(View.VISIBLE);
            itemHolder.texts.get(3).setText(itemUp.buyShare.title);
        }

        if (TextUtils.isEmpty(itemUp.buyShare.description)) {
            itemHolder.texts.get(4).setVisibility(View.GONE);
        } else {
            itemHolder.texts.get(4).setVisibility(View.VISIBLE);
            itemHolder.texts.get(4).setText(itemUp.buyShare.description);
        }

        View goodItem = itemHolder.others.get(2);

        // The product card is shown only for exactly one product with product data present; the
        // whole item is put in the tag because the goods click needs both product and share
        // fields.
        if (itemUp.buyShare.productCount == 1 && itemUp.product != null) {
            goodItem.setVisibility(View.VISIBLE);
            goodItem.setTag(itemUp);
            goodItem.setOnClickListener(this);
            itemHolder.texts.get(5).setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(itemUp.product.firstPic, (ImageView) goodItem.findViewById(R.id.image_good_pic), ViewUtils.defaultOptions);
            ((TextView) goodItem.findViewById(R.id.txt_goods_name)).setText(itemUp.product.name);
            ((TextView) goodItem.findViewById(R.id.txt_price)).setText("¥" + CommonUtils.formatPrice(Integer.valueOf(itemUp.product.price)));
            ((TextView) goodItem.findViewById(R.id.txt_link)).setText(itemUp.supplier.getName());
        } else {
            goodItem.setVisibility(View.GONE);

            // A count of 0 or 1 with no product data hides both the card and the count text; 2 or
            // more shows only the count.
            if (itemUp.buyShare.productCount <= 1) {
                itemHolder.texts.get(5).setVisibility(View.GONE);
            } else {
                itemHolder.texts.get(5).setVisibility(View.VISIBLE);
                itemHolder.texts.get(5).setText(itemUp.buyShare.productCount + "件关联商品");
            }
        }

        itemHolder.texts.get(6).setText(CommonUtils.formatCountWan(itemUp.commentCount));
        itemHolder.texts.get(6).setTag(itemUp.buyShare.id);
        itemHolder.texts.get(6).setOnClickListener(this);
        itemHolder.texts.get(7).setText(CommonUtils.formatCountWan(itemUp.likeCount));
        setLikeIcon(itemHolder.texts.get(7), itemUp);
        // Needs a logged-in user, otherwise a login prompt is shown. The like state is updated
        // locally at once, without waiting for the response, and written into the item so a rebind
        // shows the same state.
        itemHolder.texts.get(7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUser() == null) {
                    new LoginPromptPopup(getActivity()).showAtLocation(refreshLayout, Gravity.BOTTOM, 0, 0);
                    return;
                }

                EasyMap param = EasyMap.call().chainPut("share_id", itemUp.buyShare.id);

                // e.g. a liked item with count 5 sends a cancel request and shows 4 unliked; an
                // unliked one sends a create request and goes up by one.
                if (itemUp.isLike) {
                    RequestManager.getInstance(mActivity).sendRequest(HostSet.CANCEL_SHARE_LIKE, EasyMap.class, ShareIndexFragment.this, param);
                    --itemUp.likeCount;
                } else {
                    RequestManager.getInstance(mActivity).sendRequest(HostSet.CREATE_SHARE_LIKE, EasyMap.class, ShareIndexFragment.this, param);
                    ++itemUp.likeCount;
                }

                itemUp.isLike = !itemUp.isLike;
                setLikeIcon((TextView) v, itemUp);
                itemHolder.texts.get(7).setText(CommonUtils.formatCountWan(itemUp.likeCount));
            }
        });

        itemHolder.texts.get(8).setText(CommonUtils.formatCountWan(itemUp.viewCount));

        // The first comment row and its container (others 5) need at least one comment; the second
        // row below needs at least two.
        if (itemUp.commentList != null && itemUp.commentList.size() > 0) {
            itemHolder.others.get(5).setVisibility(View.VISIBLE);
            View cmt1 = itemHolder.others.get(3);
            cmt1.setTag(itemUp.buyShare.id);
            cmt1.setOnClickListener(this);
            cmt1.setVisibility(View.VISIBLE);
            Comment comment = itemUp.commentList.get(0);
            ImageLoader.getInstance().displayImage(comment.headPic, (ImageView) cmt1.findViewById(R.id.circle_pic));
            TextView txtNickname = (TextView) cmt1.findViewById(R.id.txt_nickname) ;
            String nickName = comment.nickname ;
            
            // The current user's own comments show "我" as the name, and replies to the current
            // user end in "回复 我"; with no user logged in, names are shown as received.
            if (getUser() != null && getUser().getId() == comment.userId) {
                nickName = "我" ;
            }
            
            if (TextUtils.isEmpty(comment.replyToUserNickname)) {
                txtNickname.setText(nickName);
            } else if (getUser() != null && comment.replyToUserId == getUser().getId()) {
                txtNickname.setText(nickName + " 回复 我");
            } else {
                txtNickname.setText(nickName + " 回复 " + comment.replyToUserNickname);
            }

            TextView txtV = ((TextView) cmt1.findViewById(R.id.txt_comment));
            txtV.setMaxLines(2);
            txtV.setText(comment.content);
        } else {
            itemHolder.others.get(3).setVisibility(View.GONE);
            itemHolder.others.get(5).setVisibility(View.GONE);
        }

        if (itemUp.commentList != null && itemUp.commentList.size() > 1) {
            View cmt2 = itemHolder.others.get(4);
            cmt2.setTag(itemUp.buyShare.id);
            cmt2.setOnClickListener(this);
            cmt2.setVisibility(View.VISIBLE);
            Comment comment = itemUp.commentList.get(1);
            ImageLoader.getInstance().displayImage(comment.headPic, (ImageView) cmt2.findViewById(R.id.circle_pic));
            TextView txtnick1 = ((TextView) cmt2.findViewById(R.id.txt_nickname));
            String tempNick = comment.nickname ;
            
            if (getUser() != null && getUser().getId() == comment.userId) {
                tempNick = "我" ;
            }

            if (!TextUtils.isEmpty(comment.replyToUserNickname)) {
                if (getUser() != null && comment.replyToUserId == getUser().getId()) {
                    tempNick += " 回复 我";
                } else {
                    tempNick += " 回复 " + comment.replyToUserNickname;
                }
            }

            txtnick1.setText(tempNick);


            TextView txtV2 = ((TextView) cmt2.findViewById(R.id.txt_comment));
            txtV2.setMaxLines(2);
            txtV2.setText(comment.content);
            // With two comments the divider shows under the first row and is hidden under the
            // second; with one comment, the branch below hides the first row's divider.
            cmt2.findViewById(R.id.ll_bottom_line).setVisibility(View.GONE);
            itemHolder.others.get(3).findViewById(R.id.ll_bottom_line).setVisibility(View.VISIBLE);
        } else {
            itemHolder.others.get(4).setVisibility(View.GONE);
            itemHolder.others.get(3).findViewById(R.id.ll_bottom_line).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the list view and starts the first load; the progress shown here is dismissed in
     * updateUI.
     */
    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        this.inflater = inflater;

        // Rounds half the display density, e.g. 3.0 gives (int)(1.5 + 0.5) = 2, 1.0 gives 1, and
        // 0.75 gives (int)0.875 = 0, which the check below raises to 1.
        density = (int) (getActivity().getResources().getDisplayMetrics().density / 2 + 0.5);

        if (density <= 0) {
            density = 1;
        }

        View v = inflater.inflate(R.layout.activity_list, null);
        backToTopButton = (ImageView)  v.findViewById(R.id.image_top) ;
        backToTopButton.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout)  v.findViewById(R.id.base_swipe) ;
        recyclerView = (RecyclerView)  v.findViewById(R.id.base_recycler) ;
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager) ;
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        showProgress(-1);
        onRefresh();

        return v;
    }

    /**
     * Routes clicks by view id. Comment views and the comment count open the detail screen with
     * extra_anchor 1, while the whole row opens it without an anchor; all of them read the share
     * id from the tag.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.include0:
            case R.id.include1:
            case R.id.txt_comment_count:
                intent = new Intent(mActivity, BuyShareDetailActivity.class);
                intent.putExtra("extra_id", (int) v.getTag());
                intent.putExtra("extra_anchor", 1);
                go(intent);
                break;
            case R.id.ll_all:
                intent = new Intent(mActivity, BuyShareDetailActivity.class);
                final int key = (int) v.getTag();
                intent.putExtra("extra_id", key);
                go(intent);
                break;
            // The goods click sends a referrer and key by share type: type 1 gives the id, and
            // type 2 gives the id, or id_title when a title exists, e.g. 42 and "Tea" give
            // "42_Tea". Other types send an empty key list and no referrer.
            case R.id.include_good:
                ShareIndexItem item = (ShareIndexItem) v.getTag();
                intent = new Intent(mActivity, GoodsActivity.class) ;
                intent.putExtra("extra_goods_id", item.product.id);
                List<String> keys = new ArrayList<>();

                if (item.buyShare.type == 1) {
                    intent.putExtra("extra_refer", "PageDiscoverMainShare");
                    keys.add("" + item.buyShare.id);
                } else if (item.buyShare.type == 2) {
                    intent.putExtra("extra_refer", "PageDiscoverMainNews");

                    if (TextUtils.isEmpty(item.buyShare.title)) {
                        keys.add("" + item.buyShare.id);
                    } else {
                        keys.add(item.buyShare.id + "_" + item.buyShare.title);
                    }
                }

                intent.putExtra("extra_key", (ArrayList) keys);
                go(intent);
                break;
            case R.id.image_top:
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                break;
        }
    }

    /**
     * Resetting startRow to 0 makes updateUI replace items rather than append.
     */
    @Override
    public void onRefresh() {
        startRow = 0;
        loadIndexData();
    }

    /**
     * Cancels and nulls the timer, then drops queued handler messages so no page change reaches
     * views after destruction.
     */
    @Override
    public void onDestroy() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

        bannerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //控制轮播图和下拉刷新的冲突，如果没有放开，则不会触发下拉
        if (event.getAction() != android.view.MotionEvent.ACTION_UP && event.getAction() != android.view.MotionEvent.ACTION_CANCEL) {
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }

        // Returning false leaves the event to the ViewPager, so the banner still scrolls.
        return false;
    }

    /**
     * Callback for requests sent with this fragment as listener. Only the feed request is handled;
     * like responses fall through. A type of 1 is treated as data, and any other type shows data's
     * text as a tip.
     */
    @Override
    public void updateUI(final Object data, final int requestCode, final int type){
        if (requestCode == HostSet.FIND_INDEX_DATAS.getCode()) {
            dismissProgress();

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            if (type == 1) {
                BuyShareIndexResult buyShareIndex = (BuyShareIndexResult) data;

                // The adapter, banner header and scroll listener are created on the first
                // successful response only, so later refreshes do not rebuild the banner.
                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(items, R.layout.item_buy_share, new int[]{R.id.ll_all, R.id.rl_pic,
                            R.id.include_good, R.id.include0, R.id.include1, R.id.ll_comment_above, R.id.circle_pic, R.id.image_headpic, R.id.image_selected,
                            R.id.txt_nickname, R.id.txt_type, R.id.txt_time, R.id.txt_title, R.id.txt_des, R.id.txt_goods,
                            R.id.txt_comment_count, R.id.txt_zan_count, R.id.txt_view_count}, this);

                    if (buyShareIndex.boards != null && buyShareIndex.boards.size() > 0) {
                        adapter.setHeaderView(buildBannerView(buyShareIndex));
                    }

                    recyclerView.setAdapter(adapter);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Loads more when the last item is fully visible while scrolling down,
                            // e.g. with 10 items loaded startRow becomes 10 for the next request.
                            if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dy > 0) {
                                if (!isLoading) {
                                    isLoading = true;
                                    startRow = items.size();
                                    loadIndexData();
                                }
                            }

                            // The back-to-top button shows once the first visible position passes
                            // 6; the isShown checks skip repeat visibility changes on every
                            // scroll.
                            if (layoutManager.findFirstVisibleItemPosition() > 6) {
                                if (backToTopButton.isShown()) {
                                    return;
                                }

                                backToTopButton.setVisibility(View.VISIBLE);
                            } else {
                                if (!backToTopButton.isShown()) {
                                    return;
                                }

                                backToTopButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // An empty page leaves items unchanged and leaves isLoading as it was.
                if (buyShareIndex.indexItemList.size() > 0) {
                    isLoading = false;

                    if (startRow == 0) {
                        items.clear();
                    }

                    items.addAll(buyShareIndex.indexItemList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                isLoading = false;
                showTips(data.toString());
            }
        }
    }
}
