/*
 * Lets the user pick one coupon or activity card from a list handed in through the intent, and
 * returns the chosen id to the caller. No request is made, so `updateUI` does nothing. The list
 * comes only from the "extra_data" extra. Rows are styled in `onItemBind`, much as on the coupon
 * list screen, but only usable rows get a selection click. That click runs `onClick`, which reads
 * the id from the view tag and sets it as the result before the screen finishes.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Discount;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 优惠券选择页
 */
public class DiscountChooseActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HeaderRecyclerAdapter adapter;
    private List<Object> discounts = new ArrayList<>();

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("活动卡");
        setContentView(R.layout.activity_discount_choose);
        recyclerView = findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        int[] viewIds = {R.id.ll_line, R.id.ll_bottom_line, R.id.ll_end,R.id.ll_jump, R.id.image_cash, R.id.image_end, R.id.image_left_circle,
                R.id.image_right_circle, R.id.txt_discount_detail, R.id.txt_discount_name, R.id.txt_count, R.id.txt_target_goods, R.id.txt_time,R.id.txt_target_user};
        // The intent's list replaces the field's initial empty list, so it is null when the extra
        // is missing; null or empty shows the empty-state view and no adapter is set.
        discounts = (List<Object>) getIntent().getSerializableExtra("extra_data");
        if (discounts != null && discounts.size() != 0) {
            adapter = new HeaderRecyclerAdapter(discounts, R.layout.item_discount, viewIds, this);
            recyclerView.setAdapter(adapter);
        } else {
            // Inflates the empty-state stub and fills its text with a colored HTML hint that
            // includes the app name.
            TextView empty = ((ViewStub) findViewById(R.id.empty)).inflate().findViewById(R.id.txt_read);
            empty.setText(Html.fromHtml("<font color='#333333'>公众号搜索</font><font color='#f85a5a'>demoshop</font><font color='#333333'>关注" + getString(R.string.app_name) + "微信订阅号</font>"));
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the discount id set in onItemBind; it is unboxed as an Integer and returned
        // under "id" with RESULT_OK.
        int id = (Integer) v.getTag();
        setResult(RESULT_OK, new Intent().putExtra("id", id));
        finish();
    }

    /**
     * No requests are sent from this screen, so there are no results to handle.
     */
    @Override
    public void updateUI(Object result, int method, int indexs) {

    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder holder, Object item, int position) {
        final Discount discount = (Discount) discounts.get(position);
        // Selectable only when both status and useMark are 1; other rows are shown greyed and
        // cannot be chosen.
        boolean enable = discount.status == 1 && discount.useMark == 1;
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
            // Shows the expiry badge when 0 < remaining ms <= 3 days (259,200,000 ms).
            long time = CommonUtils.parseTimestamp(discount.expiryDate) - new Date().getTime();
            if (time > 0 && time <= 3 * 24 * 60 * 60 * 1000) {
                holder.images.get(1).setVisibility(View.VISIBLE);
            } else
                holder.images.get(1).setVisibility(View.GONE);
            // The jump area carries the id for onClick, so tapping a usable row selects it.
            holder.others.get(3).setTag(discount.id);
            holder.others.get(3).setOnClickListener(this);
            // The targetUrl link is set on the name text, not on the jump area, so it does not
            // override the selection click. For rows without a link the listener is cleared and the
            // text made unclickable again, so a tap on it reaches the jump area.
            if (!TextUtils.isEmpty(discount.targetUrl)) {
                holder.texts.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiscountChooseActivity.this, JumpActivity.class);
                        intent.putExtra(JumpActivity.TARGET_KEY, discount.targetUrl);
                        go(intent);
                    }
                });
                holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.youhui_next_n, 0);
            } else {
                holder.texts.get(1).setOnClickListener(null);
                holder.texts.get(1).setClickable(false);
                holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            // Disabled rows clear both the selection and link listeners, since a recycled holder
            // may still carry them from a usable row.
            holder.others.get(0).setBackgroundColor(getResources().getColor(R.color.line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.line));
            holder.images.get(1).setVisibility(View.GONE);
            holder.others.get(3).setOnClickListener(null);
            holder.texts.get(1).setOnClickListener(null);
            holder.texts.get(1).setClickable(false);
            holder.texts.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Type 3 rows use the activity card layout with rule, remaining count and target user;
        // other types show the amount layout.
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
            // The amount is divided by 100 before it follows the currency sign.
            holder.texts.get(0).setText("¥" + discount.amount / 100);
            holder.texts.get(1).setText(discount.typeDesc);
            holder.texts.get(2).setVisibility(View.GONE);
            holder.texts.get(3).setText(discount.description);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.GONE);
        }
    }
}
