/*
 * Lists the purchase questions and answers for one item, whose id comes from the intent extra id.
 * loadFaqs sends a paged request, choosing the logged-in variant when a user exists, and updateUI
 * fills faqs and the RecyclerView adapter from the reply. Pull-to-refresh resets startRow to 0 and
 * reloads. Asking a question needs a login; without one a login prompt popup is shown instead.
 * After a successful CREATE_FAQ reply the popup closes and the list refreshes.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Faq;
import com.valvarel.model.result.FindFaqsResult;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.AskPopup;
import com.valvarel.view.LoginPromptPopup;

import java.util.ArrayList;
import java.util.List;

public class AskActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {

    private TextView emptyView;
    private AskPopup askPopup;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    ItemAdapter adapter;

    private int objectId;
    /**
     * startRow is the offset sent to the server, and in updateUI it decides whether a reply
     * replaces the list (0) or adds to it; total keeps the server's pager total.
     */
    int startRow = 0, total = 0;
    private int pageSize = 50;
    /**
     * ItemAdapter is built on this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<Object> faqs = new ArrayList<Object>();

    final void loadFaqs() {
        EasyMap map = new EasyMap();
        map.chainPut("object_id", objectId).chainPut("start_row", startRow).chainPut("page_size", pageSize);
        if (getUser() == null)
            RequestSender.getInstance(this).send(HostSet.FIND_FAQS, FindFaqsResult.class, this, new Object[]{map});
        else
            RequestSender.getInstance(this).send(HostSet.FIND_FAQS_LOGIN, FindFaqsResult.class, this, new Object[]{map});
    }

    private void showAskPopup() {
        askPopup = new AskPopup(this, objectId);
        askPopup.showAtLocation(findViewById(R.id.txt_ask), Gravity.TOP, 0, 0);
        askPopup.onShow();
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object o, int position) {
        // Reads from faqs by position rather than using o, and turns the T separator in the time
        // string into a space.
        Faq faq = (Faq) faqs.get(position);
        holder.textViews.get(0).setText(faq.questionUserNickname);
        holder.textViews.get(1).setText(faq.questionTime.replace("T", " "));
        holder.textViews.get(2).setText(faq.question);
        // Rows are recycled, so the answer block is set to VISIBLE or GONE explicitly every time.
        if (TextUtils.isEmpty(faq.answer)) {
            holder.views.get(0).setVisibility(View.GONE);
        } else {
            holder.views.get(0).setVisibility(View.VISIBLE);
            holder.textViews.get(3).setText(faq.answer);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("购买咨询");
        setContentView(R.layout.activity_ask);
        emptyView = (TextView) findViewById(R.id.txt_empty);
        // -1 is sent as object_id when the extra is missing.
        objectId = getIntent().getIntExtra("id", -1);
        findViewById(R.id.txt_ask).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addItemDecoration(new ItemDecoration(this));
        loadFaqs();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_ask:
                if (getUser() == null)
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.txt_ask), Gravity.CENTER, 0, 0);
                else
                    showAskPopup();
                break;
        }
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        loadFaqs();
    }

    @Override
    public void updateUI(Object data, int what, int rel) {
        if (HostSet.FIND_FAQS.getCode() == what || HostSet.FIND_FAQS_LOGIN.getCode() == what) {
            if (rel == 1) {
                FindFaqsResult result = (FindFaqsResult) data;
                total = result.pager.getTotal();
                // A first-page reply chooses between the list and the empty text: no items hides
                // the swipe layout and shows emptyView.
                if (startRow == 0) {
                    faqs.clear();
                    if (result.faqList == null || result.faqList.size() == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    adapter.e();
                }
                if (result.faqList != null)
                    faqs.addAll(result.faqList);
                // The adapter is created on the first successful reply and reused afterwards.
                if (adapter == null) {
                    adapter = new ItemAdapter(faqs, R.layout.view_ask_item, new int[]{R.id.txt_name, R.id.txt_time, R.id.txt_ask, R.id.txt_answer, R.id.ll_answer}, this);
                    recyclerView.setAdapter(adapter);
                } else
                    adapter.c();
            } else {
                // A failed list reply shows data as text, and the refresh spinner below is still
                // stopped.
                showTips(data.toString());
            }
            //结束刷新
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
        }
        if (HostSet.CREATE_FAQ.getCode() == what) {
            dismissProgress();
            if (rel == 1) {
                if (askPopup != null && askPopup.isShowing())
                    askPopup.dismiss();
                // The spinner is turned on before onRefresh, so the reload after a new question
                // looks like a pull-to-refresh.
                refreshLayout.setRefreshing(true);
                onRefresh();
                showTips("提问成功");
            } else
                showTips((String) data);
        }
    }
}
