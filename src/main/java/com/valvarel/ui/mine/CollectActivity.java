/*
 * Shows the user's saved items as a two-column staggered grid, paged from the server and filled by
 * `HeaderRecyclerAdapter` through `onItemBind`. Each fetch goes through `loadCollects`, which
 * reads the shared `startRow` offset. `onResume` and pull-to-refresh reset the offset to 0; the
 * scroll listener moves it to the end of the loaded list. Results come back through `updateUI`,
 * which replaces or extends the shared `items` list and either builds the adapter or notifies it.
 * Each bound cell stores its target `Intent` in the view tag, and `onClick` reads it back to open
 * the detail page.
 */
package com.valvarel.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.FrameLayout;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Collect;
import com.valvarel.model.result.CollectResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表
 */
public class CollectActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener, CustomSwipeRefreshLayout.OnPullRefreshListener {

    private CustomSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;

    /**
     * Row offset of the next request; 0 means a fresh load that replaces the list, anything else
     * appends.
     */
    private int startRow = 0;
    private int pageSize = 50;
    /**
     * Server-side count of saved items from the last pager; the scroll listener keeps paging only
     * while fewer than this many are loaded.
     */
    private int total = 0;
    private List<Object> items = new ArrayList<>();
    /**
     * Set when a scroll-triggered page is in flight, so further scroll events do not send
     * duplicate requests; only a later non-empty appended page clears it.
     */
    private boolean loading = false;
    private HeaderRecyclerAdapter adapter;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_collect);
        setTitle("我的收藏");
        refreshLayout = findViewById(R.id.common_swipe);
        recyclerView = findViewById(R.id.common_recycler);
        refreshLayout.setOnPullRefreshListener(this);
        // Two vertical columns; cell heights come from the image sizing in onItemBind.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(this, R.drawable.div_blank2));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pages on any downward scroll while the loaded count is below total, not only at
                // the bottom edge.
                if (layoutManager.getItemCount() < total && dy > 0 && !loading) {
                    loading = true;
                    // Appending starts right after what is loaded, e.g. 50 items from the first
                    // page gives startRow 50 for the second request.
                    startRow = items.size();
                    loadCollects();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No request is sent from mainCode, so this reload from row 0 gives the first data, and it
        // refreshes the list on every return to the screen.
        startRow = 0;
        loadCollects();
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        loadCollects();
    }

    @Override
    public void onPullDistance(int y) {

    }

    @Override
    public void onPullEnable(boolean on) {

    }

    private void loadCollects() {
        // Paging parameters come from startRow and pageSize (50), and "type" is always sent as -1.
        RequestManager.getInstance(this).request(HostSet.FIND_COLLECT, CollectResult.class, this,
                CommonUtils.buildPagingParams(startRow, pageSize).chainPut("type", -1));
    }

    @Override
    public void updateUI(Object result, int method, int indexs) {
        if (HostSet.FIND_COLLECT.getCode() == method) {
            CollectResult cr = (CollectResult)result;
            total = cr.getPager().getTotal();
            // A response for offset 0 clears the list first; an appended page clears the loading
            // flag only if it is non-empty, so an empty page leaves paging off.
            if (startRow == 0) {
                items.clear();
            } else
                if(!CommonUtils.isListEmpty(cr.getList())) loading = false;
            items.addAll(cr.getList());
            // The adapter is built once over the items list on the first response, and later
            // responses refill that same list and only notify it.
            if (adapter == null) {
                adapter = new HeaderRecyclerAdapter(
                        items, R.layout.item_collect, new int[]{R.id.item_order_pic, R.id.item_order_tip,
                        R.id.item_order_title, R.id.item_order_price, R.id.item_order_price_x, R.id.item_order_from}, this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        // Runs for every result, so the pull spinner stops even for responses this screen does not
        // handle.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Intent built for that cell in onItemBind.
        go((Intent)v.getTag());
    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder holder, Object item, int position) {
        final Collect collect = (Collect)item;
        ViewUtils.displayImage(collect.getFirstPic(), holder.images.get(0));
        // Square side for the picture: half of (screen width minus 44dp), e.g. a 1080 px screen at
        // density 3 gives (1080 - 132) / 2 = 474 px.
        int width = (ViewUtils.getScreenSize((Context) this).x - ViewUtils.dpToPx(this, 44)) / 2;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.images.get(0).getLayoutParams();
        lp.height = width;
        holder.images.get(0).setLayoutParams(lp);
        // The overlay reuses the picture's layout params, so it covers exactly the same square.
        holder.images.get(1).setLayoutParams(lp);
        holder.images.get(1).setVisibility(View.GONE);
        // A non-1 operateStatus wins over a non-1 status; with both null or 1 the overlay stays
        // hidden, which matters because cells are recycled.
        if (collect.getOperateStatus() != null && collect.getOperateStatus() != 1) {
            holder.images.get(1).setVisibility(View.VISIBLE);
            holder.images.get(1).setImageResource(R.drawable.shixiao_n);
        } else if (collect.getStatus() != null && collect.getStatus() != 1) {
            holder.images.get(1).setVisibility(View.VISIBLE);
            holder.images.get(1).setImageResource(R.drawable.qiangguang_n);
        }
        holder.texts.get(0).setText(collect.getName());
        holder.texts.get(1).setText(CommonUtils.formatPrice(collect.getPrice()));
        // A reference price of 0 shows a fixed text instead of a formatted price.
        if (collect.getReferPrice() == 0) {
            holder.texts.get(2).setText("国内无售");
        } else {
            holder.texts.get(2).setText(CommonUtils.formatPrice(collect.getReferPrice()));
        }
        // setFlags replaces all paint flags, so anti-aliasing is turned back on in the next line.
        holder.texts.get(2).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.texts.get(2).getPaint().setAntiAlias(true);
        holder.texts.get(3).setText(collect.getSource());
        Intent intent = new Intent();
        // Type 6 opens the groupon detail page with post and user ids; every other type opens the
        // goods page with a "PageMyCollect" referrer.
        if (collect.getType() == 6) {
            intent.setClass(this, GrouponDetailNewActivity.class).putExtra("post_id", collect.getId()).putExtra("user_id", collect.getUserId());
        } else {
            intent.setClass(this, GoodsActivity.class).putExtra("extra_goods_id",
                    collect.getId()).putExtra("extra_refer", "PageMyCollect");
        }
        holder.itemView.setTag(intent);
        holder.itemView.setOnClickListener(this);
    }
}
