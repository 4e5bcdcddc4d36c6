/*
 * Shows the user's price reminders in a paged swipe-menu list. onRefresh requests one page of
 * FIND_PRICE_REMINDS starting at startRow. updateUI appends the page to saleItems, clearing it
 * first when startRow is 0, and notifies the adapter. PayRuleAdapter calls bindItem to fill each
 * row and tags the clickable views with the item, so onClick can tell what was tapped. Tapping the
 * picture, title or price opens the goods page. Tapping the expected price opens
 * SaleNoticeAddActivity with request code 1, and a RESULT_OK from it resets to the first page and
 * reloads. Scrolling and the swipe menu are handled by SaleNoticeScrollListener,
 * SaleNoticeMenuCreator and SaleNoticeMenuClickListener, each given this activity.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.valvarel.R;
import com.valvarel.adapter.PayRuleAdapter;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.result.FindPriceRemindResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SaleNoticeListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, PayRuleAdapter.PayRuleBinder{

    private SwipeMenuListView listView;

    PayRuleAdapter adapter;

    /**
     * Backing list shared with the adapter; bindItem and onClick cast its entries to SaleItem, so
     * only those may be added.
     */
    List<Object> saleItems = new ArrayList<Object>();

    @Override
    public void bindItem(PayRuleAdapter.PayRuleHolder holder, Object oj, int position) {
        // The row's item is taken from saleItems by position rather than from the oj argument.
        FindPriceRemindResult.SaleItem item = (FindPriceRemindResult.SaleItem) saleItems.get(position);
        ImageLoader.getInstance().displayImage(item.indexPic, holder.imageViews.get(0), DisplayUtil.imageOptions);
        // Storing the item as the view tag is what lets onClick find the reminder behind a tapped
        // view.
        holder.imageViews.get(0).setTag(item);
        holder.imageViews.get(0).setOnClickListener(this);

        holder.textViews.get(0).setText(item.title);
        holder.textViews.get(0).setTag(item);
        holder.textViews.get(0).setOnClickListener(this);

        holder.textViews.get(1).setText("¥" + PriceFormatter.formatPrice(item.price));
        holder.textViews.get(1).setTag(item);
        holder.textViews.get(1).setOnClickListener(this);

        // The struck-through original price appears only when it is present and positive;
        // otherwise the view is hidden, so a row never shows a stale or zero original price.
        if(item.originalPrice!=null && item.originalPrice.intValue()>0){
            holder.textViews.get(2).setVisibility(View.VISIBLE);
            // setFlags replaces all paint flags with strike-through, which is why anti-aliasing is
            // switched back on right after.
            holder.textViews.get(2).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.textViews.get(2).getPaint().setAntiAlias(true);
            holder.textViews.get(2).setText("¥" + PriceFormatter.formatPrice(item.originalPrice.intValue()));
        }else{
            holder.textViews.get(2).setVisibility(View.GONE);
        }

        holder.textViews.get(3).setText("订阅价 ¥" + PriceFormatter.formatPrice(item.expectPrice));
        holder.textViews.get(3).setTag(item);
        holder.textViews.get(3).setOnClickListener(this);
    }

    private void initSwipeMenu(){
        SwipeMenuCreator creator = new SaleNoticeMenuCreator(this);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SaleNoticeMenuClickListener(this));
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("降价提醒");
        setContentView(R.layout.activity_swipe_menu_list);

        listView = (SwipeMenuListView) findViewById(R.id.listView);
        // bindItem relies on this id order: the picture becomes imageViews index 0, and title,
        // price, original price and expected price become textViews indexes 0 to 3.
        adapter = new PayRuleAdapter(this, saleItems, R.layout.item_sale_notice, new int[]{R.id.image_pic, R.id.txt_title,
                R.id.txt_price, R.id.txt_original_price,R.id.txt_expect_price}, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new SaleNoticeScrollListener(this));

        initSwipeMenu();

        // The progress indicator is dismissed in updateUI when the first page arrives.
        showProgress(-1);
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call for editing a reminder.
        if(requestCode==1){
            if(resultCode==RESULT_OK){
                // Going back to row 0 makes updateUI clear the old items before adding the fresh
                // first page.
                startRow = 0;
                onRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_title:
            case R.id.txt_price:
            case R.id.image_pic:
                // The tag was set in bindItem, so each of these three views yields its row's
                // SaleItem.
                FindPriceRemindResult.SaleItem saleItem = (FindPriceRemindResult.SaleItem) v.getTag();
                go(new Intent(this, GoodsActivity.class).putExtra("extra_goods_id", saleItem.productId).putExtra(
                        "extra_refer", "PagePriceRemind"));
                break;
            case R.id.txt_expect_price:
                FindPriceRemindResult.SaleItem item = (FindPriceRemindResult.SaleItem) v.getTag();
                // Builds a ProductGoods holding only id, title and price, the fields
                // SaleNoticeAddActivity reads.
                ProductGoods goods = new ProductGoods();
                goods.id = item.goodsId;
                goods.title = item.goodsName;
                goods.price = item.price;
                Intent intent=new Intent(this, SaleNoticeAddActivity.class);
                intent.putExtra("extra_goods", goods);
                // Notify type 3 is the value the add screen sends when its switch is on.
                intent.putExtra("extra_is_notice", item.notifyType==3);
                intent.putExtra("extra_expect_price", item.expectPrice);
                this.startActivityForResult(intent, 1);
                break;

        }
    }

    /**
     * Rows requested per page.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * Offset sent as start_row; 0 marks the first page and makes updateUI clear the list.
     */
    int startRow = 0;

    /**
     * Paging flag; updateUI sets it back to false whenever a page arrives with at least one item.
     */
    boolean isEnd = false;

    @Override
    public void onRefresh() {
        EasyMap paras = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", PAGE_SIZE);
        RequestSender.getInstance(this).send(HostSet.FIND_PRICE_REMINDS, FindPriceRemindResult.class, this, paras);
    }

    @Override
    public void updateUI(Object jsonResult, int methodName, int stateCode) {
        if (methodName == HostSet.FIND_PRICE_REMINDS.getCode()) {
            dismissProgress();
            if (1 == stateCode) {
                FindPriceRemindResult result = (FindPriceRemindResult)jsonResult;
                // The first page replaces the list, and later pages append to it.
                if (startRow == 0) {
                    saleItems.clear();
                }

                if (result.saleItemList != null && result.saleItemList.size() > 0) {
                    isEnd = false;
                }

                if (result.saleItemList != null) {
                    saleItems.addAll(result.saleItemList);
                }
                // When no items remain after merging, the empty view replaces the list.
                if(saleItems.size()==0){
                    findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            } else {
                // On failure, jsonResult carries the message to show.
                showTips( jsonResult.toString());
            }
        }
    }

}
