/*
 * Shows the user's points history as a paged list below a header with the total and the expiry
 * note. Pages of 20 are requested by row offset; the first response builds the adapter and header,
 * and later responses append rows. A scroll listener asks for the next page while a loading row
 * marks the request in flight, and a failed page request rolls the offset back so the same page
 * can be requested again.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.result.GetScoreBillsResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class PointDetailActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    private List<Object> items = new ArrayList<>();
    /**
     * Total number of bills reported by the server, refreshed on every successful page; it decides
     * whether another page exists.
     */
    private int total;
    /**
     * Row index of the page being requested; it moves in steps of 20.
     */
    private int offset = 0;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("积分明细");
        setContentView(R.layout.activity_list_no_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int currentPosition) {
                // Request the next page of 20 only when no page is loading and more remain
                if (!adapter.hasLoadingItem() && (offset + 20) < total) {
                    // With total 45, pages start at 0, 20 and 40; after that 40 + 20 = 60 is not
                    // below 45, so no further request is made.
                    offset += 20;
                    adapter.addLoadingItem();
                    loadBills();
                }
            }
        });
        loadBills();
    }

    private void loadBills() {
        // Sends the current offset and the fixed page size of 20; the reply is handled in updateUI
        // under FIND_SCORE_BILLS.
        EasyMap params = EasyMap.call().chainPut("start_row", offset).chainPut("page_size", 20);
        RequestManager.getInstance(this).request(HostSet.FIND_SCORE_BILLS, GetScoreBillsResult.class, this, params);
    }

    private View createHeader(GetScoreBillsResult get) {
        View view = getLayoutInflater().inflate(R.layout.view_point_header, null);
        View rlPoint = view.findViewById(R.id.rl_point);
        ViewGroup.LayoutParams param = rlPoint.getLayoutParams();
        param.width = ViewUtils.getActivityScreenWidth(this);
        TextView tvTotalPoint = (TextView) view.findViewById(R.id.txt_total_point);
        tvTotalPoint.setText(get.totalScore + "");
        TextView tvDeadLine = (TextView) view.findViewById(R.id.txt_deadline);
        tvDeadLine.setText(get.outDateDescription + "");
        return view;
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object item, int position) {
        // The first row hides the connector line above it and uses a different dot image, so the
        // timeline starts at that row.
        if (position == 0) {
            holder.images.get(0).setVisibility(View.INVISIBLE);
            holder.images.get(1).setImageResource(R.drawable.wuliu_choose);
        } else {
            holder.images.get(0).setVisibility(View.VISIBLE);
            holder.images.get(1).setImageResource(R.drawable.wuliu_choose_h);
        }
        GetScoreBillsResult.Bill bill = (GetScoreBillsResult.Bill) items.get(position);
        holder.texts.get(0).setText(bill.score);
        holder.texts.get(1).setText(bill.description);
        // Replaces each T in the timestamp with a space before showing it.
        holder.texts.get(2).setText(bill.createTime.replace("T", " "));
    }

    @Override
    public void updateUI(Object response, int code, int state) {
        if (code == HostSet.FIND_SCORE_BILLS.getCode()) {
            if (state == 1) {
                GetScoreBillsResult result = (GetScoreBillsResult) response;
                total = result.pager.getTotal();
                // Offset 0 means a first page, so old rows are cleared; for later pages the
                // loading row is removed before the new bills are appended.
                if (offset == 0) {
                    items.clear();
                } else {
                    adapter.removeLoadingItem();
                }
                items.addAll(result.billList);
                // The header is built only from the first response, so its total and expiry note
                // are not refreshed by later pages.
                if (adapter == null) {
                    int[] views = new int[]{R.id.image_above_line, R.id.image_point, R.id.txt_point, R.id.txt_reason, R.id.txt_time};
                    adapter = new HeaderRecyclerAdapter(items, R.layout.view_point_item, views, this);
                    adapter.setHeaderView(createHeader(result));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A failed next-page request removes the loading row and steps the offset back 20,
                // so the next scroll retries the same page.
                if (offset > 0 && adapter != null && adapter.hasLoadingItem()) {
                    adapter.removeLoadingItem();
                    offset -= 20;
                }
                showTips(response.toString());
            }
        }
    }
}
