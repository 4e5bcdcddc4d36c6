/*
 * Shows a paged list of follow orders loaded from FIND_FOLLOWS, optionally narrowed by a status
 * filter and a key argument. fillItems turns each result entry into flat rows: a payment row (type
 * 3), one row per follow item (type 2), and an actions row (type 4). startRow, pageSize and total
 * drive paging: a refresh resets startRow to 0, and scrolling to the end advances it by pageSize
 * while more rows remain. Every network reply returns through updateUI and is dispatched by
 * request code: the list itself, cancel and delete (both refresh the list on success), and the
 * share-list lookup. The adapter is only created by the first successful list reply.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.adapter.MyOrderAdapter;
import com.valvarel.model.result.MyOrderResult;
import com.valvarel.model.result.ShareListResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.ShareManager;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FollowsFragment extends BaseFragment implements CustomSwipeRefreshLayout.OnPullRefreshListener {
    /**
     * startRow is the offset of the page last requested; total is the row count reported by the
     * server pager.
     */
    private int startRow = 0;
    private int pageSize = 30;
    private int total = 0;

    private RecyclerView recycler;
    private MyOrderAdapter adapter;
    private CustomSwipeRefreshLayout swipeRefresh;
    /**
     * The list handed to MyOrderAdapter; updateUI clears or extends it and then notifies the
     * adapter.
     */
    private List<EasyMap> items = new ArrayList<EasyMap>();
    private View emptyView;

    /**
     * loadOrders sends an empty status unless this is positive, so both -1 and 0 mean no filter.
     */
    private int status = -1;
    /**
     * Records that setStatusFilter ran, even before the view existed, so mainCode knows to load.
     */
    private boolean statusSet;
    private String key;
    private ShareManager shareHelper;

    /**
     * Example: an entry with one order of two items yields four rows: 3 (payment), 2 (with header
     * fields), 2, then 4 (actions).
     */
    private void fillItems(List<MyOrderResult.MyOrderItems> itemses) {
        for (MyOrderResult.MyOrderItems item : itemses) {
            //支付信息
            items.add(
                    EasyMap.call()
                            .chainPut("type", 3)
                            .chainPut("data", item.payment));

            // Taken from the first item of each order, so with several orders the last order's
            // value reaches the actions row; it stays 0 if no order has items.
            int objectType = 0;
            for (MyOrderResult.MyOrder order : item.list) {
                //跟单
                for (int i = 0; i < order.list.size(); i++) {
                    EasyMap map = EasyMap.call()
                            .chainPut("type", 2)
                            .chainPut("data", order.list.get(i))
                            .chainPut("id", item.payment.getId());
                    if (i == 0) {
                        objectType = order.list.get(i).getObjectType();
                        // Only the first item of an order carries the flag, supplier and status
                        // header; status text is filled only when the payment status is 2.
                        map.chainPut("isShow", true)
                                .chainPut("flag", order.country.getPicUrl())
                                .chainPut("source", order.supplier.getName())
                                .chainPut("status", item.payment.getStatus() == 2 ? order.order.getStatus() + order.order.getRefundStatusText() : "");
                    }

                    items.add(map);
                }
            }

            //订单操作
            items.add(EasyMap.call()
                    .chainPut("type", 4)
                    .chainPut("data", item.payment)
                    .chainPut("objectType", objectType));
        }
    }

    private void loadOrders() {
        EasyMap map = new EasyMap();
        map.chainPut("start_row", startRow);
        map.chainPut("page_size", pageSize);
        map.chainPut("status", status > 0 ? status : "");
        if (!TextUtils.isEmpty(key)) {
            map.put("key", key);
        }
        // The reply arrives in updateUI under the FIND_FOLLOWS code.
        RequestManager.getInstance(getActivity()).request(HostSet.FIND_FOLLOWS, MyOrderResult.class, this, map);
    }

    @Override
    public void onRefresh() {
        // A zero offset makes updateUI replace the rows instead of appending to them.
        startRow = 0;
        loadOrders();
    }

    /**
     * Left empty; loading more is driven by the scroll listener set up in mainCode.
     */
    @Override
    public void onLoadMore(int firstVisible) {
    }

    @Override
    public void onRefreshing(boolean state) {
    }

    /**
     * Changing the filter always reloads from the first page; before the view is made, mainCode loads.
     */
    public void setStatusFilter(int status) {
        this.status = status;
        statusSet = true;
        if (recycler != null) {
            onRefresh();
        }
    }

    /**
     * The request is sent only after the user confirms; updateUI refreshes the list when it
     * succeeds.
     */
    public void cancelOrder(final int paymentOrderId) {
        final TextAlertDialog dialog = new TextAlertDialog(getActivity());
        dialog.build().setContent("确认要取消该跟单吗?")
                .setSureText("确定").getSureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
                showProgress(-1);
                EasyMap map = new EasyMap();
                map.put("id", paymentOrderId);
                RequestManager.getInstance(getActivity())
                        .request(HostSet.CANCLE_POST_ORDER, EasyMap.class, FollowsFragment.this, map);
            }
        });
        dialog.show();
    }

    public void deleteOrder(final int paymentOrderId) {
        final TextAlertDialog dialog = new TextAlertDialog(getActivity());
        dialog.build().setContent("确认要删除该跟单吗?")
                .setSureText("确定").getSureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().dismiss();
                showProgress(-1);
                EasyMap map = new EasyMap();
                map.put("id", paymentOrderId);
                RequestManager.getInstance(getActivity())
                        .request(HostSet.DELETE_ORDER, EasyMap.class, FollowsFragment.this, map);
            }
        });
        dialog.show();
    }

    /**
     * updateUI opens the share menu for a single entry, ShareListActivity for several, and does
     * nothing for none.
     */
    public void loadShareList(int paymentOrderId) {
        showProgress(-1);
        RequestManager.getInstance(getActivity()).
                request(HostSet.FIND_SHARE_LIST, ShareListResult.class, this, EasyMap.call().chainPut("payment_order_id", paymentOrderId));
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //订单标识
        Bundle bundle = getArguments();
        // Without this argument key stays null and loadOrders leaves it out of the request.
        if (bundle != null && bundle.containsKey("key")) {
            this.key = bundle.getString("key", "");
        }
        View v = inflater.inflate(R.layout.fragment_follows, container, false);
        ((TextView) v.findViewById(R.id.txt_empty_tip)).setText("没有发现订单哦");
        shareHelper = new ShareManager(getActivity());
        swipeRefresh = (CustomSwipeRefreshLayout) v.findViewById(R.id.follows_swipe);
        recycler = (RecyclerView) v.findViewById(R.id.follows_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The divider types 4 and 2 match the row types that fillItems produces.
        DividerItemDecoration decoration = new DividerItemDecoration.Builder(getActivity())
                .setTopDividerRes(R.drawable.div_order_detail)
                .setTypeDivider(4, R.drawable.div_order_detail)
                .setTypeDivider(2, R.drawable.div_order_detail_white)
                .build();
        recycler.addItemDecoration(decoration);
        swipeRefresh.setOnPullRefreshListener(this);
        emptyView = v.findViewById(R.id.nothing);
        recycler.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int next) {
                // Example with total 70 and pageSize 30: offsets go 0→30 and 30→60, then stop
                // because 60+30 is not below 70; an existing loading row also blocks a second
                // request.
                if (!adapter.hasLoading() && startRow + pageSize < total) {
                    startRow += pageSize;
                    adapter.addLoading();
                    loadOrders();
                }
            }
        });
        // Loads on creation when a key argument was given or a status filter was already set;
        // otherwise the first load waits for setStatusFilter or a pull.
        if(!TextUtils.isEmpty(key) || statusSet) {
            onRefresh();
        }
        return v;
    }

    @Override
    public void updateUI(Object o, int code, int state) {
        dismissProgress();
        // When a later page fails, the offset is rolled back so the next scroll asks for the same
        // page again; a failed first page keeps offset 0.
        if (code == HostSet.FIND_FOLLOWS.getCode() && state != 1) {
            if (startRow > 0) {
                startRow -= pageSize;
                adapter.removeLoading();
            }
            showTips(o.toString());
        } else if (code == HostSet.FIND_FOLLOWS.getCode()) {
            MyOrderResult result = (MyOrderResult) o;
            total = result.pager.getTotal();
            // Only when the host is FollowsActivity are its order counts reloaded after each
            // successful page.
            if(mActivity instanceof FollowsActivity) {
                ((FollowsActivity)getActivity()).loadOrderCounts();
            }
            // The first page replaces all rows; later pages first remove the loading row and then
            // append.
            if (startRow == 0) {
                items.clear();
            } else {
                adapter.removeLoading();
            }
            fillItems(result.list);
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // The adapter is created once, on the first successful reply, and only notified after
            // that.
            if (adapter == null) {
                adapter = new MyOrderAdapter(this, items);
                recycler.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        // On success the pull indicator is shown and the list reloads from the first page, because
        // the cancelled order changes the rows.
        if (code == HostSet.CANCLE_POST_ORDER.getCode()) {
            dismissProgress();
            if (state == 1) {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            } else {
                showTips(o.toString());
            }
        }
        if (code == HostSet.DELETE_ORDER.getCode()) {
            dismissProgress();
            if (state == 1) {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            } else {
                showTips(o.toString());
            }
        }
        if(code == HostSet.FIND_SHARE_LIST.getCode()) {
            if(state == 1) {
                ShareListResult result = (ShareListResult)o;
                if(result.list != null && result.list.size() == 1){
                    shareHelper.showShareMenu(result.list.get(0), swipeRefresh);
                }else if(result.list != null && result.list.size() > 1) {
                    startActivity(new Intent(getActivity(), ShareListActivity.class)
                            .putExtra("data", result));
                }
            } else {
                showTips(o.toString());
            }
        }
        // Every reply handled here ends by hiding the pull-to-refresh indicator if it is showing.
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }
}
