/*
 * Lists membership purchase plans. At setup it registers on the default EventBus, requests
 * FIND_VIP_RULES and binds each returned plan through PayRuleAdapter, with itself as the binder. A
 * vip_pay extra adds a footer linking to three VipSpecialActivity pages. The action-bar right text
 * opens the membership agreement in WebActivity, and an EventVipPaySuccess event closes the
 * screen.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvarel.R;
import com.valvarel.adapter.PayRuleAdapter;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.ArrayList;
import java.util.List;

public class VIPPayActivity extends BaseActivity implements PayRuleAdapter.PayRuleBinder {

	private ListView payList;
	private PayRuleAdapter payAdapter;
	private List<Object> items = new ArrayList<>();

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		// Registration here pairs with the unregister in onDestroy; without it, onEventMainThread
		// would never be delivered.
		de.greenrobot.event.EventBus.getDefault().register(this);
		setContentView(R.layout.activity_vip_pay);
		setTitle("开通会员");
		payList = (ListView) findViewById(R.id.vip_pay_list);
		final View head = getLayoutInflater().inflate(R.layout.view_vip_pay_header, null);
		payList.addHeaderView(head);
		if (getIntent().getBooleanExtra("vip_pay", false)) {
			final View foot = getLayoutInflater().inflate(R.layout.view_vip_pay_footer, null);
			foot.findViewById(R.id.txt_pro1).setOnClickListener(this);
			foot.findViewById(R.id.txt_pro2).setOnClickListener(this);
			foot.findViewById(R.id.txt_pro3).setOnClickListener(this);
			payList.addFooterView(foot);
		}
		RequestSender.with(this).request(HostSet.FIND_VIP_RULES, EasyMap.class, this, new Object[] { new EasyMap() });
		setRightText("会员协议").setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.actionbar_right:
			go(new Intent(this, WebActivity.class).putExtra("url",
					"http://api.shop.example/site/mobile/public/pact.html"));
			break;
		case R.id.txt_pro1:
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 0));
			break;
		case R.id.txt_pro2:
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 1));
			break;
		case R.id.txt_pro3:
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 2));
			break;
		}
	}

	@Override
	public void updateUI(Object data, int callbackCode, int state) {
		if (state == ResultCode.SUCCESS) {
			// The list is cleared and refilled in place, so the adapter created on the first
			// success keeps showing this same list.
			items.clear();
			EasyMap easyMap = (EasyMap) data;
			items.addAll(easyMap.getList("list"));
			// The adapter is created on the first successful response; later responses only notify
			// it.
			if (payAdapter == null) {
				payAdapter = new PayRuleAdapter(this, items, R.layout.item_vip_pay, new int[] { R.id.vip_time,
						R.id.vip_price, R.id.vip_pay, R.id.vip_detail, R.id.vip_pay_div }, this);
				payList.setAdapter(payAdapter);
			} else
				payAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void bindPayItem(PayRuleAdapter.PayRuleHolder holder, Object data, int position) {
		// The divider is hidden on the first plan, so no line appears above the top entry.
		holder.dividers.get(0).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		EasyMap easyMap = (EasyMap) data;
		final int id = easyMap.getInt("id", 0);
		final int pay = easyMap.getInt("price", 0);
		final String day = easyMap.getString("title");

		holder.views.get(0).setText(day);
		// The price is divided by 100 using integer division, so the remainder is dropped. For
		// example, 1999 is shown as 19.
		holder.views.get(1).setText("" + pay / 100);
		// The pay button's listener carries the plan's raw price, its id and its title.
		holder.views.get(2).setOnClickListener(new PayClickListener(this, pay, id, day));

		holder.views.get(3).setText(easyMap.getString("description"));
	}

	public void onEventMainThread(EventVipPaySuccess event) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering releases the bus's reference to this activity after it is destroyed.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}

}
