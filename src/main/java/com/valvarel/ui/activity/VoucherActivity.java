/*
 * Shows the user's vouchers in a paged list with pull-to-refresh, a header with totals, and a
 * button that opens a dialog for redeeming an invite code. loadVouchers asks for page pageOffset,
 * and updateUI handles both that response and the redemption response, telling them apart by tag.
 * Scrolling to the end raises pageOffset and requests the next page, while a refresh or a
 * successful redemption resets it to 0. The vouchers list is cleared or appended to in place and
 * the adapter is then notified, and bindVoucher fills each row, greying out vouchers whose status
 * is not 1.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.VoucherAdapter;
import com.valvarel.model.Voucher;
import com.valvarel.model.result.VoucherResult;
import com.valvarel.util.ResultCode;
import com.valvarel.util.RequestUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.InputDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class VoucherActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, VoucherAdapter.VoucherAdapterListener {

    private TextView totalMoneyView;
    private TextView totalCountView;
    private SwipeRefreshLayout refreshLayout;
    private ListView voucherList;
    View footerView;
    /**
     * Zero-based page index, not an item count; times pageSize it estimates the rows already
     * loaded.
     */
    int pageOffset = 0;
    private int pageSize = 50;
    InputDialog inviteDialog;
    /**
     * Total reported by the server's pager, used by the scroll listener to stop paging.
     */
    int totalCount = 0;
    private List<Object> vouchers = new ArrayList<>();
    /**
     * Set when a page request starts from scrolling. Cleared by a response with pageOffset above 0,
     * whether it succeeds or fails.
     */
    boolean loadingMore = false;
    private VoucherAdapter voucherAdapter;

    /**
     * Confirm reads the code, closes the dialog and sends the redemption; the progress shown here
     * is dismissed at the top of updateUI.
     */
    private void initInviteDialog() {
        inviteDialog = new InputDialog(this).create();
        inviteDialog.withInput();
        inviteDialog.setTitle("兑换代金劵");
        inviteDialog.setButtonText("兑换");
        inviteDialog.getInput().setHint("请输入邀请码");
        inviteDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = inviteDialog.getInput().getText().toString();
                inviteDialog.dismiss();
                RequestManager.getInstance(VoucherActivity.this).request(HostSet.USE_INVITE_CODE, EasyMap.class, VoucherActivity.this, new Object[] { RequestUtil.inviteCodeParams(code)});
                showProgress();
            }
        });
    }

    final void loadVouchers() {
        RequestManager.getInstance(this).request(HostSet.FIND_VOUCHERS, VoucherResult.class, this, new Object[] { RequestUtil.pageParams(pageOffset, pageSize)});
    }

    @Override
    public void updateUI(Object data, int tag, int status) {
        // Every response, success or failure, ends any progress shown for a redemption.
        dismissProgress();

        if (tag == HostSet.FIND_VOUCHERS.getCode()) {
            if (status == ResultCode.SUCCESS) {
                VoucherResult result = (VoucherResult)data;
                totalCount = result.getPager().getTotal();
                totalMoneyView.setText(RequestUtil.formatMoney(result.getTotalAmount()));
                totalCountView.setText(result.getTotalNum() + "");

                // Page 0 replaces the list, as after a refresh; a later page is appended and ends
                // the load-more state.
                if (pageOffset == 0) {
                    vouchers.clear();
                }
                else {
                    footerView.setVisibility(View.INVISIBLE);
                    loadingMore = false;
                }

                vouchers.addAll(result.getList());

                // The adapter is built once, with vouchers, on the first successful page; later
                // pages only notify it.
                if (voucherAdapter == null) {
                    int[] arrIds = new int[] {
                            R.id.voucher_money_logo,
                            R.id.voucher_money,
                            R.id.voucher_content,
                            R.id.voucher_time,
                            R.id.voucher_type,
                            R.id.voucher_money_area,
                            R.id.voucher_expired_pic
                    };
                    voucherAdapter = new VoucherAdapter(this, vouchers, R.layout.item_voucher, arrIds, this);
                    voucherList.setAdapter(voucherAdapter);
                }

                else {
                    voucherAdapter.notifyDataSetChanged();
                }

                // An empty first page swaps the list for the empty-state view.
                if (pageOffset == 0 && vouchers.size() == 0) {
                    findViewById(R.id.ll_nothing).setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
            else {
                // Undoes the scroll listener's increment, so the failed page is requested again on
                // the next scroll to the end.
                if (pageOffset > 0) {
                    pageOffset -= 1;
                    footerView.setVisibility(View.INVISIBLE);
                    loadingMore = false;
                }
                showTips(data.toString());
            }
        }
        else if (tag == HostSet.USE_INVITE_CODE.getCode()) {
            if (status == ResultCode.SUCCESS) {
                EasyMap map = (EasyMap)data;
                if (!TextUtils.isEmpty(map.getString("message"))) {
                    showTips(map.getString("message"));
                }

                // Reloads from page 0 so a newly granted voucher and the new totals appear.
                onRefresh();
            }
            else {
                showTips(data.toString());
            }
        }

        // Stops the pull-to-refresh spinner after any response.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_voucher);
        setTitle("代金劵");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.voucher_swipe);
        voucherList = (ListView) findViewById(R.id.voucher_recycler);

        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);

        initInviteDialog();

        footerView = getLayoutInflater().inflate(R.layout.view_load_default, null);

        View headerView = getLayoutInflater().inflate(R.layout.view_vocher_header, null);
        headerView.findViewById(R.id.voucher_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteDialog.show();
            }
        });
        totalMoneyView = (TextView) headerView.findViewById(R.id.voucher_total_money);
        totalCountView = (TextView) headerView.findViewById(R.id.voucher_total_count);

        voucherList.addFooterView(footerView);
        footerView.setVisibility(View.INVISIBLE);
        voucherList.addHeaderView(headerView);

        voucherList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible row, i1 the visible count and i2 the total, header and
                // footer included; this fires when the last row is on screen, the list is taller
                // than the screen and no load is pending.
                if (i + i1 == i2 && i2 > i1 && !loadingMore) {
                    loadingMore = true;
                    // With pageOffset 1, pageSize 50 and i2 of 102, 50 is below 102, so
                    // showedCount is 50; once pageOffset*pageSize reaches i2, it falls back to i2
                    // minus the visible rows.
                    int showedCount = ((pageOffset * pageSize) >= i2) ? ((i2 > i1) ? (i2 - i1) : 0) : (pageOffset * pageSize);
                    // With totalCount 120 and showedCount 50, the footer appears and the next page
                    // is requested.
                    if (showedCount < totalCount) {
                        footerView.setVisibility(View.VISIBLE);
                        pageOffset += 1;
                        loadVouchers();
                    }
                }
            }
        });

        loadVouchers();
    }

    @Override
    public void onRefresh() {
        // The page 0 response clears the list before adding, so a refresh replaces the rows rather
        // than appending.
        pageOffset = 0;
        loadVouchers();
    }

    @Override
    public void bindVoucher(VoucherAdapter.ViewHolder viewHolder, Object data, int index) {
        Voucher voucher = (Voucher)data;
        viewHolder.textViews.get(1).setText((voucher.getAmount() / 100) + "");
        viewHolder.textViews.get(4).setText("(" + voucher.getType() + ")");
        // An empty description leaves that text view as it was.
        if (!TextUtils.isEmpty(voucher.getDescription())) {
            viewHolder.textViews.get(2).setText(voucher.getDescription());
        }
        viewHolder.textViews.get(3).setText(voucher.getTimeDesc());

        // A status other than 1 is drawn as unusable: text views from index 2 up to, but not
        // including, the last are greyed, the first plain view gets a grey background and the
        // first image is shown.
        if (voucher.getStatus() != 1) {
            for (int i = 2; i < viewHolder.textViews.size() - 1; ++i) {
                viewHolder.textViews.get(i).setTextColor(getResources().getColor(R.color.div_grey));
            }

            viewHolder.views.get(0).setBackgroundResource(R.color.div_grey);
            viewHolder.imageViews.get(0).setVisibility(View.VISIBLE);
        }

        else {
            viewHolder.textViews.get(0).setTextColor(getResources().getColor(R.color.white));
            viewHolder.textViews.get(1).setTextColor(getResources().getColor(R.color.white));
            viewHolder.textViews.get(2).setTextColor(getResources().getColor(R.color.text_grey));
            viewHolder.textViews.get(3).setTextColor(getResources().getColor(R.color.text_grey_light));

            viewHolder.views.get(0).setBackgroundResource(R.color.bg_red);
            viewHolder.imageViews.get(0).setVisibility(View.GONE);
        }
    }
}
