/*
 * Shows a paged, pull-to-refresh list of messages fetched with the FIND_MESSAGE request and
 * message_type 1. mainCode builds the views and asks for the first page. Scrolling near the end
 * asks for the next page at startRow, and a pull resets startRow to 0. Every reply lands in
 * updateUI, which replaces or extends the messages list, toggles the empty view, and after each
 * successful page sends SET_MSG_READ.
 */
package com.valvarel.ui.message;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvarel.R;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.adapter.MessageAdapter;
import com.valvarel.model.CustomMessage;
import com.valvarel.model.result.MessageResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.AppConfig;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends BaseFragment implements CustomSwipeRefreshLayout.OnPullRefreshListener {

    private CustomSwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * startRow is the offset of the next page and decides in updateUI whether a reply replaces or
     * extends the list. total is the server's count and stops further loading. pageIndex and
     * anchorId stay 0 within this class.
     */
    private int startRow = 0, pageSize = 50, total = 0, pageIndex = 0, anchorId = 0;
    private List<CustomMessage> messages = new ArrayList<>();
    private View emptyView;

    /**
     * Sends the current paging fields. The reply arrives later in updateUI, so startRow must be
     * set before this is called.
     */
    private void loadMessages() {
        EasyMap params = new EasyMap();
        params.chainPut("index", pageIndex).chainPut("anchor_id", anchorId).chainPut("start_row", startRow).chainPut("page_size", pageSize).chainPut("message_type", 1);
        RequestManager.getInstance(getActivity()).request(HostSet.FIND_MESSAGE, MessageResult.class, this, params);
    }


    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_msg, container, false);
        emptyView = root.findViewById(R.id.nothing);
        recyclerView = (RecyclerView) root.findViewById(R.id.msg_recycler);
        swipeLayout = (CustomSwipeRefreshLayout) root.findViewById(R.id.msg_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeLayout.setOnPullRefreshListener(this);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int totalItemCount) {
                // Skips while a page is already in flight or once everything is loaded. For
                // example, with total 120 and 50 rows shown it asks for rows from offset 50, and
                // at 120 rows it stops.
                if (!adapter.isLoading() && totalItemCount < total) {
                    startRow = totalItemCount;
                    adapter.showLoading();
                    loadMessages();
                }
            }
        });
        loadMessages();
        return root;
    }

    @Override
    public void onRefresh() {
        // Offset 0 makes updateUI clear the list before adding the fresh first page.
        startRow = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore(int totalItemCount) {

    }

    @Override
    public void onRefreshing(boolean isRefreshing) {

    }

    @Override
    public void updateUI(Object result, int requestCode, int status) {
        if (requestCode == HostSet.FIND_MESSAGE.getCode() && status != 1) {
            // A failed page drops its loading footer, so scrolling can ask for it again.
            if (adapter != null) {
                adapter.hideLoading();
            }
            showTips(result.toString());
        } else if (requestCode == HostSet.FIND_MESSAGE.getCode()) {
            MessageResult data = (MessageResult) result;
            total = data.getPager().getTotal();
            // A first page replaces the list. A later page removes the loading footer that
            // onLoadMore showed, then appends.
            if (startRow == 0) {
                messages.clear();
            } else {
                adapter.hideLoading();
            }
            messages.addAll(data.getList());
            if (messages.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // The adapter is built once, from the first successful reply, with the messages list.
            // Later replies change that list and only call notifyDataSetChanged.
            if (adapter == null) {
                adapter = new MessageAdapter(getActivity(), messages);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            RequestManager.getInstance(getActivity()).request(HostSet.SET_MSG_READ, null, this, new EasyMap().chainPut("message_type", 1));
        } else if (requestCode == HostSet.SET_MSG_READ.getCode() && status == 1) {
            // Clears the app-wide pending count only after the server confirms the read marking.
            AppConfig.pendingCount = 0;
        }
        // Runs after every reply, success or failure, so the pull spinner stops whatever the
        // outcome.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }
}
