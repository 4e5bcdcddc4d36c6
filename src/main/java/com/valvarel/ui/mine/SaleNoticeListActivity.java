/*
 * Shows the user's price reminders as a paged list with a swipe-to-delete action, fetched twelve
 * rows at a time from FIND_PRICE_REMINDS. startRow and isLoading are shared by the scroll
 * listener, onRefresh and updateUI: startRow picks the page and whether updateUI replaces or
 * extends the list, and isLoading keeps the scroll listener from asking for another page until the
 * current one is handled. Tapping the picture, title or price opens the goods page. Tapping the
 * expected price opens SaleNoticeAddActivity with request code 1, and a RESULT_OK from it reloads
 * from the first row.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.valvarel.R;
import com.valvarel.adapter.SimpleListAdapter;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.result.FindPriceRemindResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SaleNoticeListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        SimpleListAdapter.OnListItemBindListener {

    private SwipeMenuListView listView;
    private SimpleListAdapter adapter;
    /**
     * Backing list shared with the adapter; it holds FindPriceRemindResult.SaleItem objects, cast
     * back wherever they are read.
     */
    private List<Object> items = new ArrayList<>();
    private boolean isLoading = false;
    /**
     * Row offset of the next page request; 0 means the next response replaces the list instead of
     * extending it.
     */
    private int startRow = 0;

    private void initSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Each row menu gets exactly one delete item, so index in the click listener is
                // always 0.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(15);
                deleteItem.setTitleColor(getResources().getColor(R.color.white));
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.bg_pink)));
                deleteItem.setWidth(ViewUtils.dpToPx(SaleNoticeListActivity.this, 60f));
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes items directly. The row is removed locally right after the
                // cancel request is sent, without waiting for its response, and updateUI does not
                // handle CANCEL_PRICE_REMIND.
                FindPriceRemindResult.SaleItem target = (FindPriceRemindResult.SaleItem) items.get(position);
                EasyMap params = EasyMap.call().chainPut("id", target.id);
                RequestManager.getInstance(SaleNoticeListActivity.this).request(HostSet.CANCEL_PRICE_REMIND, EasyMap.class, SaleNoticeListActivity.this, params);
                items.remove(position);
                adapter.notifyDataSetChanged();
                // Returning false lets the swipe menu close after the click.
                return false;
            }
        });
    }

    @Override
    public void onItemBind(SimpleListAdapter.ListItemHolder holder, Object data, int position) {
        // The item is taken from items by position rather than from the data argument.
        FindPriceRemindResult.SaleItem item = (FindPriceRemindResult.SaleItem) items.get(position);

        ImageLoader.getInstance().displayImage(item.indexPic, holder.images.get(0), ViewUtils.defaultOptions);
        // Each clickable view carries its item as tag, so onClick can tell which row was tapped
        // without a position.
        holder.images.get(0).setTag(item);
        holder.images.get(0).setOnClickListener(this);

        holder.texts.get(0).setText(item.title);
        holder.texts.get(0).setTag(item);
        holder.texts.get(0).setOnClickListener(this);

        holder.texts.get(1).setText("¥" + CommonUtils.formatPrice(item.price));
        holder.texts.get(1).setTag(item);
        holder.texts.get(1).setOnClickListener(this);

        // originalPrice may be null; the struck-through old price is shown only when it is
        // positive and hidden otherwise, so a reused row does not keep an earlier value.
        if (item.originalPrice != null && item.originalPrice > 0) {
            holder.texts.get(2).setVisibility(View.VISIBLE);
            holder.texts.get(2).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.texts.get(2).getPaint().setAntiAlias(true);
            holder.texts.get(2).setText("¥" + CommonUtils.formatPrice(item.originalPrice));
        } else {
            holder.texts.get(2).setVisibility(View.GONE);
        }

        holder.texts.get(3).setText("订阅价 ¥" + CommonUtils.formatPrice(item.expectPrice));
        holder.texts.get(3).setTag(item);
        holder.texts.get(3).setOnClickListener(this);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("降价提醒");
        setContentView(R.layout.activity_swipe_menu_list);
        listView = (SwipeMenuListView) findViewById(R.id.listView);
        // Ids are listed in the order onItemBind reads them: the picture as images 0, then title,
        // price, original price and expected price as texts 0 to 3.
        int[] intArr = {R.id.image_pic, R.id.txt_title, R.id.txt_price, R.id.txt_original_price, R.id.txt_expect_price};
        adapter = new SimpleListAdapter(this, items, R.layout.item_sale_notice, intArr, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // 滑到底部时加载下一页
                if (i3 > 0 && i + i2 >= i3 && !isLoading) {
                    isLoading = true;
                    startRow = items.size();
                    onRefresh();
                }
            }
        });
        initSwipeMenu();
        showProgress(-1);
        // First page load under a progress indicator that updateUI dismisses.
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the editor started with request code 1 triggers a reload; startRow 0 makes updateUI
        // clear the list before adding rows.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startRow = 0;
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_pic:
            case R.id.txt_price:
            case R.id.txt_title:
                FindPriceRemindResult.SaleItem item = (FindPriceRemindResult.SaleItem) v.getTag();
                go(new Intent(this, GoodsActivity.class).putExtra("extra_goods_id", item.productId)
                        .putExtra("extra_refer", "PagePriceRemind")
                        .putExtra("extra_select_goods", item.goodsId));
                break;
            case R.id.txt_expect_price:
                FindPriceRemindResult.SaleItem item1 = (FindPriceRemindResult.SaleItem) v.getTag();
                ProductGoods goods = new ProductGoods();
                goods.id = item1.goodsId;
                goods.title = item1.goodsName;
                goods.price = item1.price;

                Intent intent = new Intent(this, SaleNoticeAddActivity.class);
                intent.putExtra("extra_goods", goods);
                // The switch is preset on when notifyType is 3, matching what
                // SaleNoticeAddActivity sends when its switch is on.
                intent.putExtra("extra_is_notice", item1.notifyType == 3);
                intent.putExtra("extra_expect_price", item1.expectPrice);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void onRefresh() {
        EasyMap params = EasyMap.call()
                .chainPut("start_row", startRow)
                .chainPut("page_size", 12);
        RequestManager.getInstance(this).request(HostSet.FIND_PRICE_REMINDS, FindPriceRemindResult.class, this, params);
    }

    @Override
    public void updateUI(Object data, int flag, int isSuccess) {
        if (flag == HostSet.FIND_PRICE_REMINDS.getCode()) {
            dismissProgress();
            if (isSuccess == 1) {
                FindPriceRemindResult result = (FindPriceRemindResult) data;
                // Old rows are cleared only when the first page arrives, so they stay visible
                // while a reload is in flight.
                if (startRow == 0) items.clear();
                if (result.saleItemList != null && result.saleItemList.size() > 0) {
                    // On success isLoading is cleared only when a page returned rows, so an empty
                    // page stops further paging for good; a failed request clears it below.
                    isLoading = false;
                }
                if (result.saleItemList != null) {
                    items.addAll(result.saleItemList);
                }
                // When no rows remain, the empty view is shown and the list hidden.
                if (items.size() == 0) {
                    findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            } else {
                // Clearing the flag on failure lets the next scroll to the bottom retry the
                // request.
                isLoading = false;
                showTips(data.toString());
            }
        }
    }
}
