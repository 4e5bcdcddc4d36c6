/*
 * Lists the questions and answers for one product, whose id comes from the "id" extra, in pages of
 * 50, with pull refresh, scroll loading and a dialog for asking a new question. loadFaqs picks the
 * anonymous or the logged-in endpoint, and updateUI treats both replies the same. A reply for row
 * 0 clears faqs and switches between the list and the empty text, while a later page drops the
 * loading row and is appended. The adapter is created on the first successful reply and fills rows
 * through onItemBind. A successful question closes the dialog and reloads from row 0.
 */
package com.valvarel.ui.product;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Faq;
import com.valvarel.model.result.FindFaqsResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.FaqDialog;
import com.valvarel.view.LoginPromptPopup;

import java.util.ArrayList;
import java.util.List;

public class AskActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter faqAdapter;
    private TextView emptyText;
    private int startRow = 0;
    private int pageSize = 50;
    private List<Object> faqs = new ArrayList<>();
    private int goodsId;
    private FaqDialog askDialog;
    /**
     * Total from the pager of the latest reply. Scroll loading stops once the loaded count reaches
     * it.
     */
    private int totalCount = 0;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("购买咨询");
        setContentView(R.layout.activity_ask);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        goodsId = getIntent().getIntExtra("id", -1);
        findViewById(R.id.txt_ask).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int lastVisibleItemPosition) {
                // For example, with 50 loaded and a total of 120, the next page starts at 50. At
                // 120 of 120 nothing more is requested. The loading-row check keeps a second
                // request from starting while one is pending.
                if (!faqAdapter.hasLoadingItem() && lastVisibleItemPosition < totalCount) {
                    // The listener passes the adapter's item count, so the next page starts at the
                    // count loaded so far.
                    startRow = lastVisibleItemPosition;
                    // The loading row is added before the request is sent. updateUI removes it for
                    // a later page or on failure.
                    faqAdapter.addLoadingItem();
                    loadFaqs();
                }
            }
        });

        loadFaqs();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_ask:
                // A user who is not logged in gets the login prompt instead of the question
                // dialog.
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(AskActivity.this).showAtLocation((View) findViewById(R.id.txt_ask),
                            Gravity.CENTER, 0, 0);
                    break;
                }
                showAskDialog();
                break;

        }
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        loadFaqs();
    }

    /**
     * 展示提问弹窗
     */
    private void showAskDialog() {
        // A new dialog is created on each tap and kept in a field, so the CREATE_FAQ branch of
        // updateUI can dismiss it.
        askDialog = new FaqDialog(this, goodsId);
        askDialog.showAtLocation((View) findViewById(R.id.txt_ask), Gravity.TOP, 0, 0);
        askDialog.showKeyboard();
    }

    private void loadFaqs() {
        EasyMap easyMap = new EasyMap();
        easyMap.chainPut("object_id", goodsId)
                .chainPut("start_row", startRow)
                .chainPut("page_size", pageSize);
        // The endpoint depends on whether a user is logged in. Both replies are handled by the
        // same branch in updateUI.
        if (getCurrentUser() == null) {
            RequestManager.getInstance(this).request(HostSet.FIND_FAQS, FindFaqsResult.class, this, easyMap);
        } else {
            RequestManager.getInstance(this).request(HostSet.FIND_FAQS_LOGIN, FindFaqsResult.class, this, easyMap);
        }
    }

    @Override
    public void updateUI(Object result, int type, int code) {
        if (HostSet.FIND_FAQS.getCode() == type || HostSet.FIND_FAQS_LOGIN.getCode() == type) {
            if (code == 1) {
                // 成功
                FindFaqsResult findFaqsResult = (FindFaqsResult) result;
                totalCount = findFaqsResult.pager.getTotal();
                // A reply for row 0 decides between showing the list or the empty text. Later
                // pages only remove the loading placeholder.
                if (startRow == 0) {
                    faqs.clear();
                    // A null or empty list counts as no data.
                    boolean noData = findFaqsResult.faqList == null || findFaqsResult.faqList.size() == 0;
                    if (noData) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                } else {
                    faqAdapter.removeLoadingItem();
                }

                if (findFaqsResult.faqList != null) {
                    faqs.addAll(findFaqsResult.faqList);
                }
                // The adapter wraps the faqs list itself, so later replies change that list in
                // place and only need notifyDataSetChanged.
                if (faqAdapter == null) {
                    faqAdapter = new HeaderRecyclerAdapter(faqs, R.layout.view_ask_item,
                            new int[]{R.id.txt_name, R.id.txt_time, R.id.txt_ask, R.id.txt_answer, R.id.ll_answer}, this);
                    recyclerView.setAdapter(faqAdapter);
                } else {
                    faqAdapter.notifyDataSetChanged();
                }
            } else {
                if (faqAdapter != null && faqAdapter.hasLoadingItem()) {
                    faqAdapter.removeLoadingItem();
                }
                showTips(result.toString());
            }

            // The refresh indicator is stopped after both success and failure.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        if (HostSet.CREATE_FAQ.getCode() == type) {
            dismissProgress();
            String tips = "";
            if (code == 1) {
                tips = "提问成功";
                if (askDialog != null && askDialog.isShowing()) {
                    askDialog.dismiss();
                }
                // The indicator is turned on here because onRefresh only reloads and does not show
                // it.
                refreshLayout.setRefreshing(true);
                onRefresh();
            } else {
                tips = (String) result;
            }
            showTips(tips);
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object header, int position) {
        // position indexes faqs. The question time has each "T" replaced by a space, which turns a
        // date-T-time string into date and time separated by a space.
        Faq faq = (Faq) faqs.get(position);
        holder.texts.get(0).setText(faq.questionUserNickname);
        holder.texts.get(1).setText(faq.questionTime.replace("T", " "));
        holder.texts.get(2).setText(faq.question);

        // The answer block, the last view in the id array, is hidden when the answer is null or
        // empty.
        if (TextUtils.isEmpty(faq.answer)) {
            holder.others.get(0).setVisibility(View.GONE);
        } else {
            holder.others.get(0).setVisibility(View.VISIBLE);
            holder.texts.get(3).setText(faq.answer);
        }
    }
}
