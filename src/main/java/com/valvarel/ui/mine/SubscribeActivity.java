/*
 * Shows the user's subscription feed, loaded from the server one page at a time, and switches to a
 * hot-brand recommendation list when the first page brings no subscribed brands. Loads go through
 * loadMySubscribe or loadHotSubscribe to RequestManager, and replies come back to updateUI, which
 * sets mode from the first page's brand list and then fills the shared subscribeList. Both
 * adapters wrap that one list and call back into onItemBind, which binds a row according to mode.
 * The scroll listener, brand popup, pull-to-refresh and reply handler all share startRow, brandId
 * and loading, and every path that reloads from the top sets startRow to 0 before calling
 * loadMySubscribe.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Brand;
import com.valvarel.model.result.HotSubscribeResult;
import com.valvarel.model.result.MySubscribeResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecyclerView recommendRecycler;
    private HeaderRecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the rows of the active mode: SubscribeGood items in mode 0 and HotSubscribe items in
     * mode 1. It is cleared only when a first page arrives, and both adapters read it directly.
     */
    private List<Object> subscribeList = new ArrayList<>();
    // mode 0 lists the user's subscribed goods, mode 1 lists hot brand recommendations
    private int startRow = 0, mode = 0, brandId = 0;
    /**
     * True while a next-page request is pending, and also once every row has been fetched. A first
     * page, a failed reply, or a later page that leaves rows still unfetched sets it back to
     * false.
     */
    private boolean loading = false;
    /**
     * Server time taken from the latest first page and sent as update_time with every later page.
     */
    private String lastUpdateTime;
    /**
     * Brand list from the latest first page. A null or empty list switches to mode 1, and
     * BrandAdapter reads this field each time it binds.
     */
    private List<Brand> brandList;
    /**
     * Built on first use and dropped whenever a new first page arrives, so that a popup is never
     * shown with a stale brand list.
     */
    PopupWindow brandPopup;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我的订阅");
        getTitleView().setOnClickListener(this);
        setRightText("管理").setOnClickListener(this);
        setContentView(R.layout.activity_subscribe);
        recommendRecycler = (RecyclerView) findViewById(R.id.recycler_recommend);
        recommendRecycler.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        // Requests the next page when the last row is fully visible and the list is scrolling
        // down. For example, with 16 rows loaded, position 15 >= 16 - 1 triggers a request with
        // start_row 16. The loading flag stops the same scroll from sending it twice.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                if (lastCompletelyVisibleItemPosition >= itemCount - 1 && dy > 0) {
                    if (!loading) {
                        loading = true;
                        startRow = subscribeList.size();
                        loadMySubscribe();
                    }
                }
            }
        });
        // The first load shows a progress indicator and then takes the same path as
        // pull-to-refresh.
        showProgress(-1);
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 12 matches the manage screen opened from the right action button. When that screen
        // returns OK, the feed reloads from the first row.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            showProgress(-1);
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.actionbar_title:
                // The brand filter popup opens only in mode 0. It is built on first tap and kept
                // for later taps until a first page brings a new brand list.
                if (mode == 0) {
                    if (brandPopup == null) {
                        View brandView = getLayoutInflater().inflate(R.layout.brand_list, null);
                        brandView.findViewById(R.id.txt_all).setOnClickListener(this);
                        RecyclerView brandRecycler = (RecyclerView) brandView.findViewById(R.id.recycler);
                        brandRecycler.setLayoutManager(new LinearLayoutManager(this));
                        brandRecycler.setAdapter(new BrandAdapter());
                        brandPopup = new PopupWindow(brandView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        brandPopup.setOutsideTouchable(true);
                        brandPopup.setBackgroundDrawable(new BitmapDrawable());
                    }
                    brandPopup.showAtLocation(swipeRefresh, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, ViewUtils.dpToPx(this, 60));
                }
                break;

            case R.id.actionbar_right:
                startActivityForResult(new Intent(this, SubscribeManageActivity.class)
                        .putExtra("title", "全部品牌").putExtra("subscribe", 1), 12);
                break;

            // Clears the brand filter. With brandId 0 the request has no value entry, and with
            // startRow 0 the reply is handled as a first page. This view is inflated only inside
            // the popup, so brandPopup is set by the time it is tapped.
            case R.id.txt_all:
                if (brandPopup.isShowing()) {
                    brandPopup.dismiss();
                }
                brandId = 0;
                startRow = 0;
                showProgress(-1);
                loadMySubscribe();
                setTitle("我的订阅");
                break;
        }
    }

    @Override
    public void onRefresh() {
        // startRow 0 makes updateUI treat the reply as a first page, which resets loading, the
        // brand list, the popup and the list contents.
        startRow = 0;
        loadMySubscribe();
    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder itemHolder, Object vm, final int position) {
        if (mode == 0) {
            final MySubscribeResult.SubscribeGood good = (MySubscribeResult.SubscribeGood) subscribeList.get(position);
            itemHolder.others.get(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SubscribeActivity.this, GoodsActivity.class);
                    intent.putExtra("extra_goods_id", good.id);
                    intent.putExtra("extra_refer", "PageSubscribePush");
                    go(intent);
                }
            });
            // Binds the row's picture, brand, formatted update date, name and current price.
            ImageLoader.getInstance().displayImage(good.indexPic, itemHolder.images.get(0), ViewUtils.defaultOptions);
            itemHolder.texts.get(0).setText(good.brand);
            itemHolder.texts.get(1).setText(CommonUtils.formatDate(good.updateTime, null));
            itemHolder.texts.get(2).setText(good.name);
            itemHolder.texts.get(3).setText("¥" + CommonUtils.formatPrice(good.currentPrice));
            // A holder with fewer than five texts has no tag slot, so binding ends after the
            // price.
            if (itemHolder.texts.size() < 5) {
                return;
            }
            // pushType 1 marks a new item. Any other value shows the price drop, for example
            // beforePrice 2500 and currentPrice 1999 give (2500 - 1999) / 100.0 = 5.01, shown with
            // two decimals.
            if (good.pushType == 1)
                itemHolder.texts.get(4).setText("上新");
            else {
                float discount = (good.beforePrice - good.currentPrice) / 100.0F;
                itemHolder.texts.get(4).setText(String.format("降价¥%.2f", discount));
            }
        } else if (mode == 1) {
            final HotSubscribeResult.HotSubscribe hot = (HotSubscribeResult.HotSubscribe) subscribeList.get(position);
            ImageLoader.getInstance().displayImage(hot.brand.picUrl, itemHolder.images.get(0), ViewUtils.defaultOptions);
            itemHolder.texts.get(0).setText(hot.brand.name);
            // pushType 1 and 2 each pick a tag, and any other value clears it, because
            // RecyclerView reuses holders that may still show an old tag.
            if (hot.pushType == 1)
                itemHolder.texts.get(1).setText("上新");
            else if (hot.pushType == 2)
                itemHolder.texts.get(1).setText("降价");
            else
                itemHolder.texts.get(1).setText("");
            updateSubscribeButton(itemHolder.texts.get(2), hot.brand.subscribe);
            itemHolder.texts.get(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the brand's subscribe flag locally and sends the matching create or
                    // cancel request, a list with one entry of type 1 holding the brand id. The
                    // button is redrawn at once, without waiting for the reply.
                    List<EasyMap> maps = new ArrayList<>();
                    EasyMap map = EasyMap.call().chainPut("type", 1)
                            .chainPut("value", hot.brand.id);
                    maps.add(map);
                    if (hot.brand.subscribe == 0) {
                        hot.brand.subscribe = 1;
                        RequestManager.getInstance(SubscribeActivity.this).sendRequest(HostSet.CREATE_SUBSCRIBE, EasyMap.class, SubscribeActivity.this, maps);
                    } else {
                        hot.brand.subscribe = 0;
                        RequestManager.getInstance(SubscribeActivity.this).sendRequest(HostSet.CANCEL_SUBSCRIBE, EasyMap.class, SubscribeActivity.this, maps);
                    }
                    updateSubscribeButton(itemHolder.texts.get(2), hot.brand.subscribe);
                }
            });
            // Splits the screen width, minus 71dp, into three cells. For example, 1080px at a
            // density of 3 gives (1080 - 213) / 3 = 289px per cell.
            int width = (ViewUtils.getActivityScreenWidth(this) - ViewUtils.dpToPx(this, 71)) / 3;
            for (int i = 0; i < hot.recommendGoodList.size() && i < 3; i++) {
                onBindRecommendItem(itemHolder, hot.recommendGoodList.get(i), i, width);
            }
            // Hides the cells that have no goods. For example, a brand with one recommended good
            // leaves cells 1 and 2 GONE.
            for (int i = hot.recommendGoodList.size(); i < 3; i++) {
                itemHolder.others.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cell index i uses image i + 1, since image 0 is the brand logo, and text 2i + 5, the price
     * slot of that cell.
     */
    private void onBindRecommendItem(HeaderRecyclerAdapter.ItemHolder itemHolder, final HotSubscribeResult.RecommendGood good,
                                     int index, int width) {
        // Setting VISIBLE undoes a GONE left by an earlier bind of this reused holder.
        itemHolder.others.get(index).setVisibility(View.VISIBLE);
        itemHolder.others.get(index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubscribeActivity.this, GoodsActivity.class);
                intent.putExtra("extra_goods_id", good.id);
                intent.putExtra("extra_refer", "PageSubscribePush");
                go(intent);
            }
        });
        ((RelativeLayout.LayoutParams) itemHolder.others.get(index).getLayoutParams()).width = width;
        // The image takes the cell width for both sides, so it is square and fills the cell.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemHolder.images.get(index + 1).getLayoutParams();
        params.width = params.height = width;
        ImageLoader.getInstance().displayImage(good.indexPic, itemHolder.images.get(index + 1), ViewUtils.defaultOptions);
        itemHolder.texts.get(index * 2 + 5).setText("¥" + CommonUtils.formatPrice(good.currentPrice));
    }


    /**
     * State 0 draws the subscribe action in red on white. Any other value draws the cancel action
     * in grey on the bg_white_rect drawable.
     */
    private void updateSubscribeButton(TextView subTxt, int subscribe) {
        if (subscribe == 0) {
            subTxt.setText("订阅");
            subTxt.setTextColor(getResources().getColor(R.color.text_red));
            subTxt.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            subTxt.setText("取消订阅");
            subTxt.setTextColor(getResources().getColor(R.color.text_grey_new));
            subTxt.setBackgroundResource(R.drawable.bg_white_rect);
        }
    }

    @Override
    public void updateUI(Object vm, int requestCode, int resultCode) {
        // Reply to a subscription page. Result code 1 marks success, and any other code carries a
        // message in vm.
        if (requestCode == HostSet.MY_SUBSCRIBE.getCode()) {
            dismissProgress();
            if (resultCode == 1) {
                MySubscribeResult result = (MySubscribeResult) vm;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // A first page replaces everything: it stores the server time and brand list, and
                // drops the popup so the next title tap rebuilds it from the new list.
                if (startRow == 0) {
                    loading = false;
                    lastUpdateTime = result.serverTime;
                    brandList = result.brandList;
                    if (brandPopup != null) {
                        brandPopup.dismiss();
                        brandPopup = null;
                    }
                    subscribeList.clear();
                    // Having no brands means there are no subscriptions, so the feed is hidden and
                    // the recommendations are loaded into the same subscribeList.
                    if (brandList == null || brandList.size() == 0) {
                        swipeRefresh.setVisibility(View.GONE);
                        recommendRecycler.setVisibility(View.VISIBLE);
                        this.mode = 1;
                        loadHotSubscribe();
                    } else {
                        this.mode = 0;
                        recommendRecycler.setVisibility(View.GONE);
                        SharedPrefs.setSubscribeMessage(this, result.serverTime);
                        // Adds the drop-down arrow to the title to show that a tap opens the brand
                        // filter in this mode.
                        getTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.xiala, 0);
                        subscribeList.addAll(result.subscribeGoodList);
                        // Brands exist but no goods match, for example under the current brand
                        // filter, so the empty view replaces the list.
                        if (subscribeList.size() == 0) {
                            swipeRefresh.setVisibility(View.GONE);
                            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
                        } else {
                            swipeRefresh.setVisibility(View.VISIBLE);
                            findViewById(R.id.rl_empty).setVisibility(View.GONE);
                            // The adapter is built on the first non-empty page, and again after
                            // recommendations took the field; otherwise it is only notified, since
                            // it wraps subscribeList itself.
                            if (adapter == null || recyclerView.getAdapter() != adapter) {
                                adapter = new HeaderRecyclerAdapter(subscribeList, R.layout.view_subscribe,
                                        new int[]{R.id.image, R.id.txt_brand_name, R.id.txt_date, R.id.txt_title,
                                                R.id.txt_price, R.id.txt_tag, R.id.rl_all}, this);
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // Later pages append to the list. When the list size reaches the pager total,
                    // loading stays true, so scrolling stops asking for more. For example, with a
                    // total of 40, loading is reset after 32 rows but stays set after 40.
                    subscribeList.addAll(result.subscribeGoodList);
                    adapter.notifyDataSetChanged();
                    if (subscribeList.size() < result.pager.getTotal()) {
                        loading = false;
                    }
                }
            } else {
                // On failure, both the refresh spinner and the loading flag are reset so that the
                // user can retry, and the server message is shown.
                swipeRefresh.setRefreshing(false);
                loading = false;
                showTips(vm.toString());
            }
        }
        // The hot list is appended to subscribeList, which the first page has just cleared. Each
        // reply builds a new adapter with a header sized to the screen width.
        if (requestCode == HostSet.HOT_SUBSCRIBE.getCode() && resultCode == 1) {
            HotSubscribeResult result = (HotSubscribeResult) vm;
            subscribeList.addAll(result.hotSubscribeList);
            adapter = new HeaderRecyclerAdapter(subscribeList, R.layout.subscribe_recommend,
                    new int[]{R.id.ll_item0, R.id.ll_item1, R.id.ll_item2, R.id.image_brand, R.id.image_item0, R.id.image_item1,
                            R.id.image_item2, R.id.txt_brand_name, R.id.txt_type, R.id.txt_action, R.id.txt_date,
                            R.id.txt_sale0, R.id.txt_price0, R.id.txt_sale1, R.id.txt_price1,
                            R.id.txt_sale2, R.id.txt_price2}, this);
            View headerView = getLayoutInflater().inflate(R.layout.subscribe_recommend_header, null);
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT));
            adapter.setHeaderView(headerView);
            recommendRecycler.setAdapter(adapter);
        }
    }

    /**
     * Requests up to 16 rows starting at startRow.
     */
    private void loadMySubscribe() {
        EasyMap map = EasyMap.call().chainPut("type", 14)
                .chainPut("start_row", startRow)
                .chainPut("page_size", 16);
        // The brand filter is sent only for a positive brandId, so 0 means all brands.
        if (brandId > 0) {
            map.put("value", brandId);
        }
        // Later pages carry the first page's server time, and a first page never sends one.
        if (startRow > 0 && !TextUtils.isEmpty(lastUpdateTime)) {
            map.put("update_time", lastUpdateTime);
        }
        RequestManager.getInstance(this).sendRequest(HostSet.MY_SUBSCRIBE, MySubscribeResult.class, this, map);
    }

    /**
     * Recommendations are fetched in one request with no paging or brand filter.
     */
    private void loadHotSubscribe() {
        EasyMap map = EasyMap.call().chainPut("type", 14);
        RequestManager.getInstance(this).sendRequest(HostSet.HOT_SUBSCRIBE, HotSubscribeResult.class, this, map);
    }

    /**
     * Lists brandList in the popup. It is built only in mode 0, where brandList is known to be
     * non-empty.
     */
    private class BrandAdapter extends RecyclerView.Adapter<BrandHolder> {
        @Override
        public int getItemCount() {
            return brandList.size();
        }

        @Override
        public BrandHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createBrandHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(BrandHolder brandHolder, int position) {
            bindBrand((BrandHolder) brandHolder, position);
        }

        /**
         * A tap hides the popup, filters the feed to that brand from the first row, and shows the
         * brand's name as the title.
         */
        public void bindBrand(BrandHolder brandHolder, int position) {
            final Brand brand = brandList.get(position);
            brandHolder.brandName.setText(brand.name);
            brandHolder.brandName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (brandPopup.isShowing()) {
                        brandPopup.dismiss();
                    }
                    brandId = brand.id;
                    startRow = 0;
                    showProgress(-1);
                    loadMySubscribe();
                    setTitle(brand.name);
                }
            });
        }

        public BrandHolder createBrandHolder(ViewGroup vg, int viewType) {
            // Inflated without a parent, so the row does not take layout parameters from the
            // popup's RecyclerView.
            View view = getLayoutInflater().inflate(R.layout.brand_item, null);
            return new BrandHolder(view);
        }
    }

    private class BrandHolder extends RecyclerView.ViewHolder {

        public TextView brandName;

        public BrandHolder(View v) {
            super(v);
            brandName = (TextView) v.findViewById(R.id.txt_brand_name);
        }
    }
}
