/*
 * Shows a paged two-column list of orders for the tag id passed in the launching intent, with
 * pull-to-refresh. loadOrders sends a request using startRow and pageSize, and the reply arrives
 * later in updateUI. updateUI clears or keeps the shared items list, regroups the orders into
 * pairs through appendOrders, and creates the ItemAdapter on the first successful reply. bindItem
 * fills the left and right cells of each row from one Order[2] pair, and onClick opens the detail
 * screen using the ids stored in the tapped cell's tag.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.valvarel.R;
import com.valvarel.a.ItemAdapter;
import com.valvarel.model.Order;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    ItemAdapter adapter;
    List<Order> orders;
    /**
     * Offset of the first order to request; zero means a fresh load, which makes updateUI clear
     * items rather than append to them.
     */
    int startRow = 0;
    private int pageSize = 50;
    /**
     * Total reported by the server's pager in the latest successful reply.
     */
    int totalCount = 0;
    /**
     * Backing list handed to the adapter; each entry is an Order[2] pair, so the adapter works
     * with rows rather than single orders.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * tag_id falls back to 0 when the intent lacks it; this activity is passed as the callback, so
     * the reply reaches updateUI under FIND_TAG_CHILD's code.
     */
    final void loadOrders() {
        EasyMap params = new EasyMap();
        params.chainPut("id", getIntent().getIntExtra("tag_id",0)).chainPut("start_row", startRow).chainPut("page_size", pageSize);
        RequestSender.getInstance(this).send(HostSet.FIND_TAG_CHILD, FindOrdersResult.class, this, new Object[]{params});
    }

    // Groups the orders into rows of two (left and right column).
    private void appendOrders(FindOrdersResult result){
        // orders holds only the page from this reply; each call replaces it.
        orders = result.getOrders();
        // The loop steps by two, so an odd count leaves a null right slot: 5 orders give rows
        // [0,1], [2,3] and [4,null], and bindItem hides the right cell of the last one.
        for(int i=0;i<orders.size();i+=2){
            Order[] childs = new Order[2];
            childs[0] = orders.get(i);
            if(i+1<orders.size()) childs[1] = orders.get(i+1);
            items.add(childs);
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object item, int position) {
        // Each image is half the screen width after 48 is taken off for spacing; on a screen 1080
        // wide that is (1080 - 48) / 2 = 516.
        int imgHeight = (DisplayUtil.getScreenSize((Context) this).x - 48) / 2;
        FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams)holder.images.get(0).getLayoutParams();
        paramsLeft.height = imgHeight;
        holder.images.get(0).setLayoutParams(paramsLeft);
        // The right image gets the same params object as the left, so both images share the new
        // height.
        holder.images.get(1).setLayoutParams(paramsLeft);
        Order[] itemOrder = ((Order[])item);
        if(itemOrder[0]!=null) {
            ImageLoader.getInstance().displayImage(itemOrder[0].getFirstPic(), holder.images.get(0), DisplayUtil.imageOptions);
            holder.texts.get(0).setText(itemOrder[0].getTitle());
            holder.texts.get(1).setText(itemOrder[0].getSource());
            // The cast to int drops any fractional part before the price is formatted.
            holder.texts.get(2).setText("¥" + PriceFormatter.format((int) itemOrder[0].getPrice()));
            // The tag holds {order id, user id}, and onClick reads it back in that order.
            holder.views.get(0).setTag(new int[]{itemOrder[0].getId(),itemOrder[0].getUserId()});
            holder.views.get(0).setOnClickListener(this);
            // setFlags replaces every paint flag with strike-through alone, which is why
            // anti-aliasing is switched back on in the next line.
            holder.texts.get(6).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.texts.get(6).getPaint().setAntiAlias(true);
            holder.texts.get(6).setText("¥"+PriceFormatter.format((int) itemOrder[0].getExPrice()));
            // Any status other than 1 shows the xiao_daoqi badge; status 1 with a stock of exactly
            // 0 shows xiao_qiangguang; status 1 with a null or non-zero stock hides the badge.
            // Checking for null first keeps a null stock from being unboxed.
            if(itemOrder[0].getStatus()!=1){
                holder.images.get(2).setVisibility(View.VISIBLE);
                holder.images.get(2).setImageResource(R.drawable.xiao_daoqi);
            }else if(itemOrder[0].getStatus() == 1 && itemOrder[0].getStock()!=null && itemOrder[0].getStock() == 0){
                holder.images.get(2).setVisibility(View.VISIBLE);
                holder.images.get(2).setImageResource(R.drawable.xiao_qiangguang);
            }else{
                holder.images.get(2).setVisibility(View.GONE);
            }
        }
        if(itemOrder[1]!=null) {
            // Visibility is set in both branches because holders are reused, so a row that hid its
            // right cell before must show it again.
            holder.views.get(1).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(itemOrder[1].getFirstPic(), holder.images.get(1), DisplayUtil.imageOptions);
            holder.texts.get(3).setText(itemOrder[1].getTitle());
            holder.texts.get(4).setText(itemOrder[1].getSource());
            holder.texts.get(5).setText("¥"+PriceFormatter.format((int) itemOrder[1].getPrice()));
            holder.views.get(1).setTag(new int[]{itemOrder[1].getId(),itemOrder[1].getUserId()});
            holder.views.get(1).setOnClickListener(this);
            holder.texts.get(7).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.texts.get(7).getPaint().setAntiAlias(true);
            holder.texts.get(7).setText("¥"+PriceFormatter.format((int) itemOrder[1].getExPrice()));
            if(itemOrder[1].getStatus()!=1){
                holder.images.get(3).setVisibility(View.VISIBLE);
                holder.images.get(3).setImageResource(R.drawable.xiao_daoqi);
            }else if(itemOrder[1].getStatus() == 1 && itemOrder[1].getStock()!=null && itemOrder[1].getStock() == 0){
                holder.images.get(3).setVisibility(View.VISIBLE);
                holder.images.get(3).setImageResource(R.drawable.xiao_qiangguang);
            }else{
                holder.images.get(3).setVisibility(View.GONE);
            }
        }else{
            // Only a final row from an odd count reaches this branch.
            holder.views.get(1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.view_common_recycler);
        setTitle("");
        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.colorAccent,R.color.swipe_b,R.color.swipe_c,R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.a(new ListScrollListener(this));
        // The first load starts at row 0, so its reply takes the clearing path in updateUI.
        loadOrders();
    }

    @Override
    public void onClick(View v) {
        // Only views that bindItem tagged with an int[] pair are routed here.
        int[] tag = (int[])v.getTag();
        Intent intent = new Intent(this,GrouponDetailNewActivity.class);
        intent.putExtra("post_id",tag[0]);
        intent.putExtra("user_id",tag[1]);
        go(intent);
    }

    @Override
    public void onRefresh() {
        // Going back to row 0 makes the reply clear the list, not append to it.
        startRow = 0;
        loadOrders();
    }

    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {
        // Replies to other requests are ignored. A resultCode of 1 means success; otherwise the
        // text of data is shown as a tip.
        if (requestCode == HostSet.FIND_TAG_CHILD.getCode()) {
            if (resultCode == 1) {
                FindOrdersResult result = ((FindOrdersResult) data);
                setTitle(result.getTheme());
                totalCount = result.getPager().getTotal();
                // On later pages the existing adapter is used directly, so a non-zero startRow
                // needs an earlier reply to have created it already.
                if(startRow==0){
                    items.clear();
                }else{
                    adapter.e();
                }
                appendOrders(result);
                // The adapter is built only once; later replies reuse it with the same items list.
                // The holder indices that bindItem reads depend on the order of the ids listed
                // here.
                if(adapter==null){
                    adapter = new ItemAdapter(items,R.layout.item_category_select
                            ,new int[]{R.id.category_select_left_title,R.id.category_select_left_location,R.id.category_select_left_price,R.id.category_select_right_title,R.id.category_select_right_location,R.id.category_select_right_price,R.id.category_select_left_price_x,R.id.category_select_right_price_x,R.id.category_select_left_pic,R.id.category_select_right_pic,R.id.category_select_left,R.id.category_select_right,R.id.category_select_left_over,R.id.category_select_right_over},this);
                    recyclerView.setAdapter(adapter);
                }else{
                    adapter.c();
                }
            } else {
                showTips(data.toString());
            }
            // The spinner is stopped after both successful and failed replies.
            if(swipeRefresh.isRefreshing()){
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
