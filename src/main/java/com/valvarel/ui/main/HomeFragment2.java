/*
 * Shows a home feed in a pull-to-refresh list: an index request builds the adapter, and each index
 * reply then triggers a paged promotion request whose items are set into or appended to that
 * adapter. The fragment uses loading and error views owned by its parent HomeFragment and toggles
 * them around the index request. Paging state lives in offset, pageSize, total and loading; the
 * scroll listener reads it and the promotion reply updates it. Pull refresh and the parent's
 * reload button both reset offset to zero before reloading the index.
 */
package com.valvarel.ui.main;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvarel.R;
import com.valvarel.adapter.HomeAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.result.HomeResult;
import com.valvarel.model.result.PromotionsNewsResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;

public class HomeFragment2 extends BaseFragment implements View.OnClickListener , CustomSwipeRefreshLayout.OnPullRefreshListener {

    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    private int offset = 0;
    private int pageSize = 20;
    private int total = 0;
    private boolean loading = false;

    public CustomSwipeRefreshLayout swipeRefreshLayout;

    private HomeFragment parentFragment;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast is unchecked, so this fragment must be hosted as a child of HomeFragment; its
        // reloadView, loadingView and errorView are used throughout.
        parentFragment = (HomeFragment) getParentFragment();
        parentFragment.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentFragment.loadingView.setVisibility(View.VISIBLE);
                parentFragment.errorView.setVisibility(View.GONE);
                // Resetting offset makes the following promotion reply replace the list and
                // re-read total, rather than append.
                offset = 0;
                loadIndexData();
            }
        });

        View view = inflater.inflate(R.layout.fragment_home_new, container, false);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.home_sub_swipe);
        swipeRefreshLayout.setOnPullRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.home_sub_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int lastVisibleItemPosition) {
                // Pages while the next page start stays under total. With total 45, offset goes 0,
                // 20, 40, and then stops because 40 + 20 = 60 is not below 45.
                if (!loading && offset + pageSize < total){
                    offset = offset + pageSize;
                    loadPromotionNews();
                }
            }

            @Override
            protected void onListScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
        loadIndexData();
        return view;
    }

    private void loadIndexData() {
        RequestManager.getInstance(getActivity())
                .request(HostSet.FIND_INDEX_DATA_201901, HomeResult.class, this, new Object[]{EasyMap.call()});
    }

    private void loadPromotionNews() {
        // Blocks further scroll-triggered pages until a reply clears it. updateUI clears it only
        // when a successful promotion reply arrives, an adapter exists, and the reply has at least
        // one item.
        loading = true;
        RequestManager.getInstance(getActivity())
                .request(HostSet.FIND_PROMOTION_NEWS, PromotionsNewsResult.class, this, new Object[]{EasyMap.callListParam(offset, pageSize)});
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null until an index reply succeeds, so banner timers are stopped only
        // when it exists.
        if(adapter != null)
            adapter.stopBannerTimers();
    }

    @Override
    public void updateUI(Object obj, int requestId, int errorCode) {

        if (HostSet.FIND_INDEX_DATA_201901.getCode() == requestId) { // 首页数据

            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false); // 停止刷新

            parentFragment.loadingView.setVisibility(View.GONE);

            if (errorCode == 1) {
                HomeResult result = (HomeResult) obj;
                // Each successful index reply builds a fresh adapter, dropping the promotions
                // already shown. The promotion request that follows refills it, and refresh and
                // reload send that request with offset 0.
                adapter = new HomeAdapter(this, getActivity(), result);
                recyclerView.setAdapter(adapter);
                parentFragment.errorView.setVisibility(View.GONE);
            } else {
                parentFragment.errorView.setVisibility(View.VISIBLE);
            }

            // Sent whether or not the index request succeeded, but its reply is applied only once
            // an adapter exists.
            loadPromotionNews();
        }

        if(HostSet.FIND_PROMOTION_NEWS.getCode() == requestId) {
            if (errorCode == 1 && adapter != null) {
                PromotionsNewsResult result = (PromotionsNewsResult) obj;
                if (result.promotionNewsList != null && result.promotionNewsList.size() > 0) loading = false;
                // Offset 0 marks the first page. total is read from the pager and falls back to 0
                // when no pager is returned; a total of 0 blocks any further paging.
                if (offset == 0) {
                    total = result.pager != null ? result.pager.getTotal() : 0;
                    adapter.setPromotionList(result.promotionNewsList);
                } else adapter.addPromotionList(result.promotionNewsList);
            }
        }
    }

    @Override
    public void onPullStateChanged(boolean isAppBarLayoutOffset) {

    }

    @Override
    public void onPullRefresh() {
        offset = 0;
        loadIndexData();
    }

    @Override
    public void onLoadMore(int lastVisibleItemPosition) {

    }
}
