/*
 * Lists group-buy orders in a pull-to-refresh list, loading them page by page with FIND_ORDERS and
 * binding each order into an item_group_buy row. updateUI replaces the list when startRow is 0 and
 * appends otherwise. It also stores the server time that each row's remaining-time text is
 * measured against. A Timer runs CountdownTask every second after a one-second delay, and bindItem
 * records each row's time view by position in countdownViews. Row clicks open the Intent stored in
 * the row's tag, and the right action bar text opens the rules page.
 */
package com.valvarel.ui.activity;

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
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Order;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.WeakHashMap;

/**
 * 拼团Activity
 * 
 */
public class GroupBuyActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	ItemAdapter orderAdapter;
	/**
	 * Offset for the next FIND_ORDERS page. onRefresh resets it to 0, which also makes the next
	 * response replace the list instead of appending.
	 */
	int startRow = 0;
	private int pageSize = 20;
	int totalCount = 0;
	private List<Object> orders = new ArrayList<Object>();
	/**
	 * Parsed from the latest orders response and used as the current time when formatting each
	 * row's remaining time.
	 */
	long serverTime = 0;
	private Timer countdownTimer = new Timer();
	/**
	 * Maps a position to its remaining-time view and is filled by bindItem; WeakHashMap holds its
	 * keys weakly.
	 */
	WeakHashMap<Integer, TextView> countdownViews = new WeakHashMap<Integer, TextView>();

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.view_common_recycler);
		setTitle("拼团");
		setRightText("拼团规则").setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
		recyclerView.setBackgroundColor(getResources().getColor(R.color.bg_grey));
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
		refreshLayout.setOnRefreshListener(this);
		recyclerView.a(new LoadMoreScrollListener(this));
		loadOrders();
		startCountdown();
	}

	private void startCountdown() {
		// First runs after 1000 ms, then every 1000 ms on the Timer's own background thread, until
		// onDestroy cancels it.
		countdownTimer.schedule(new CountdownTask(this), 1000, 1000);
	}

	final void loadOrders() {
		// Requests pageSize rows (20) starting at startRow, with is_support_groupon 1 and status
		// 1.
		RequestSender.getInstance(this).sendRequest(HostSet.FIND_ORDERS, FindOrdersResult.class, this,
				EasyMap.call().chainPut("is_support_groupon", 1).chainPut("status", 1).chainPut("start_row", startRow).chainPut("page_size", pageSize));
	}

	@Override
	public void onRefresh() {
		startRow = 0;
		loadOrders();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_right:
			go(new Intent(this, WebActivity.class).putExtra("url", "http://api.groupshop.example/site/mobile/fightGroups/explain.html"));
			break;
		default:
			go((Intent) v.getTag());
			break;
		}
	}

	@Override
	public void updateUI(Object result, int why, int resultCode) {
		if (resultCode == ResultCode.SUCCESS) {
			if (why == HostSet.FIND_ORDERS.getCode()) {
				FindOrdersResult findOrdersResult = (FindOrdersResult) result;
				totalCount = findOrdersResult.getPager().getTotal();
				serverTime = PriceFormatter.parseTime(findOrdersResult.getServerTime());
				// A first page replaces the list. A later page tells the adapter its load-more
				// step has ended before the new orders are appended.
				if (startRow == 0) {
					orders.clear();
				} else {
					orderAdapter.onLoadMoreFinished();
				}
				orders.addAll(findOrdersResult.getOrders());
				// The adapter is built once over the same orders list, so later pages only need
				// notifyDataSetChanged.
				if (orderAdapter == null) {
					orderAdapter = new ItemAdapter(orders, R.layout.item_group_buy, new int[] { R.id.group_buy_pic, R.id.group_buy_discount,
							R.id.group_buy_title, R.id.group_buy_content, R.id.group_buy_num, R.id.group_buy_price, R.id.group_buy_price_x,
							R.id.group_buy_from, R.id.group_buy_time }, this);
					recyclerView.setAdapter(orderAdapter);
				} else {
					orderAdapter.notifyDataSetChanged();
				}
			}
		}
		// Stops the refresh spinner for any response, failed ones included.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindItem(ItemAdapter.ItemHolder viewHolder, Object type, int position) {
		int width = DisplayUtil.getScreenSize(this).x;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imageViews.get(0).getLayoutParams();
		// The picture height is 34/70 of the screen width in integer math, e.g. 1080 * 34 / 70 =
		// 524.
		params.height = width * 34 / 70;
		viewHolder.imageViews.get(0).setLayoutParams(params);
		Order order = (Order) type;
		ImageLoader.getInstance().displayImage(order.getFirstPic(), viewHolder.imageViews.get(0), DisplayUtil.IMAGE_OPTIONS);
		// The discount label appears only for values strictly between 0 and 10, such as 8.5 shown
		// as 8.5折.
		if (order.getDiscount() > 0f && order.getDiscount() < 10f) {
			viewHolder.textViews.get(0).setText(order.getDiscount() + "折");
			viewHolder.textViews.get(0).setVisibility(View.VISIBLE);
		} else {
			viewHolder.textViews.get(0).setVisibility(View.GONE);
		}
		viewHolder.textViews.get(1).setText(order.getTitle());
		viewHolder.textViews.get(2).setText(order.getDesc());
		viewHolder.textViews.get(3).setText(order.getGroupCount() + "人团");
		viewHolder.textViews.get(4).setText("¥" + PriceFormatter.formatPrice(order.getGroupPrice()));
		// The reference price is cast to int before formatting and drawn struck through.
		viewHolder.textViews.get(5).setText("参考价：¥" + PriceFormatter.formatPrice((int) order.getExPrice()));
		viewHolder.textViews.get(5).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		viewHolder.textViews.get(5).getPaint().setAntiAlias(true);
		viewHolder.textViews.get(6).setText(order.getSource());
		viewHolder.textViews.get(7).setText(Html.fromHtml(PriceFormatter.formatRemainingTime(order.getEndTime(), serverTime)));
		// The end time is kept in the tag next to the text, and the view is registered by
		// position.
		viewHolder.textViews.get(7).setTag(order.getEndTime());
		countdownViews.put(position, viewHolder.textViews.get(7));
		// Each row carries its own PinDetailActivity Intent in the tag, which onClick's default
		// branch opens.
		Intent intent = new Intent(this, PinDetailActivity.class);
		intent.putExtra("post_id", order.getId());
		intent.putExtra("user_id", order.getUserId());
		viewHolder.itemView.setTag(intent);
		viewHolder.itemView.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countdownTimer.cancel();
	}

}
