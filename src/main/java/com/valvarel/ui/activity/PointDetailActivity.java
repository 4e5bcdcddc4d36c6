/*
 * Shows the point history as a paged timeline list. mainCode requests the first page. updateUI
 * appends each page of bills to billList, which the adapter shares, and bindItem draws each row.
 * startRow selects the page: at 0 the list is cleared, otherwise the adapter's footer is removed
 * before the new bills are appended.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.result.GetScoreBillsResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.ArrayList;
import java.util.List;

public class PointDetailActivity extends BaseActivity implements ItemAdapter.ItemBinder {
    private RecyclerView recyclerView;

    /**
     * Builds a header showing the total score and the expiry description, from the first
     * successful reply only; later pages do not rebuild it. The rl_point block is stretched to the
     * screen width.
     */
    private View createHeaderView(GetScoreBillsResult result) {
        View headerView = getLayoutInflater().inflate(R.layout.view_point_header, null);
        View pointLayout = headerView.findViewById(R.id.rl_point);
        pointLayout.getLayoutParams().width = DisplayUtil.getScreenWidth(this);
        ((TextView) headerView.findViewById(R.id.txt_total_point)).setText(result.totalScore+"");
        ((TextView) headerView.findViewById(R.id.txt_deadline)).setText(result.outDateDescription+"");
        return headerView;
    }

    private List<Object> billList = new ArrayList<>();
    ItemAdapter adapter;


    /**
     * startRow is the offset sent as start_row. Both fields are package-visible, and totalCount
     * records the pager's total from the latest successful reply.
     */
    int startRow = 0;
    int totalCount;
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("积分明细");
        setContentView(R.layout.activity_list_no_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.a(new PointDetailScrollListener(this));
        loadBills();
    }

    final void loadBills() {
        // Asks for 20 bills starting at startRow.
        EasyMap map = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", 20);
        RequestSender.getInstance(this).request(HostSet.FIND_SCORE_BILLS, GetScoreBillsResult.class, this, map);
    }

    @Override
    public void updateUI(Object obj, int reqCode, int errorCode) {
        if (reqCode == HostSet.FIND_SCORE_BILLS.getCode()) {
            if (errorCode == 1) {
                GetScoreBillsResult result = (GetScoreBillsResult)obj;
                totalCount = result.pager.getTotal();
                if(startRow == 0){
                    billList.clear();
                } else {
                    adapter.removeFooter();
                }
                billList.addAll(result.billList);
                // The adapter wraps billList itself, so after the first page a
                // notifyDataSetChanged is enough to show appended bills.
                if (adapter == null) {
                    int[] ids = new int[]{R.id.image_above_line, R.id.image_point, R.id.txt_point, R.id.txt_reason, R.id.txt_time};
                    adapter = new ItemAdapter(billList, R.layout.view_point_item, ids, this);
                    adapter.addHeader(createHeaderView(result));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                showTips(obj.toString());
            }
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object obj, int position) {
        // Row 0 starts the timeline: its connecting line above is hidden and it uses the other dot
        // drawable.
        if (position == 0) {
            holder.images.get(0).setVisibility(View.INVISIBLE);
            holder.images.get(1).setImageResource(R.drawable.wuliu_choose);
        } else {
            holder.images.get(0).setVisibility(View.VISIBLE);
            holder.images.get(1).setImageResource(R.drawable.wuliu_choose_h);
        }
        GetScoreBillsResult.Bill bill = (GetScoreBillsResult.Bill) billList.get(position);
        holder.texts.get(0).setText(bill.score);
        holder.texts.get(1).setText(bill.description);
        // Replaces each T in createTime with a space, so a date and time joined by T display
        // separated by a space.
        holder.texts.get(2).setText(bill.createTime.replace("T"," "));
    }
}
