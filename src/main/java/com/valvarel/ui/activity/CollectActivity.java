/*
 * Shows the user's collected items in a two-column staggered grid, loaded page by page from the
 * server. onResume and pull-to-refresh both reset page to 0 and call loadCollects. The reply
 * reaches updateUI, which replaces the shared list on page 0 or appends to it otherwise. The
 * ItemAdapter is created on the first reply and only notified afterwards. bindItem fills each cell
 * and stores the destination Intent in the item view's tag, which onClick later reads back.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.FrameLayout;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.adapter.ItemAdapter.ItemBinder;
import com.valvarel.adapter.ItemAdapter.ItemHolder;
import com.valvarel.model.Collect;
import com.valvarel.model.result.CollectResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.DividerDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        ItemBinder {
    /**
     * Zero-based page index sent with each request. Value 0 makes the next reply replace the list
     * instead of appending to it.
     */
    int                  page         = 0;
    /**
     * Overwritten with the pager total on every FIND_COLLECT reply.
     */
    int                  total        = 0;
    private int pageSize = 50;
    /**
     * Handed to the adapter by reference, so updateUI changes this list in place and then notifies
     * the adapter.
     */
    private List<Object> items        = new ArrayList<Object>();
    ItemAdapter          adapter;
    
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView       recyclerView;
    
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_collect);
        setTitle("我的收藏");
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
                R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new DividerDecoration(this, R.drawable.div_blank2));
        recyclerView.addOnScrollListener(new CollectScrollListener(this));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after mainCode, so the list is
        // always rebuilt from the first page.
        page = 0;
        loadCollects();
    }
    
    @Override
    public void onClick(View view) {
        // Relies on bindItem having stored an Intent as the tapped item view's tag.
        go((Intent) view.getTag());
    }
    
    final void loadCollects() {
        // Requests pageSize (50) rows for the current page, with type -1 added to the pager
        // parameters that PriceFormatter builds.
        RequestSender
                .getInstance(this)
                .send(HostSet.FIND_COLLECT,
                        CollectResult.class,
                        this,
                        PriceFormatter.pagerParams(page,
                                pageSize).chainPut("type", -1));
    }
    
    @Override
    public void bindItem(ItemHolder holder, Object item, int pos) {
        Collect collect = (Collect) item;
        ImageLoader.getInstance().displayImage(collect.getFirstPic(), holder.imageViews.get(0),
                DisplayUtil.imageOptions);
        // Column width is the screen width minus 44dp, split over two columns. For example, a
        // 1080px screen at density 3 gives (1080 - 132) / 2 = 474px, which becomes the picture's
        // height.
        int px = (DisplayUtil.getScreenSize((Context) this).x - DisplayUtil.dpToPx(this, 44.0F)) / 2;
        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageViews.get(0)
                .getLayoutParams();
        params.height = px;
        holder.imageViews.get(0).setLayoutParams(params);
        // The overlay image shares the same params object, so it always matches the picture's
        // size. It is hidden first because holders are recycled and may still show an earlier
        // overlay.
        holder.imageViews.get(1).setLayoutParams(params);
        holder.imageViews.get(1).setVisibility(View.GONE);
        // Status 1 shows the xiao_qiangguang overlay only when stock is exactly 0; a null stock
        // becomes -1 and shows nothing. Status 2 always shows xiao_daoqi, and other statuses keep
        // the overlay hidden.
        switch (collect.getStatus()) {
            case 1: {
                int stock = -1;
                if (collect.getStock() != null) {
                    stock = collect.getStock().intValue();
                }
                if (stock == 0) {
                    holder.imageViews.get(1).setImageResource(R.drawable.xiao_qiangguang);
                    holder.imageViews.get(1).setVisibility(View.VISIBLE);
                }
            }
                break;
            case 2: {
                holder.imageViews.get(1).setImageResource(R.drawable.xiao_daoqi);
                holder.imageViews.get(1).setVisibility(View.VISIBLE);
            }
                break;
            default:
                break;
        }
        holder.textViews.get(0).setText(collect.getName());
        holder.textViews.get(1).setText(PriceFormatter.formatPrice(collect.getPrice()));
        if (collect.getReferPrice() == 0) {// 若参考价等于0,显示“国内无售”
            holder.textViews.get(2).setText("国内无售");
        }
        else {
            holder.textViews.get(2).setText(PriceFormatter.formatPrice(collect.getReferPrice()));
        }
        // setFlags replaces every paint flag, anti-aliasing included, so anti-aliasing is switched
        // back on in the next line.
        holder.textViews.get(2).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.textViews.get(2).getPaint().setAntiAlias(true);
        holder.textViews.get(3).setText(collect.getSource());
        Intent intent = new Intent();
        // Type 6 opens GrouponDetailNewActivity with the post and user ids. Every other type opens
        // GoodsActivity with the goods id and the referrer PageMyCollect.
        if (collect.getType() == 6) {
            intent.setClass(this, GrouponDetailNewActivity.class).putExtra(
                    "post_id", collect.getId()).putExtra("user_id",collect.getUserId());
        }
        else {
            intent.setClass(this, GoodsActivity.class)
                    .putExtra("extra_goods_id", collect.getId())
                    .putExtra("extra_refer", "PageMyCollect");
        }
        holder.itemView.setTag(intent);
        holder.itemView.setOnClickListener(this);
    }
    
    @Override
    public void onRefresh() {
        page = 0;
        loadCollects();
    }
    
    @Override
    public void updateUI(Object data, int tag, int code) {
        // Only FIND_COLLECT replies change the list, but the refresh spinner below is stopped
        // after any reply.
        if (HostSet.FIND_COLLECT.getCode() == tag) {
            CollectResult cr = (CollectResult) data;
            total = cr.getPager().getTotal();
            
            if (page == 0) {
                items.clear();
            }
            else {
                // For pages after the first, the adapter's loading state is ended before the new
                // rows are appended.
                adapter.finishLoading();
            }
            items.addAll(cr.getList());
            // The first reply creates the adapter with the item_collect layout and six view ids,
            // and the adapter binds rows back through this activity's bindItem.
            if (adapter == null) {
                adapter = new ItemAdapter(items, R.layout.item_collect,
                        new int[] { R.id.item_order_pic, R.id.item_order_tip,
                                R.id.item_order_title, R.id.item_order_price,
                                R.id.item_order_price_x, R.id.item_order_from },
                        this);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter.notifyDataSetChanged();
            }
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
    
}
