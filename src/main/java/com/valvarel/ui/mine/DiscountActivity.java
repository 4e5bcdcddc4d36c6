/*
 * Shows the user's coupons and activity cards in a list with a header, paged 12 rows at a time
 * from the server. A pull, the first load and scroll paging all end in `requestPage`, which reads
 * the shared `startRow`. `updateUI` either replaces or extends the shared `discounts` list.
 * Tapping the header opens the exchange screen for a result, and coupons it returns are put at the
 * top of the list. `onItemBind` restyles each recycled row for enabled or disabled state and for
 * activity card (type 3) or cash coupon layout. It also wires the row's jump area to a link or to
 * a search by activity id.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.Discount;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.result.GetDiscountResult;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 优惠券列表页
 */
public class DiscountActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HeaderRecyclerAdapter adapter;
    /**
     * Backing list of the adapter; it is cleared, appended to or prepended to in place, then the
     * adapter is notified.
     */
    private List<Object> discounts = new ArrayList<>();
    /**
     * Guards scroll paging against duplicate requests; only a non-empty page clears it, so after
     * an empty page the list stops paging on scroll.
     */
    private boolean loading = false;
    private int startRow = 0;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我的优惠");
        setContentView(R.layout.activity_list);
        TextView rightTxt = setRightText("我要券");
        rightTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right-hand title text opens a fixed help page in the in-app web view.
                go(new Intent(DiscountActivity.this, WebActivity.class).putExtra("url", "http://api.store.example/link-site//support/about-coupon.html"));
            }
        });
        rightTxt.setTextColor(getResources().getColor(R.color.text_red));
        rightTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.youhui_icon0), null);
        rightTxt.setCompoundDrawablePadding(10);
        refreshLayout = findViewById(R.id.base_swipe);
        recyclerView = findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);

        int[] viewIds = {R.id.ll_line, R.id.ll_bottom_line, R.id.ll_end,R.id.ll_jump, R.id.image_cash, R.id.image_end, R.id.image_left_circle,
                R.id.image_right_circle, R.id.txt_discount_detail, R.id.txt_discount_name, R.id.txt_count, R.id.txt_target_goods, R.id.txt_time,R.id.txt_target_user};
        adapter = new HeaderRecyclerAdapter(discounts, R.layout.item_discount, viewIds, this);
        adapter.setHeaderView(createHeaderView());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int dx) {
                super.onScrollStateChanged(recyclerView, dx);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Triggers when the last fully visible position reaches the final adapter position
                // (header included) during a downward scroll.
                if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dy > 0 && !loading) {
                    loading = true;
                    // Next page starts after the loaded rows, e.g. 12 loaded rows gives startRow
                    // 12.
                    startRow = discounts.size();
                    requestPage();
                }
            }
        });
        // Shows both the pull spinner and the progress indicator for the first load; updateUI
        // dismisses both.
        refreshLayout.setRefreshing(true);
        showProgress(-1);
        onRefresh();
    }

    /**
     * 创建头部视图
     */
    private View createHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.discount_header, null);
        LinearLayout discountHeader = view.findViewById(R.id.ll_discount_header);
        // Forces the header strip to the full activity width, since it is inflated without a
        // parent.
        discountHeader.getLayoutParams().width = ViewUtils.getActivityScreenWidth(this);
        discountHeader.setOnClickListener(this);
        return view;
    }

    /**
     * Pull-to-refresh reloads from the first row; pages are 12 rows, offset by startRow. Scroll
     * paging requests from the current offset through requestPage.
     */
    @Override
    public void onRefresh() {
        startRow = 0;
        requestPage();
    }

    private void requestPage() {
        EasyMap em = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", 12);
        RequestManager.getInstance(this).request(HostSet.FIND_CASH_COUPONS_NEW, GetDiscountResult.class, this, em);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_discount_header) {
            Intent intent = new Intent(this, DiscountExchangeActivity.class);
            // Request code 1 is what onActivityResult checks before reading the returned coupons.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The exchange screen returns a serialized list under "data"; those coupons are
            // inserted at the top, before the loaded pages, without a new request.
            ArrayList<Discount> arrayList = (ArrayList<Discount>) data.getSerializableExtra("data");
            discounts.addAll(0, arrayList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateUI(Object result, int method, int indexs) {
        if (HostSet.FIND_CASH_COUPONS_NEW.getCode() == method) {
            dismissProgress();
            refreshLayout.setRefreshing(false);
            // indexs 1 is treated as success; any other value shows the result's text as a tip.
            if (indexs == 1) {
                GetDiscountResult cr = (GetDiscountResult) result;
                // An empty page leaves the list and the loading flag unchanged, so on a refresh
                // the old rows stay visible.
                if (cr.discountList.size() > 0) {
                    loading = false;
                    if (startRow == 0) {
                        discounts.clear();
                    }
                    discounts.addAll(cr.discountList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showTips(result.toString());
            }
        }
    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder holder, Object item, int position) {
        // Reads the row from discounts by position instead of using the item argument; the
        // previous-row check below uses the same indexing.
        final Discount discount = (Discount) discounts.get(position);
        // Only status 1 counts as usable; every other value takes the grey styling.
        boolean enable = discount.status == 1;
        if (enable) {
            holder.others.get(0).setBackgroundColor(getResources().getColor(R.color.discount_line));
            if (discount.type == 3) {
                holder.texts.get(0).setTextColor(getResources().getColor(R.color.card));
            } else
                holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_red));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.main_text_grey_dark));

            // Remaining lifetime in milliseconds; the badge shows only within 3 days, i.e. 0 <
            // time <= 259,200,000, so expired coupons never show it.
            long time = CommonUtils.parseTimestamp(discount.expiryDate) - new Date().getTime();
            if (time > 0 && time <= 3 * 24 * 60 * 60 * 1000) {
                holder.images.get(1).setVisibility(View.VISIBLE);
            } else
                holder.images.get(1).setVisibility(View.GONE);
            // A target URL makes the jump area open it through JumpActivity and adds the arrow;
            // otherwise the listener and arrow are cleared, since holders are recycled.
            if (!TextUtils.isEmpty(discount.targetUrl)) {
                holder.others.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiscountActivity.this, JumpActivity.class);
                        intent.putExtra(JumpActivity.TARGET_KEY, discount.targetUrl);
                        go(intent);
                    }
                });
                holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.youhui_next_n, 0);
            } else {
                holder.others.get(3).setOnClickListener(null);
                holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A positive activity id replaces any link listener set just above, so a row with both
            // opens the search instead.
            if (discount.saleActivityId > 0) {
                holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.youhui_next_n, 0);
                holder.others.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SearchParamVO param = new SearchParamVO();
                        param.filter = new ArrayList<>();
                        SearchFilter filter = new SearchFilter();
                        filter.type = -1;
                        // Searches with a single filter of type -1 whose value carries the
                        // activity id.
                        filter.value ="活动id:" + discount.saleActivityId;
                        param.filter.add(filter);
                        startActivity(new Intent(DiscountActivity.this, SearchActivity.class).putExtra("key", param));
                    }
                });
            }
        } else {
            // Disabled rows are greyed, lose the expiry badge and have no jump listener or arrow.
            holder.others.get(0).setBackgroundColor(getResources().getColor(R.color.line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.line));
            holder.images.get(1).setVisibility(View.GONE);

            holder.others.get(3).setOnClickListener(null);
            holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (!enable) {
            // The separator shows on the first disabled row after an enabled one (or at position
            // 0), marking where unusable coupons begin.
            if (position == 0 || ((Discount) discounts.get(position - 1)).status == 1) {
                holder.others.get(2).setVisibility(View.VISIBLE);
            } else
                holder.others.get(2).setVisibility(View.GONE);
        } else
            holder.others.get(2).setVisibility(View.GONE);
        // Type 3 uses the activity card layout with rule, remaining count and target user; other
        // types show the amount layout and hide those two texts.
        if (discount.type == 3) {
            holder.others.get(0).setVisibility(View.GONE);
            holder.others.get(1).setVisibility(View.GONE);
            holder.images.get(0).setVisibility(View.GONE);
            holder.images.get(2).setVisibility(View.GONE);
            holder.images.get(3).setVisibility(View.GONE);

            holder.texts.get(0).setText(discount.saleActivityName);
            holder.texts.get(1).setText(discount.discountRule);
            holder.texts.get(2).setVisibility(View.VISIBLE);
            holder.texts.get(2).setText("剩余次数："+discount.remainCount);
            holder.texts.get(3).setText(discount.targetGoods);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.VISIBLE);
            holder.texts.get(5).setText(discount.targetUser);
        } else {
            holder.others.get(0).setVisibility(View.VISIBLE);
            holder.others.get(1).setVisibility(View.VISIBLE);
            holder.images.get(0).setVisibility(View.VISIBLE);
            holder.images.get(2).setVisibility(View.VISIBLE);
            holder.images.get(3).setVisibility(View.VISIBLE);
            // The stored amount is divided by 100 before it is shown after the currency sign.
            holder.texts.get(0).setText("¥" + discount.amount / 100);
            holder.texts.get(1).setText(discount.typeDesc);
            holder.texts.get(2).setVisibility(View.GONE);
            holder.texts.get(3).setText(discount.description);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.GONE);
        }
    }
}
