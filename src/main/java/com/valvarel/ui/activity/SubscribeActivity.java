/*
 * This screen lists goods from the user's subscribed brands as a paged, pull-to-refresh list, and
 * the title opens a popup for filtering by brand. Each page request carries startRow, an optional
 * brand value and, after the first page, the server time from that first page. updateUI either
 * replaces the list when startRow is 0 or appends to it. When a first page reports no brands, mode
 * becomes 1, the swipe list hides and hot recommendations fill recommendRecycler instead. Both
 * adapters share items, and bindItem casts each entry by the current mode, so mode and items must
 * change together.
 */
package com.valvarel.ui.activity;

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
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Brand;
import com.valvarel.model.result.HotSubscribeResult;
import com.valvarel.model.result.MySubscribeResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {

    /**
     * The popup is built on the first title click and set to null after each first-page response,
     * so the next click rebuilds it over the new brands.
     */
    PopupWindow brandPopup;
    LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecyclerView recommendRecycler;
    private ItemAdapter adapter;
    /**
     * Holds the brand list from the latest first-page response. BrandAdapter reads this field
     * directly.
     */
    private List<Brand> brands;
    /**
     * Backs whichever adapter is current: SubscribeGood entries in mode 0 and HotSubscribe entries
     * in mode 1.
     */
    List<Object> items = new ArrayList<>();

    /**
     * Offset of the next page. A value of 0 makes the next response replace the list rather than
     * append to it.
     */
    int startRow = 0;
    /**
     * This flag is cleared on a new first page, on a failed request, and after a page that leaves
     * items below the pager total. It is left as it is once everything has loaded.
     */
    boolean isLoadingMore = false;

    private int mode = 0;//0表示有订阅的列表，1表示推荐的列表
    private String serverTime;
    int valueFilter = 0;//值为0时表示查询所有

    final void requestMySubscribe() {
        // Pages hold 16 rows, and type 14 is sent on both this request and the hot request.
        EasyMap map = EasyMap.call().chainPut("type", 14).chainPut("start_row", startRow).chainPut("page_size", 16);
        if (valueFilter > 0) {
            map.put("value", valueFilter);
        }
        // 加载更多时带上首页返回的服务器时间
        if (startRow > 0 && !TextUtils.isEmpty(serverTime)) {
            // Only pages after the first send update_time, and only when serverTime is non-empty.
            // A request with start_row 0 never sends it.
            map.put("update_time", serverTime);
        }
        RequestSender.getInstance(this).request(HostSet.MY_SUBSCRIBE, MySubscribeResult.class, this, new Object[]{map});
    }

    final void updateSubscribeButton(TextView view, int subscribe) {
        // Status 0 means not subscribed and gets red text on white. Any other value gets the grey
        // cancel style on bg_white_rect.
        if (subscribe == 0) {
            view.setText("订阅");
            view.setTextColor(getResources().getColor(R.color.text_red));
            view.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            view.setText("取消订阅");
            view.setTextColor(getResources().getColor(R.color.text_grey_new));
            view.setBackgroundResource(R.drawable.bg_white_rect);
        }
    }

    private void requestHotSubscribe() {
        EasyMap map = EasyMap.call().chainPut("type", 14);
        RequestSender.getInstance(this).request(HostSet.HOT_SUBSCRIBE, HotSubscribeResult.class, this, new Object[]{map});
    }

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

        recyclerView.a(new SubscribeScrollListener(this));

        // The first load goes through onRefresh, so it also resets startRow to 0.
        showProgress(-1);
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used when opening SubscribeManageActivity below. On RESULT_OK the
        // whole list reloads from the first page, which also refreshes brands.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            showProgress(-1);
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_all:
                if (brandPopup.isShowing()) {
                    brandPopup.dismiss();
                }
                // Clearing the filter and startRow makes the next response a first page that
                // covers all brands.
                valueFilter = 0;
                startRow = 0;
                showProgress(-1);
                requestMySubscribe();
                setTitle("我的订阅");
                break;
            case R.id.actionbar_title:
                // The brand filter popup exists only in mode 0. It is built on demand and rebuilt
                // after each refresh, and its adapter reads the current brands field.
                if (mode == 0) {
                    if (brandPopup == null) {
                        View view = getLayoutInflater().inflate(R.layout.brand_list, null);
                        view.findViewById(R.id.txt_all).setOnClickListener(this);
                        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(new BrandAdapter());
                        brandPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        brandPopup.setOutsideTouchable(true);
                        brandPopup.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // The popup is centred horizontally, 60 dp below the top of the window.
                    brandPopup.showAtLocation(swipeRefresh, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DisplayUtil.dp2px(this, 60));
                }
                break;
            case R.id.actionbar_right:
                //管理按钮
                startActivityForResult(new Intent(this, SubscribeManageActivity.class).putExtra("title", "全部品牌").putExtra("subscribe", 1), 12);

                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull or a full reload resets paging but keeps valueFilter, so a refresh stays within
        // the chosen brand.
        startRow = 0;
        requestMySubscribe();
    }

    @Override
    public void updateUI(Object result, int hostCode, int status) {
        if (hostCode == HostSet.MY_SUBSCRIBE.getCode()) {
            super.dismissProgress();
            if (status == 1) {
                MySubscribeResult mySubscribeResult = (MySubscribeResult) result;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (startRow == 0) {
                    serverTime = mySubscribeResult.serverTime;
                    brands = mySubscribeResult.brandList;
                    // The old popup's adapter lists the previous brands, so the popup is dismissed
                    // and dropped.
                    if (brandPopup != null) {
                        brandPopup.dismiss();
                        brandPopup = null;
                    }
                    isLoadingMore = false;
                    items.clear();
                    if (brands != null && brands.size() != 0) {
                        if (mode == 1) {
                            mode = 0;
                            // Nulling the adapter forces a new mode-0 ItemAdapter for recyclerView
                            // below, instead of reusing the one built for the recommendation
                            // layout.
                            adapter = null;
                            recommendRecycler.setVisibility(View.GONE);
                        }
                        // The subscribe time is saved through UserManager only for a first page
                        // that has brands.
                        UserManager.saveSubscribeTime(this, mySubscribeResult.serverTime);
                        // A drop-down icon on the title shows that the brand popup is available in
                        // this mode.
                        getTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.xiala, 0);
                        items.addAll(mySubscribeResult.subscribeGoodList);
                        // If brands exist but there are no goods, the empty view shows instead of
                        // the list.
                        if (items.size() == 0) {
                            swipeRefresh.setVisibility(View.GONE);
                            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
                        } else {
                            swipeRefresh.setVisibility(View.VISIBLE);
                            findViewById(R.id.rl_empty).setVisibility(View.GONE);
                            if (adapter == null) {
                                adapter = new ItemAdapter(items, R.layout.view_subscribe,
                                        new int[]{R.id.image, R.id.txt_brand_name, R.id.txt_date,
                                                R.id.txt_title, R.id.txt_price, R.id.txt_tag, R.id.rl_all}, this);
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.c();
                            }
                        }
                    } else {
                        // With no brands the view switches to recommendations. Mode is 1 until a
                        // refresh returns brands, so binds and title clicks act as recommendation mode.
                        swipeRefresh.setVisibility(View.GONE);
                        recommendRecycler.setVisibility(View.VISIBLE);
                        mode = 1;
                        requestHotSubscribe();
                    }
                } else {
                    // Later pages append to the same items list the adapter already holds.
                    items.addAll(mySubscribeResult.subscribeGoodList);
                    adapter.c();
                    // For example, a total of 40 with 32 loaded clears the flag for another page,
                    // while 40 of 40 leaves it as it is.
                    if (items.size() < mySubscribeResult.pager.getTotal()) {
                        isLoadingMore = false;
                    }
                }
            } else {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // A failed request clears the loading flag so another page can be requested, and
                // the current items stay as they are.
                isLoadingMore = false;
                super.showTips(result.toString());
            }
        }

        // Only a status-1 response is handled. The preceding first page cleared items, so the list
        // holds only recommendations. A new adapter is built each time, with a header view as wide
        // as the screen.
        if (hostCode == HostSet.HOT_SUBSCRIBE.getCode() && status == 1) {
            HotSubscribeResult hotSubscribeResult = (HotSubscribeResult) result;
            items.addAll(hotSubscribeResult.hotSubscribeList);
            // The 17 ids are the three good containers, the brand image, three good images, and
            // then ten text views.
            adapter = new ItemAdapter(items, R.layout.subscribe_recommend,
                    new int[]{R.id.ll_item0, R.id.ll_item1, R.id.ll_item2, R.id.image_brand,
                            R.id.image_item0, R.id.image_item1, R.id.image_item2, R.id.txt_brand_name, R.id.txt_type, R.id.txt_action,
                            R.id.txt_date, R.id.txt_sale0, R.id.txt_price0, R.id.txt_sale1, R.id.txt_price1, R.id.txt_sale2, R.id.txt_price2,}, this);
            View headView = getLayoutInflater().inflate(R.layout.subscribe_recommend_header, null);
            headView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT));
            adapter.addHeaderView(headView);
            recommendRecycler.setAdapter(adapter);
        }
    }

    class BrandAdapter extends RecyclerView.Adapter<BrandViewHolder> {

        private BrandAdapter() {
        }

        @Override
        public int getItemCount() {
            // Counts the current brands field. The popup is rebuilt whenever brands is replaced,
            // so the count matches the list it was built with.
            return brands.size();
        }

        @Override
        public BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BrandViewHolder holder, int position) {
            bindBrand(holder, position);
        }

        public BrandViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.brand_item, null);
            BrandViewHolder viewHolder = new BrandViewHolder(view);
            return viewHolder;
        }

        public void bindBrand(BrandViewHolder holder, int position) {
            Brand brand = brands.get(position);
            holder.brandName.setText(brand.name);
            // Each name gets a listener that carries its own Brand.
            holder.brandName.setOnClickListener(new BrandClickListener(this, brand));
        }
    }

    private class BrandViewHolder extends RecyclerView.ViewHolder {

        public TextView brandName;

        public BrandViewHolder(View itemView) {
            super(itemView);
            brandName = (TextView) itemView.findViewById(R.id.txt_brand_name);
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object record, int pos) {
        // The entry is read from items at pos and cast according to the current mode.
        if (mode == 0) {
            final MySubscribeResult.SubscribeGood item = (MySubscribeResult.SubscribeGood) items.get(pos);
            holder.views.get(0).setOnClickListener(new SubscribeGoodClickListener(this, item));

            ImageLoader.getInstance().displayImage(item.indexPic, holder.imageViews.get(0), DisplayUtil.IMAGE_OPTIONS);
            holder.textViews.get(0).setText(item.brand);
            holder.textViews.get(1).setText(PriceFormatter.formatDate(item.updateTime));
            holder.textViews.get(2).setText(item.name);

            holder.textViews.get(3).setText("¥" + PriceFormatter.formatPrice(item.currentPrice));
            // The tag is set only when the holder has at least five text views. pushType 1 marks a
            // new arrival, and any other value shows the drop from beforePrice to currentPrice.
            if (holder.textViews.size() >= 5) {
                if (item.pushType == 1) {
                    holder.textViews.get(4).setText("上新");
                } else {
                    // The difference is divided by 100f, so a beforePrice of 5990 and a
                    // currentPrice of 4990 show as 10.00.
                    float d = (item.beforePrice - item.currentPrice) / 100f;
                    holder.textViews.get(4).setText(String.format("降价¥%.2f", d));
                }
            }

        } else if (mode == 1) {
            final HotSubscribeResult.HotSubscribe item = (HotSubscribeResult.HotSubscribe) items.get(pos);
            ImageLoader.getInstance().displayImage(item.brand.picUrl, holder.imageViews.get(0), DisplayUtil.IMAGE_OPTIONS);
            holder.textViews.get(0).setText(item.brand.name);
            // The label is 1 for a new arrival and 2 for a price drop. Any other type gets a blank
            // label.
            if (item.pushType == 1) {
                holder.textViews.get(1).setText("上新");
            } else if (item.pushType == 2) {
                holder.textViews.get(1).setText("降价");
            } else {
                holder.textViews.get(1).setText("");
            }
            // The button reflects the brand's current subscribe state, and the click listener also
            // receives the holder.
            updateSubscribeButton(holder.textViews.get(2), item.brand.subscribe);
            holder.textViews.get(2).setOnClickListener(new HotSubscribeClickListener(this, item, holder));
            // The width gives three equal columns from the screen width minus 71 dp. For example,
            // a 1080 px screen at density 3 loses 213 px, leaving (1080 - 213) / 3 = 289 px per
            // column.
            int width = (DisplayUtil.getScreenWidth(this)
                    - DisplayUtil.dp2px(this, 71)) / 3;
            // At most three recommended goods are shown. Prices sit at text index 5, 7 and 9
            // (i*2+5), which skips the sale labels in between.
            for (int i = 0; i < item.recommendGoodList.size() && i < 3; i++) {
                HotSubscribeResult.RecommendGood good = item.recommendGoodList.get(i);
                holder.views.get(i).setVisibility(View.VISIBLE);
                holder.views.get(i).setOnClickListener(new RecommendGoodClickListener(this, good));

                ((RelativeLayout.LayoutParams) holder.views.get(i).getLayoutParams()).width = width;
                // The image index is i + 1 because image 0 is the brand picture. Each good image
                // is made square at the column width.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageViews.get(i + 1).getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;

                ImageLoader.getInstance().displayImage(good.indexPic, holder.imageViews.get(i + 1), DisplayUtil.IMAGE_OPTIONS);
                holder.textViews.get(i * 2 + 5).setText("¥" + PriceFormatter.formatPrice(good.currentPrice));
            }
            // Slots past the list size are hidden, because a reused holder may still show goods
            // from an earlier item. With three or more goods this loop does not run.
            for (int j = item.recommendGoodList.size(); j < 3; j++) {
                holder.views.get(j).setVisibility(View.GONE);
            }
        }
    }

}
