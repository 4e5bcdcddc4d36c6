/*
 * Shows a paged, pull-to-refresh list of group-buy orders with a live countdown on each row.
 * loadOrders sends the FIND_ORDERS request using startRow and pageSize, and updateUI receives the
 * reply. updateUI records the total and the server time, replaces or appends to the shared orders
 * list, and creates the adapter on the first success. onItemBind fills each row and registers its
 * time view in priceViews; a one-second timer walks that map and redraws each remaining time
 * against a locally advanced serverTime. Tapping a row opens the Intent stored in its tag, and the
 * right action-bar text opens a web page.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Order;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class GroupBuyActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,HeaderRecyclerAdapter.OnRecyclerItemBindListener{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private HeaderRecyclerAdapter adapter;
    /**
     * Offset sent as start_row; 0 marks a first page, so updateUI clears the list instead of
     * removing a loading row.
     */
    private int startRow=0;
    private int pageSize=20;
    /**
     * Set from the pager total on each success; onLoadMore stops requesting once currentPage
     * reaches it.
     */
    private int totalCount=0;
    /**
     * Handed to the adapter by reference and only mutated in place, so updateUI's clear/addAll
     * changes are what the adapter shows after notifyDataSetChanged.
     */
    private List<Object> orders=new ArrayList<>();
    /**
     * Server timestamp from the last response, advanced by 1000 on each tick so countdowns follow
     * the server clock rather than the device clock.
     */
    private long serverTime=0;
    private Timer countdownTimer=new Timer();
    /**
     * Maps an adapter position to the time TextView last bound there; binding the same position
     * again replaces its entry.
     */
    private WeakHashMap<Integer,TextView> priceViews=new WeakHashMap<>();
    private void startPriceCountdown(){
        // First fires after 1 s, then every 1 s; Timer runs on its own thread, so the work is
        // posted to the UI thread where views and serverTime are touched.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       // A null adapter means no successful load yet, so there is no server time
                       // to advance and no views registered.
                       if(adapter!=null) {
                           serverTime+=1000;
                           Set<Integer> keySet=priceViews.keySet();
                           for(Integer pos:keySet){
                               // Each view's tag is the end time set in onItemBind; the text is
                               // recomputed from it and the advanced serverTime.
                               if(priceViews.get(pos)!=null)
                                 priceViews.get(pos).setText(Html.fromHtml(CommonUtils.formatRemainingTime(priceViews.get(pos).getTag().toString(), serverTime)));
                           }

                       }
                    }
                });
            }
        }, 1000, 1000);
    }
    private void loadOrders(){
        // The reply arrives asynchronously in updateUI, with this activity passed as the callback.
        EasyMap easyMap=EasyMap.call()
                .chainPut("is_support_groupon", 1).chainPut("status",1)
                .chainPut("start_row",startRow).chainPut("page_size", pageSize);
        RequestManager.getInstance(this).request(HostSet.FIND_ORDERS, FindOrdersResult.class, this,easyMap);
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object items, int position) {
        int width = ViewUtils.getScreenSize(this).x;
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.images.get(0).getLayoutParams();
        // Image height is 34/70 of screen width, e.g. 1080 px wide gives 1080*34/70 = 524 px after
        // integer division.
        params.height=width*34/70;
        holder.images.get(0).setLayoutParams(params);
        Order order=(Order)items;
        ImageLoader.getInstance().displayImage(order.getFirstPic(), holder.images.get(0), ViewUtils.defaultOptions);
        // The discount badge appears only for values strictly between 0 and 10; 0 or 10 and above
        // hide it.
        if(order.getDiscount()>0&&order.getDiscount()<10){
            holder.texts.get(0).setVisibility(View.VISIBLE);
            holder.texts.get(0).setText(order.getDiscount() + "折");
        }else {
            holder.texts.get(0).setVisibility(View.GONE);
        }
        holder.texts.get(1).setText(order.getTitle());
        holder.texts.get(2).setText(order.getDesc());
        holder.texts.get(3).setText(order.getGroupCount() + "人团");
        holder.texts.get(4).setText("¥" + CommonUtils.formatPrice(order.getGroupPrice()));
        holder.texts.get(5).setText("参考价：¥" + CommonUtils.formatPrice((int)order.getExPrice()));
        // setFlags replaces all paint flags, which is why anti-aliasing is switched back on right
        // after.
        holder.texts.get(5).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 设置中划线
        holder.texts.get(5).getPaint().setAntiAlias(true);
        holder.texts.get(6).setText(order.getSource());
        // Rendered once now; the end time is kept as the tag so the timer can redraw it without
        // the Order.
        holder.texts.get(7).setText(Html.fromHtml(CommonUtils.formatRemainingTime(order.getEndTime(), serverTime)));
        holder.texts.get(7).setTag(order.getEndTime());
        priceViews.put(position,holder.texts.get(7));
        // The detail Intent is built at bind time and parked on the row's tag, where onClick reads
        // it back.
        Intent intent=new Intent(this,PinDetailActivity.class);
        intent.putExtra("post_id",order.getId());
        intent.putExtra("user_id",order.getUserId());
        holder.itemView.setTag(intent);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.view_common_recycler);
        setTitle("拼团");
        setRightText("拼团规则").setOnClickListener(this);
        recyclerView=(RecyclerView)findViewById(R.id.common_recycler);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_grey));
        swipeRefresh=(SwipeRefreshLayout)findViewById(R.id.common_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.swipe_a,R.color.swipe_b,R.color.swipe_c,R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener(){
            @Override
            protected void onLoadMore(int currentPage) {
                // The presence of a loading row means a page request is in flight, so this check
                // prevents duplicate requests.
                if(!adapter.hasLoadingItem()&&currentPage<totalCount){
                    startRow=currentPage;
                    adapter.addLoadingItem();
                    loadOrders();
                }
            }
        });
        loadOrders();
        startPriceCountdown();
    }
    @Override
    public void onClick(View view){
        // Any view other than the right action-bar text is expected to carry an Intent tag, as
        // rows do from onItemBind.
        Intent intent =view.getId()!=R.id.actionbar_right?(Intent)view.getTag():new Intent(this,WebActivity.class).putExtra("url", "http://api.shop.example/link-site/mobile/fightGroups/explain.html");
        go(intent);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancelling stops the timer thread from posting ticks after the activity is gone.
        countdownTimer.cancel();
    }

    @Override
    public void onRefresh() {
        // Resetting the offset makes updateUI treat the reply as a fresh first page and clear the
        // list.
        startRow=0;
        loadOrders();
    }

    @Override
    public void updateUI(Object data, int id, int result) {
        if(result==1&&id==HostSet.FIND_ORDERS.getCode()){
            FindOrdersResult res=(FindOrdersResult)data;
            this.totalCount=res.getPager().getTotal();
            this.serverTime=CommonUtils.parseTimestamp(res.getServerTime());
            // A first page replaces the list; a later page first removes the loading placeholder
            // added by onLoadMore, then appends.
            if(startRow==0){
                orders.clear();
            }else{
                adapter.removeLoadingItem();
            }
            orders.addAll(res.getOrders());
            if(adapter==null){
                int holderIds[]={R.id.group_buy_pic,R.id.group_buy_discount,R.id.group_buy_title,R.id.group_buy_content,R.id.group_buy_num,
                R.id.group_buy_price,R.id.group_buy_price_x,R.id.group_buy_from,R.id.group_buy_time};
                adapter=new HeaderRecyclerAdapter(orders,R.layout.item_group_buy,holderIds,this);
                recyclerView.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        }else if(id==HostSet.FIND_ORDERS.getCode()&&adapter!=null&&adapter.hasLoadingItem()){
            adapter.removeLoadingItem();
        }
        // The refresh spinner stops on every reply, success or failure.
        if(swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

}
