/*
 * Shows a paged, pull-to-refresh list of orders for the tag id passed in the "tag_id" extra, two
 * orders per row. loadOrders requests FIND_TAG_CHILD with startRow and pageSize. updateUI sets the
 * title from the result's theme and records the total. It then either replaces the rows (first
 * page) or drops the loading placeholder (later page) before appending rows built by addOrders.
 * Scrolling to the end advances startRow by the last page's size and adds a loading item, while
 * refresh resets startRow to 0. onItemBind fills each row's halves and tags them with post and
 * user ids, which onClick passes to the detail screen.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Order;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;

    /**
     * Holds only the most recently received page; its size is what advances or rewinds startRow.
     */
    private List<Order> orders;

    /**
     * Offset of the page being requested; 0 means the first page or a refresh.
     */
    private int startRow = 0;
    private int pageSize = 50;
    /**
     * Server-reported total from the result's pager, used to stop loading more.
     */
    private int totalCount = 0;

    /**
     * Adapter rows, each an Order[2] whose second slot is null when a page has an odd count.
     */
    private List<Object> items = new ArrayList<>();

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.view_common_recycler);
        setTitle("");
        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int currentPage) {
                // orders is null until the first response, and the loading-item check keeps a
                // second request from starting while one is pending. With 120 total and pages of
                // 50, startRow goes 0 to 50 (50 < 120), then to 100 (100 < 120), then 100 + 20 =
                // 120 is not below 120, so loading stops.
                if (orders != null && !adapter.hasLoadingItem() && startRow + orders.size() < totalCount) {
                    startRow += orders.size();
                    adapter.addLoadingItem();
                    loadOrders();
                }
            }
        });
        // First load runs with startRow 0, so its response clears and fills items.
        loadOrders();
    }

    @Override
    public void updateUI(Object obj, int requestCode, int flag) {
        if (requestCode == HostSet.FIND_TAG_CHILD.getCode()) {
            if (flag == 1) {
                FindOrdersResult result = (FindOrdersResult) obj;
                setTitle(result.getTheme());
                totalCount = result.getPager().getTotal();
                // A first page or refresh replaces all rows; a later page removes the placeholder
                // that onLoadMore added before the new rows are appended.
                if (startRow == 0) {
                    items.clear();
                } else {
                    adapter.removeLoadingItem();
                }
                addOrders(result);
                // The adapter is built on the first successful response and reused; later pages
                // only notify it of the changed items list.
                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(items, R.layout.item_category_select, new int[]{R.id.category_select_left_title, R.id.category_select_left_location, R.id.category_select_left_price, R.id.category_select_right_title, R.id.category_select_right_location, R.id.category_select_right_price, R.id.category_select_left_price_x, R.id.category_select_right_price_x, R.id.category_select_left_pic, R.id.category_select_right_pic, R.id.category_select_left, R.id.category_select_right, R.id.category_select_left_over, R.id.category_select_right_over}, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A failed later page drops its placeholder and steps back so it can be retried.
                if (adapter != null && adapter.hasLoadingItem()) {
                    adapter.removeLoadingItem();
                    adapter.notifyDataSetChanged();
                    if (startRow != 0) {
                        startRow -= orders.size();
                    }
                }
                // Failures on any page show the message, including a first load that leaves the
                // list empty.
                showTips(obj.toString());
            }
            // Stops the spinner after both success and failure so a pull-to-refresh never stays
            // stuck.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder itemHolder, Object data, int pos) {
        // Image height is half the screen width minus 48 px; on a 1080 px wide screen that is
        // (1080 - 48) / 2 = 516. Both images share this one params object.
        int scrW = (ViewUtils.getScreenSize(CategorySelectActivity.this).x - 48) / 2;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) itemHolder.images.get(0).getLayoutParams();
        lp.height = scrW;
        itemHolder.images.get(0).setLayoutParams(lp);
        itemHolder.images.get(1).setLayoutParams(lp);
        // data is one Order[2] row built by addOrders.
        Order[] orders = (Order[]) data;
        if (orders[0] != null) {
            ImageLoader.getInstance().displayImage(orders[0].getFirstPic(), itemHolder.images.get(0), ViewUtils.defaultOptions);
            itemHolder.texts.get(0).setText(orders[0].getTitle());
            itemHolder.texts.get(1).setText(orders[0].getSource());
            // The price is cast to int before formatting, so any fractional part is dropped.
            itemHolder.texts.get(2).setText("¥" + CommonUtils.formatPrice((int) orders[0].getPrice()));
            // The tag {id, userId} is read back by onClick when this half is tapped.
            itemHolder.others.get(0).setTag(new int[]{orders[0].getId(), orders[0].getUserId()});
            itemHolder.others.get(0).setOnClickListener(this);
            // setFlags replaces every paint flag with strike-through alone, so anti-aliasing has
            // to be switched back on right after.
            itemHolder.texts.get(6).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            itemHolder.texts.get(6).getPaint().setAntiAlias(true);
            itemHolder.texts.get(6).setText("¥" + CommonUtils.formatPrice((int) orders[0].getExPrice()));
            // A status other than 1 shows the xiao_daoqi badge. Status 1 with a stock of exactly 0
            // shows xiao_qiangguang. A null or positive stock hides the badge, which must be reset
            // because row views are reused.
            if (orders[0].getStatus() != 1) {
                itemHolder.images.get(2).setVisibility(View.VISIBLE);
                itemHolder.images.get(2).setImageResource(R.drawable.xiao_daoqi);
            } else if (orders[0].getStatus() == 1 && orders[0].getStock() != null && orders[0].getStock() == 0) {
                itemHolder.images.get(2).setVisibility(View.VISIBLE);
                itemHolder.images.get(2).setImageResource(R.drawable.xiao_qiangguang);
            } else {
                itemHolder.images.get(2).setVisibility(View.GONE);
            }
        }
        // The right half is made visible again on every bind because a reused row may have been
        // hidden for an odd last order.
        if (orders[1] != null) {
            itemHolder.others.get(1).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(orders[1].getFirstPic(), itemHolder.images.get(1), ViewUtils.defaultOptions);
            itemHolder.texts.get(3).setText(orders[1].getTitle());
            itemHolder.texts.get(4).setText(orders[1].getSource());
            itemHolder.texts.get(5).setText("¥" + CommonUtils.formatPrice((int) orders[1].getPrice()));
            itemHolder.others.get(1).setTag(new int[]{orders[1].getId(), orders[1].getUserId()});
            itemHolder.others.get(1).setOnClickListener(this);
            itemHolder.texts.get(7).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            itemHolder.texts.get(7).getPaint().setAntiAlias(true);
            itemHolder.texts.get(7).setText("¥" + CommonUtils.formatPrice((int) orders[1].getExPrice()));
            if (orders[1].getStatus() != 1) {
                itemHolder.images.get(3).setVisibility(View.VISIBLE);
                itemHolder.images.get(3).setImageResource(R.drawable.xiao_daoqi);
            } else if (orders[1].getStatus() == 1 && orders[1].getStock() != null && orders[1].getStock() == 0) {
                itemHolder.images.get(3).setVisibility(View.VISIBLE);
                itemHolder.images.get(3).setImageResource(R.drawable.xiao_qiangguang);
            } else {
                itemHolder.images.get(3).setVisibility(View.GONE);
            }
        } else {
            itemHolder.others.get(1).setVisibility(View.GONE);
        }
    }

    private void loadOrders() {
        EasyMap params = new EasyMap();
        // A missing "tag_id" extra sends id 0.
        params.chainPut("id", getIntent().getIntExtra("tag_id", 0)).chainPut("start_row", startRow).chainPut("page_size", pageSize);
        RequestManager.getInstance(CategorySelectActivity.this).request(HostSet.FIND_TAG_CHILD, FindOrdersResult.class, this, params);
    }

    @Override
    public void onRefresh() {
        // Resetting to 0 makes updateUI clear the existing rows when the response arrives.
        startRow = 0;
        loadOrders();
    }

    /**
     * Replaces orders with this page and pairs them up; 5 orders give rows [0,1], [2,3] and
     * [4,null].
     */
    private void addOrders(FindOrdersResult result) {
        orders = result.getOrders();
        for (int i = 0; i < orders.size(); i += 2) {
            if (i + 1 >= orders.size()) {
                Order[] orders2 = new Order[]{orders.get(i), null};
                items.add(orders2);
            } else {
                Order[] orders2 = new Order[]{orders.get(i), orders.get(i + 1)};
                items.add(orders2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the row halves tagged in onItemBind have this listener, so the tag is always the
        // int[] of post id and user id.
        int[] ints = (int[]) v.getTag();
        Intent intent = new Intent(this, GrouponDetailNewActivity.class);
        intent.putExtra("post_id", ints[0]);
        intent.putExtra("user_id", ints[1]);
        go(intent);
    }
}
