/*
 * Shows a paged, pull-to-refresh list of orders that share the "authority_attribute" intent extra,
 * with two orders to a row. loadOrders asks for a page at the current startRow. updateUI takes the
 * response, sets the title and totalCount, and then either replaces the rows (when startRow is 0)
 * or appends to them after dropping the loading item. addOrderRows pairs the page's orders into
 * Order[2] arrays kept in rows. The adapter is built on the first successful response and draws
 * those rows through onItemBind. The scroll listener and onRefresh move startRow and call
 * loadOrders, and a failed load-more moves startRow back.
 */
package com.valvarel.ui.main;

import android.content.Context;
import android.content.Intent;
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

public class AuthorityGroupListActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private HeaderRecyclerAdapter adapter;
    /**
     * Holds only the most recent page of orders, because addOrderRows replaces it each time. Its
     * size is how far startRow moves forward on load-more and how far it moves back after a failed
     * page. It stays null until the first page arrives.
     */
    private List<Order> orders;
    /**
     * Offset of the next page to request. A value of 0 marks a fresh load, and updateUI clears
     * rows when it sees it.
     */
    private int startRow = 0;
    private int pageSize = 50;
    /**
     * Total reported by the response's pager. Load-more stops once startRow plus the last page's
     * size reaches it.
     */
    private int totalCount = 0;
    /**
     * List shared with the adapter. Each element is an Order[2], and its second slot is null when
     * a page has an odd count.
     */
    private List<Object> rows = new ArrayList<>();

    private void loadOrders() {
        EasyMap easyMap = new EasyMap();
        easyMap.chainPut("authority_attribute", getIntent().getStringExtra("authority_attribute"))
                .chainPut("start_row", startRow)
                .chainPut("page_size", pageSize);
        // The response comes back through updateUI under the FIND_GROUPS_BY_AUTHORITY task code.
        RequestManager.getInstance(this).sendRequest(HostSet.FIND_GROUPS_BY_AUTHORITY, FindOrdersResult.class, this,
                easyMap);
    }

    // Each row shows two orders side by side
    private void addOrderRows(FindOrdersResult result) {
        // The local array declared below shadows this field, which is why the loop reads the list
        // through this.orders.
        orders = result.getOrders();
        // Pairs orders by stepping two at a time. For example, 5 orders give the rows [o0,o1],
        // [o2,o3] and [o4,null].
        for (int i = 0; i < orders.size(); i += 2) {
            Order[] orders = new Order[2];
            orders[0] = this.orders.get(i);
            if (i + 1 < this.orders.size()) {
                orders[1] = this.orders.get(i + 1);
            }
            rows.add(orders);
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int position) {
        // Takes the screen width minus 48 and halves it. On a screen 1080 wide this gives (1080 -
        // 48) / 2 = 516, which becomes the picture height.
        int itemWidth = (ViewUtils.getScreenSize((Context) this).x - 48) / 2;
        // The same params object is set on both pictures, so the left and right images get the
        // same height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.images.get(0).getLayoutParams();
        params.height = itemWidth;
        holder.images.get(0).setLayoutParams(params);
        holder.images.get(1).setLayoutParams(params);
        Order[] orders_ = (Order[]) data;
        // addOrderRows fills slot 0 of every row from the list, so only the right half of a row
        // can be missing.
        if (orders_[0] != null) {
            ImageLoader.getInstance().displayImage(orders_[0].getFirstPic(), holder.images.get(0), ViewUtils.defaultOptions);
            holder.texts.get(0).setText(orders_[0].getTitle());
            holder.texts.get(1).setText(orders_[0].getSource());
            holder.texts.get(2).setText("¥" + CommonUtils.formatPrice((int) orders_[0].getPrice()));
            // The tag carries the order id and user id, which onClick reads back to open the
            // detail screen.
            holder.others.get(0).setTag(new int[]{orders_[0].getId(), orders_[0].getUserId()});
            holder.others.get(0).setOnClickListener(this);
            // A status other than 1 shows the xiao_daoqi badge, and status 1 with a stock of
            // exactly 0 shows xiao_qiangguang. The null check keeps getStock from being unboxed
            // when it is absent. The badge is set to GONE explicitly because holders are reused
            // across rows.
            if (orders_[0].getStatus() != 1) {
                holder.images.get(2).setVisibility(View.VISIBLE);
                holder.images.get(2).setImageResource(R.drawable.xiao_daoqi);
            } else if (orders_[0].getStatus() == 1 && orders_[0].getStock() != null && orders_[0].getStock() == 0) {
                holder.images.get(2).setVisibility(View.VISIBLE);
                holder.images.get(2).setImageResource(R.drawable.xiao_qiangguang);
            } else {
                holder.images.get(2).setVisibility(View.GONE);
            }
        }
        if (orders_[1] != null) {
            // The right cell is made visible again because a reused holder may have been hidden by
            // an odd last row.
            holder.others.get(1).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(orders_[1].getFirstPic(), holder.images.get(1), ViewUtils.defaultOptions);
            holder.texts.get(3).setText(orders_[1].getTitle());
            holder.texts.get(4).setText(orders_[1].getSource());
            holder.texts.get(5).setText("¥" + CommonUtils.formatPrice((int) orders_[1].getPrice()));
            holder.others.get(1).setTag(new int[]{orders_[1].getId(), orders_[1].getUserId()});
            holder.others.get(1).setOnClickListener(this);
            if (orders_[1].getStatus() != 1) {
                holder.images.get(3).setVisibility(View.VISIBLE);
                holder.images.get(3).setImageResource(R.drawable.xiao_daoqi);
            } else if (orders_[1].getStatus() == 1 && orders_[1].getStock() != null && orders_[1].getStock() == 0) {
                holder.images.get(3).setVisibility(View.VISIBLE);
                holder.images.get(3).setImageResource(R.drawable.xiao_qiangguang);
            } else {
                holder.images.get(3).setVisibility(View.GONE);
            }
        } else {
            // Hides the right cell for the last row of a page with an odd count.
            holder.others.get(1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.view_common_recycler);
        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.swipe_b,
                R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int showPos) {
                // orders is set by the same response that builds the adapter, so this check keeps
                // adapter from being used while it is still null. An existing loading item means a
                // page is already in flight.
                if (orders == null || adapter.hasLoadingItem()) return;
                // Example with totalCount 120 and pages of 50: startRow becomes 50 after the first
                // page and 100 after the second. After the third page of 20, 100 + 20 is not below
                // 120, so loading stops.
                if (startRow + orders.size() < totalCount) {
                    startRow = startRow + orders.size();
                    adapter.addLoadingItem();
                    loadOrders();
                }
            }
        });
        // First load. The adapter stays null until updateUI handles this response.
        loadOrders();
    }

    @Override
    public void onClick(View v) {
        int[] tags = (int[]) v.getTag();
        Intent intent = new Intent(this, GrouponDetailNewActivity.class);
        intent.putExtra("post_id", tags[0]);
        intent.putExtra("user_id", tags[1]);
        go(intent);
    }

    @Override
    public void onRefresh() {
        // Resetting to 0 makes updateUI clear rows instead of appending to them.
        startRow = 0;
        loadOrders();
    }

    @Override
    public void updateUI(Object caller, int taskCode, int type) {
        if (taskCode == HostSet.FIND_GROUPS_BY_AUTHORITY.getCode()) {
            // Type 1 is the success path with the result object as caller. Other types carry a
            // message in caller.
            if (type == 1) {
                FindOrdersResult ffr = (FindOrdersResult) caller;
                setTitle(ffr.getTheme());
                totalCount = ffr.getPager().getTotal();
                // On a fresh load the old rows are dropped. Otherwise the placeholder added by
                // onLoadMore is removed before the new rows are appended.
                if (startRow == 0) {
                    rows.clear();
                } else {
                    adapter.removeLoadingItem();
                }
                addOrderRows(ffr);
                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(rows, R.layout.item_category_select,
                            new int[]{R.id.category_select_left_title, R.id.category_select_left_location, R.id.category_select_left_price,
                                    R.id.category_select_right_title, R.id.category_select_right_location, R.id.category_select_right_price,
                                    R.id.category_select_left_pic, R.id.category_select_right_pic, R.id.category_select_left,
                                    R.id.category_select_right, R.id.category_select_left_over, R.id.category_select_right_over}, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                showTips(caller.toString());
                // Only a failed load-more leaves a loading item behind. orders still holds the
                // previous page, so subtracting its size undoes the advance, for example from 100
                // back to 50, and the next scroll asks for the same page again.
                if (adapter != null && adapter.hasLoadingItem()) {
                    adapter.removeLoadingItem();
                    adapter.notifyDataSetChanged();
                    if (startRow != 0) {
                        startRow = startRow - orders.size();
                    }
                }
            }
            // Stops the pull-to-refresh spinner after both outcomes.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
