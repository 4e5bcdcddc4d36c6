/*
 * Lets the user pick one discount from a list passed in by the caller, and returns that discount's
 * id. mainCode reads the list from the "extra_data" extra and either shows an empty-state hint or
 * builds the adapter. bindItem styles each row and makes only usable rows clickable. onClick hands
 * the clicked row's id back with RESULT_OK and closes the screen. No network request is sent, so
 * updateUI does nothing.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Discount;

import java.util.ArrayList;
import java.util.List;

public class DiscountChooseActivity extends BaseActivity implements ItemAdapter.ItemBinder {
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private List<Object> discounts = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    @Override
    public void onClick(View view) {
        // The tag is the discount id that bindItem stores on usable rows, and it goes back to the
        // caller under the "id" extra.
        int id = (Integer) view.getTag();
        setResult(Activity.RESULT_OK, new Intent().putExtra("id", id));
        finish();
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("活动卡");
        setContentView(R.layout.activity_discount_choose);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // bindItem here reads layouts up to index 2, one more than DiscountActivity does, which
        // matches this longer id list.
        int[] resIds = new int[]{R.id.ll_line,R.id.ll_end,R.id.ll_all, R.id.image_cash, R.id.txt_discount_detail, R.id.txt_discount_name, R.id.txt_count,R.id.txt_target_goods, R.id.txt_time,R.id.txt_target_user};
        // Unchecked cast of the serialized extra. A null or empty list leads to the empty state
        // below.
        discounts = (List<Object>) getIntent().getSerializableExtra("extra_data");
        if (discounts == null || discounts.size() == 0) {
            // The stub is inflated only in the empty case, and its text view gets a hint in mixed
            // colours built from HTML.
            ViewStub viewStub = (ViewStub) findViewById(R.id.empty);
            TextView txt = (TextView) viewStub.inflate().findViewById(R.id.txt_read);
            txt.setText(Html.fromHtml("<font color='#333333'>公众号搜索</font><font color='#f85a5a'>exampleaccount</font><font color='#333333'>关注示例商城微信订阅号</font>"));
        } else {
            // The adapter is created only when there are rows to show.
            adapter = new ItemAdapter(discounts, R.layout.item_discount, resIds, this);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Left empty because this screen sends no requests.
     */
    @Override
    public void updateUI(Object obj, int requestCode, int resultCode) {

    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object object, int position) {
        Discount discount = (Discount) discounts.get(position);
        // A row can be chosen only when status and useMark are both 1. For example, status 1 with
        // useMark 0 is drawn grey and cannot be picked.
        boolean isValid = discount.status == 1 && discount.useMark == 1 ? true : false;
        if (isValid) {
            holder.layouts.get(0).setBackgroundColor(getResources().getColor(R.color.discount_line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.text_red));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_black));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.main_text_grey_dark));
            // The id travels in the view tag so that onClick can return it without looking the row
            // up.
            holder.layouts.get(2).setTag(discount.id);
            holder.layouts.get(2).setOnClickListener(this);
        } else {
            holder.layouts.get(0).setBackgroundColor(getResources().getColor(R.color.line));
            holder.texts.get(0).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(1).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(2).setTextColor(getResources().getColor(R.color.main_text_grey));
            holder.texts.get(3).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(4).setTextColor(getResources().getColor(R.color.line));
            holder.texts.get(5).setTextColor(getResources().getColor(R.color.line));
            // Rows are recycled, so the listener a usable row set earlier must be removed here, or
            // a greyed row could still return an id.
            holder.layouts.get(2).setOnClickListener(null);
        }
        // Uses the same field layout as DiscountActivity: type 3 hides the cash image and shows
        // remaining uses and target users, while other types show only the amount and type text.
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
            // Integer division drops the remainder, so an amount of 999 displays as "¥9".
            holder.texts.get(0).setText("¥" + discount.amount.intValue() / 100);
            holder.texts.get(1).setText(discount.typeDesc);
            holder.texts.get(2).setVisibility(View.GONE);
            holder.texts.get(3).setText(discount.description);
            holder.texts.get(4).setText(discount.timeDescription);
            holder.texts.get(5).setVisibility(View.GONE);
        }
    }
}
