/*
 * List of share items passed in the intent as a ShareListResult, shown in a RecyclerView through a
 * generic ItemAdapter that calls back into bindItemView for each row. Tapping a row marks it as
 * the only selected item and hands it to ShareHelper with the swipe layout as the anchor view. A
 * FIND_SHARE_LIST reply in updateUI replaces the whole list, and a failed one shows the result
 * text as a tip.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.ShareInfo;
import com.valvarel.model.result.ShareListResult;
import com.valvarel.util.ShareHelper;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.network.HostSet;
import com.valvarel.view.DividerDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareListActivity extends BaseActivity implements ItemAdapter.ItemBinder {

	private List<Object> items = new ArrayList<Object>();
	private ItemAdapter adapter;

	private ShareHelper shareHelper;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.view_common_recycler);
		setTitle("分享");

		shareHelper = new ShareHelper(this);

		SwipeRefreshLayout lay = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
		// Refreshing is switched off; the layout only serves as the container here.
		lay.setRefreshing(false);

		RecyclerView recycler = (RecyclerView) findViewById(R.id.common_recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.addItemDecoration(new DividerDecoration.DividerBuilder(this)
				.setDrawable(R.drawable.div_message).build());

		// The "data" extra is required; its list is read without a null check.
		ShareListResult result = getIntent().getParcelableExtra("data");
		items.addAll(result.list);

		// bindItemView relies on this id order: imageViews 0 is the check mark, imageViews 1 the
		// picture, textViews 0 the title.
		adapter = new ItemAdapter(items, R.layout.item_share_list, new int[] {
				R.id.share_check, R.id.share_pic, R.id.share_title }, this);
		recycler.setAdapter(adapter);
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		if (code == HostSet.FIND_SHARE_LIST.getCode()) {
			if (status == 1) {
				ShareListResult bean = (ShareListResult) result;
				items.clear();
				items.addAll(bean.list);
				adapter.c();
			} else {
				showTips(result.toString());
			}
		}
	}

	@Override
	public void bindItemView(ItemAdapter.ItemHolder holder, Object bean, int index) {
		ShareInfo info = (ShareInfo) bean;
		ImageLoader.getInstance().displayImage(info.getPicUrl(),
				holder.imageViews.get(1),
				DisplayUtil.displayOptions);
		holder.textViews.get(0).setText(info.getTitle());
		holder.imageViews.get(0).setSelected(info.isSelected());
		// The row index goes into the tag so onClick can find the bean; this activity is the click
		// listener for every row.
		holder.itemView.setTag(index);
		holder.itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		// Clears every other selection, e.g. tapping row 2 of 4 leaves only index 2 selected
		// before the adapter refreshes.
		for (int i = 0; i < items.size(); i++) {
			((ShareInfo) items.get(i)).setSelected(pos == i);
		}
		adapter.c();
		shareHelper.share((ShareInfo) items.get(pos), findViewById(R.id.common_swipe));
	}

}
