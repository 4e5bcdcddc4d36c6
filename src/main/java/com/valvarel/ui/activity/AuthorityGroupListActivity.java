/*
 * Shows a two-column list of group orders, filtered by the authority_attribute extra of the
 * launching intent and fetched from the server. loadOrders sends startRow and pageSize, and the
 * reply arrives in updateUI. updateUI sets the title and total, clears or appends to items, and
 * has fillRows pack the orders into two-slot rows. The adapter is built on the first successful
 * reply and refreshed after that; bindItem fills each row's left and right cells, and onClick
 * opens the detail screen from the ids kept in a cell's tag. Pull-to-refresh resets startRow to 0,
 * so the next reply replaces the list.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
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

public class AuthorityGroupListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {
	
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private int pageSize=50;
	/**
	 * Sent as start_row; while it is 0, a successful reply clears items instead of appending to
	 * them.
	 */
	int startRow=0;
	List<Order> orders;
	ItemAdapter adapter;
	/**
	 * Taken from the pager of the last successful reply.
	 */
	int total=0;
	/**
	 * Each entry is an Order[2] row; the same list instance is passed to the adapter, so changes
	 * made here show after adapter.refresh().
	 */
	private List<Object> items = new ArrayList<>();
	
	
	final void loadOrders(){
		
		EasyMap map=new EasyMap();
				
				map
				.chainPut("authority_attribute", getIntent().getStringExtra("authority_attribute"))
				.chainPut("start_row", startRow)
				.chainPut("page_size",pageSize);
		// The reply comes back through updateUI with a tag equal to FIND_GROUPS_BY_AUTHORITY's
		// code.
		RequestSender.getInstance(this).request(HostSet.FIND_GROUPS_BY_AUTHORITY,FindOrdersResult.class,this,map);
	}
	
	// Groups the orders in pairs, one pair per row
	private void fillRows(FindOrdersResult dataSource) {
			orders=dataSource.getOrders();
		// Steps by two, so 5 orders give rows [0,1], [2,3] and [4,null], and the null right slot
		// makes bindItem hide the right cell; an empty page adds no rows.
		for(int i = 0; i < orders.size(); i += 2) {
			Order[] temp = new Order[2];
			temp[0] = orders.get(i);
			if(i + 1 < orders.size())
				temp[1] = orders.get(i + 1);
			items.add(temp);
		}
	}

	@Override
	public void bindItem(ItemAdapter.ItemHolder holder, Object t, int index) {
		int windowWidth=DisplayUtil.getDisplaySize((Context) this).x;
		// 48 is taken off the screen width before halving, so on a screen 1080 pixels wide each
		// picture is (1080-48)/2 = 516 pixels high.
		int itemWidth=(int)((windowWidth-48)/2);
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)holder.pics.get(0).getLayoutParams();
		lp.height=itemWidth;
		// One LayoutParams object is given to both pictures, so the left and right images always
		// share the computed height.
		holder.pics.get(0).setLayoutParams(lp);
		holder.pics.get(1).setLayoutParams(lp);
		Order[] temp = (Order[])t;
		if(temp[0] != null) {
			ImageLoader.getInstance().displayImage(temp[0].getFirstPic(), holder.pics.get(0), DisplayUtil.imageOptions);
			holder.texts.get(0).setText(temp[0].getTitle());
			holder.texts.get(1).setText(temp[0].getSource());
			holder.texts.get(2).setText("¥" + PriceFormatter.format((int)temp[0].getPrice()));
			// Stores [id, userId] for onClick to read back as the detail screen's extras.
			holder.clickViews.get(0).setTag(new int[]{temp[0].getId(), temp[0].getUserId()});
			holder.clickViews.get(0).setOnClickListener(this);
			// A status other than 1 shows one badge, and status 1 with a non-null stock of 0 shows
			// the other. In every other case the badge is set to GONE explicitly, because recycled
			// holders may still show a badge from an earlier row.
			if(temp[0].getStatus() != 1) {
				holder.pics.get(2).setVisibility(View.VISIBLE);
				holder.pics.get(2).setImageResource(R.drawable.xiao_daoqi);
			} else if(temp[0].getStatus() == 1 && temp[0].getStock() != null && temp[0].getStock() == 0) {
				holder.pics.get(2).setVisibility(View.VISIBLE);
				holder.pics.get(2).setImageResource(R.drawable.xiao_qiangguang);
			} else 
				holder.pics.get(2).setVisibility(View.GONE);
		}
		if(temp[1] != null) {
			holder.clickViews.get(1).setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(temp[1].getFirstPic(), holder.pics.get(1), DisplayUtil.imageOptions);
			holder.texts.get(3).setText(temp[1].getTitle());
			holder.texts.get(4).setText(temp[1].getSource());
			holder.texts.get(5).setText("¥" + PriceFormatter.format((int)temp[1].getPrice()));
			holder.clickViews.get(1).setTag(new int[]{temp[1].getId(), temp[1].getUserId()});
			holder.clickViews.get(1).setOnClickListener(this);
			if(temp[1].getStatus() != 1) {
				holder.pics.get(3).setVisibility(View.VISIBLE);
				holder.pics.get(3).setImageResource(R.drawable.xiao_daoqi);
			} else if(temp[1].getStatus() == 1 && temp[1].getStock() != null && temp[1].getStock() == 0) {
				holder.pics.get(3).setVisibility(View.VISIBLE);
				holder.pics.get(3).setImageResource(R.drawable.xiao_qiangguang);
			} else 
				holder.pics.get(3).setVisibility(View.GONE);
		} else {
			// Only the last row of an odd-length list has an empty right slot.
			holder.clickViews.get(1).setVisibility(View.GONE);
		}
	}

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.view_common_recycler);

		recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
		swipeRefreshLayout.setOnRefreshListener(this);
		recyclerView.a(new GridSpacingDecoration(this));
		loadOrders();
	}

	@Override
	public void onClick(View v) {
		int[] ids = (int[])v.getTag();
		Intent intent = new Intent(this, GrouponDetailNewActivity.class);
		intent.putExtra("post_id", ids[0]);
		intent.putExtra("user_id", ids[1]);
		go(intent);
	}

	@Override
	public void onRefresh() {
		// Resetting the offset makes updateUI clear the list instead of appending to it.
		startRow=0;
		loadOrders();
	}

	@Override
	public void updateUI(Object dataSource, int tag, int flag) {
		if(tag==HostSet.FIND_GROUPS_BY_AUTHORITY.getCode()){
			if(flag==1){
				FindOrdersResult data=(FindOrdersResult)dataSource;
				setTitle(data.getTheme());
				total=data.getPager().getTotal();
				// Must run before fillRows, which only appends.
				if(startRow==0) items.clear();
				else adapter.beginAppend();
				fillRows(data);
				if(adapter==null) {
					adapter = new ItemAdapter(items, R.layout.item_category_select,
							new int[] { R.id.category_select_left_title, R.id.category_select_left_location, R.id.category_select_left_price,
									R.id.category_select_right_title, R.id.category_select_right_location, R.id.category_select_right_price,
									R.id.category_select_left_pic, R.id.category_select_right_pic, R.id.category_select_left, R.id.category_select_right, R.id.category_select_left_over, R.id.category_select_right_over
							},this);
					recyclerView.setAdapter(adapter);
				}
				else adapter.refresh();
			} else {
				// On failure the reply object is shown as text and the list stays as it was.
				showTips(dataSource.toString());
			}
			
			// Runs after both success and failure, so the refresh spinner always stops once a
			// reply arrives.
			if(swipeRefreshLayout.isRefreshing()){
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

}
