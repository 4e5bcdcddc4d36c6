/*
 * Lists the VIP plans returned by FIND_VIP_RULES under a header. When the intent's vip_pay flag is
 * true, a footer of three privilege links is added below, and each link opens VipSpecialActivity.
 * Each plan's pay button starts VipPayTypeActivity with the plan's id, title and undivided price.
 * The screen closes itself when EventVipPaySuccess arrives.
 */
package com.valvarel.ui.user.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvarel.R;
import com.valvarel.adapter.SimpleListAdapter;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VIPPayActivity extends BaseActivity implements SimpleListAdapter.OnListItemBindListener {

	private ListView listView;
	private List<Object> items = new ArrayList<Object>();
	private SimpleListAdapter adapter;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_vip_pay);
		setTitle("开通会员");
		listView = (ListView) findViewById(R.id.vip_pay_list);
		View header = this.getLayoutInflater().inflate(R.layout.view_vip_pay_header, null);
		// The header and footer are added here, before updateUI sets the adapter, which older
		// ListView versions require.
		listView.addHeaderView(header);

		if (getIntent().getBooleanExtra("vip_pay", false)) {
			View footer = this.getLayoutInflater().inflate(R.layout.view_vip_pay_footer, null);
			footer.findViewById(R.id.txt_pro1).setOnClickListener(this);
			footer.findViewById(R.id.txt_pro2).setOnClickListener(this);
			footer.findViewById(R.id.txt_pro3).setOnClickListener(this);
			listView.addFooterView(footer);
		}

		RequestManager.getInstance(this).request(HostSet.FIND_VIP_RULES, EasyMap.class, this, new Object[] { new EasyMap() });
		setRightText("会员协议").setOnClickListener(this);
	}

	@Override
	public void updateUI(Object obj, int requestCode, int errCode) {
		// Each successful reply replaces the whole list: items is cleared and refilled from the
		// reply's list entry. The adapter, created only on the first reply, is then set or
		// notified.
		if (errCode == 1) {
			items.clear();
			EasyMap map = (EasyMap) obj;
			items.addAll(map.getList("list"));

			if (adapter == null) {
				adapter = new SimpleListAdapter(this, items, R.layout.item_vip_pay, new int[] { R.id.vip_time,
						R.id.vip_price, R.id.vip_pay, R.id.vip_detail, R.id.vip_pay_div }, this);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemBind(SimpleListAdapter.ListItemHolder holder, Object obj, int position) {
		// Visibility is set both ways, so a row view reused for a later position shows this view
		// again; only position 0 hides it.
		holder.others.get(0).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		final EasyMap info = (EasyMap) obj;
		final int id = info.getInt("id", 0);
		final int price = info.getInt("price", 0);
		final String title = info.getString("title");
		holder.texts.get(0).setText(title);
		// Integer division by 100 drops the remainder, so 9900 and 9950 both show "99".
		holder.texts.get(1).setText(price / 100 + "");
		holder.texts.get(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(VIPPayActivity.this, VipPayTypeActivity.class);
				// The undivided price is passed on, and VipPayTypeActivity formats and charges
				// that value.
				it.putExtra("extra_total_fee", price);
				it.putExtra("extra_id", id);
				it.putExtra("extra_title", title);
				VIPPayActivity.this.startActivity(it);
			}
		});
		holder.texts.get(3).setText(info.getString("description"));
	}

	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.txt_pro1:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 0);
			break;
		case R.id.txt_pro2:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 1);
			break;
		case R.id.txt_pro3:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 2);
			break;
		case R.id.actionbar_right:
			it = new Intent(this, WebActivity.class).putExtra("url",
					"http://api.shop.example/link-site/mobile/public/pact.html");
			break;
		default:
			return;
		}
		go(it);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(EventVipPaySuccess event) {
		finish();
	}
}
