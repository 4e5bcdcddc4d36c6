/*
 * Lists the user's discounts in a pull-to-refresh RecyclerView whose header row opens the
 * redeem-code screen. mainCode wires up the list and starts the first load through onRefresh,
 * which requests one page of up to 12 coupons starting at startRow. updateUI then fills the shared
 * discounts list and tells the adapter to redraw, and bindItem styles each row from that same
 * list. A successful redemption comes back through onActivityResult, which resets startRow and
 * loads again.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Discount;
import com.valvarel.model.result.GetDiscountResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.ArrayList;
import java.util.List;

public class DiscountActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * The adapter is given this list by reference, so updateUI must change it in place (clear and
     * addAll) rather than replace it, or new rows would not appear.
     */
    List<Object> discounts = new ArrayList<>();
    /**
     * Set back to false only after a response that carries at least one discount.
     */
    boolean isLoading = false;
    LinearLayoutManager layoutManager;

    @Override
    public void onClick(View view) {
        // Only the header row registers this listener, in createHeaderView. Request code 1 is the
        // value onActivityResult checks when the exchange screen returns.
        switch (view.getId()) {
            case R.id.ll_discount_header:
                startActivityForResult(new Intent(this, DiscountExchangeActivity.class), 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored, and super is not called here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Resetting to 0 makes updateUI clear the list before adding, so the reloaded page
            // replaces the old rows instead of being appended to them.
            startRow = 0;
            showProgress(-1);
            onRefresh();
        }
    }

    private View createHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.discount_header, null);
        LinearLayout layHead = (LinearLayout) view.findViewById(R.id.ll_discount_header);
        // Sizes the header's inner layout to the full screen width, since the header is inflated
        // with no parent.
        layHead.getLayoutParams().width = DisplayUtil.getScreenWidth(this);
        layHead.setOnClickListener(this);
        return view;
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我的优惠");
        setContentView(R.layout.activity_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        // bindItem reads the holder's layouts, texts and images by fixed index, so this id list
        // and those indexes must stay in step.
        adapter = new ItemAdapter(discounts, R.layout.item_discount, new int[]{R.id.ll_line, R.id.ll_end, R.id.image_cash, R.id.txt_discount_detail, R.id.txt_discount_name, R.id.txt_count, R.id.txt_target_goods, R.id.txt_time, R.id.txt_target_user}, this);
        adapter.addHeaderView(createHeaderView());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreListener(this));
        // The first load shows both the swipe spinner and a progress indicator, and updateUI hides
        // both when the response arrives.
        refreshLayout.setRefreshing(true);
        showProgress(-1);
        onRefresh();
    }

    int startRow = 0;

    @Override
    public void onRefresh() {
        EasyMap request = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", 12);
        RequestSender.with(this).send(HostSet.FIND_CASH_COUPONS_NEW, GetDiscountResult.class, this, new Object[]{request});
    }

    @Override
    public void updateUI(Object obj, int requestCode, int resultCode) {
        if (requestCode == HostSet.FIND_CASH_COUPONS_NEW.getCode()) {
            // Both indicators are cleared before the result code is looked at, so a failed or
            // empty response also stops them.
            dismissProgress();
            refreshLayout.setRefreshing(false);
            switch (resultCode) {
                case 1:
                    GetDiscountResult result = (GetDiscountResult) obj;
                    // An empty page leaves the list untouched and isLoading unchanged, and result
                    // codes other than 1 are ignored.
                    if (result.discountList.size() > 0) {
                        isLoading = false;
                        // A startRow of 0 means a fresh load, so the old rows are dropped.
                        // Otherwise the page is appended.
                        if (startRow == 0)
                            discounts.clear();
                        discounts.addAll(result.discountList);
                        adapter.notifyDataChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object object, int position) {
        // The row is read from discounts by position, not from the object argument.
        Discount discount = (Discount) discounts.get(position);
        // A status of 1 marks a usable discount, and any other value is drawn in grey.
        boolean isValid = discount.status == 1 ? true : false;
        if (isValid) {
            holder.layouts.get(0).setBackgroundColor(getResources().getColor(R.color.discount_line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.text_red));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
        } else {
            holder.layouts.get(0).setBackgroundColor(getResources().getColor(R.color.line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.line));
        }
        if (isValid) {
            holder.layouts.get(1).setVisibility(View.GONE);
        } else {
            // Shows the end marker on the first unusable discount that follows a usable one, or on
            // the first row if that row is unusable. For example, statuses [1, 1, 0, 0] show it
            // only at position 2.
            if (position == 0 || ((Discount) discounts.get(position - 1)).status == 1)
                holder.layouts.get(1).setVisibility(View.VISIBLE);
            else
                holder.layouts.get(1).setVisibility(View.GONE);
        }
        // Type 3 rows hide the cash image and show the activity name, rule, remaining uses, target
        // goods and target users. Every other type shows the amount, type text and description.
        if(discount.type==3){
            //活动卡
            holder.images.get(0).setVisibility(View.GONE);
            holder.texts.get(0).setText(discount.saleActivityName);
            holder.texts.get(1).setText(discount.discountRule);
            holder.texts.get(2).setVisibility(View.VISIBLE);
            holder.texts.get(2).setText("剩余次数："+ discount.remainCount);
            holder.texts.get(3).setText(discount.targetGoods);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.VISIBLE);
            holder.texts.get(5).setText(discount.targetUser);
        }else {
            //非活动卡
            holder.images.get(0).setVisibility(View.VISIBLE);
            // Integer division truncates, so an amount of 1550 displays as "¥15".
            holder.texts.get(0).setText("¥" + discount.amount.intValue() / 100);
            holder.texts.get(1).setText(discount.typeDesc);
            holder.texts.get(2).setVisibility(View.GONE);
            holder.texts.get(3).setText(discount.description);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.GONE);
        }

    }
}
