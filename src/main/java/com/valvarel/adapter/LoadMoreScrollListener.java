package com.valvarel.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore whenever a scroll ends near the bottom of a LinearLayoutManager list. Nothing
 * here stops repeated calls while a load is already running.
 */
public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

	private int lastVisibleItem;
	private int totalItemCount;
	private int firstVisibleItem;

	protected abstract void onLoadMore(int total);

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		onListScrolled(recyclerView, dx, dy);
		RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
		if(mgr instanceof LinearLayoutManager) {
			LinearLayoutManager lmgr = (LinearLayoutManager) mgr;
			firstVisibleItem = lmgr.findFirstVisibleItemPosition();
			lastVisibleItem = lmgr.findLastVisibleItemPosition();
			totalItemCount = lmgr.getItemCount();
			// A load is triggered once the last item is visible. For 20 items with 5 to 12 visible,
			// no load is triggered, while 12 to 19 visible does trigger one.
			if (lastVisibleItem + 1 >= totalItemCount) {
				onLoadMore(totalItemCount);
			}
		}
	}

	protected void onListScrolled(RecyclerView mRecyclerView, int dx, int dy) {
	}
}
