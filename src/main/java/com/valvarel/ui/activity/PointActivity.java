/*
 * Shows the user's points screen: a list of point-to-voucher exchange rules under a header with
 * the total score, next day's score, a sign-in label and a five-slot timeline. mainCode requests
 * the score info. updateUI receives every network reply and, by request code, fills the list and
 * header, shows an exchange-success dialog, or shows a sign-in popup. After a successful sign-in
 * or exchange the score info is requested again, so the header is redrawn from fresh data.
 * PointHandler shares the pointView popup with the activity: a delayed message 0 hides the popup
 * three seconds after it is shown.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.result.GetUserScoreInfoResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.DialogBuilder;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PointActivity extends BaseActivity implements ItemAdapter.ItemBinder {

    /**
     * These three id arrays run in parallel for the five timeline slots: index i in each array
     * belongs to the same slot. createHeaderView resolves them into the matching view arrays.
     */
    private int[] pointIds = new int[]{R.id.txt_point_0, R.id.txt_point_1, R.id.txt_point_2, R.id.txt_point_3, R.id.txt_point_4};
    private int[] dayIds = new int[]{R.id.txt_day_0, R.id.txt_day_1, R.id.txt_day_2, R.id.txt_day_3, R.id.txt_day_4};
    private int[] pointImageIds = new int[]{R.id.image_point0, R.id.image_point1, R.id.image_point2, R.id.image_point3, R.id.image_point4};
    private RecyclerView recyclerView;

    /**
     * The class is static and holds only a weak reference, so the three-second delayed message
     * queued after sign-in does not keep a closed activity reachable. If the activity is gone, the
     * message is dropped.
     */
    private static class PointHandler extends Handler {
        private WeakReference<PointActivity> activityRef;

        public PointHandler(PointActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PointActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // hides the sign-in point popup after its delay
                        if (activity.pointView != null && activity.pointView.isShown()) {
                            activity.pointView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    private PointHandler handler;
    private TextView[] pointTexts;
    private TextView[] dayTexts;
    private ImageView[] pointImages;
    private TextView totalPointText;
    private TextView nextDayPointText;
    private TextView signDaysText;
    /**
     * Sign-in point popup, inflated from its ViewStub on first use and then reused. It is
     * package-visible and read by PointHandler.
     */
    View pointView;

    /**
     * Builds the list header once, when the first successful score reply arrives. The rl_point
     * block is stretched to the screen width, and the five-slot view arrays are filled so
     * bindScoreInfo can index them; bindScoreInfo depends on this having run first.
     */
    private View createHeaderView() {
        View headerView = getLayoutInflater().inflate(R.layout.activity_point_header, null);
        RelativeLayout pointLayout = (RelativeLayout) headerView.findViewById(R.id.rl_point);
        pointLayout.getLayoutParams().width = DisplayUtil.getScreenWidth(this);
        pointTexts = new TextView[5];
        dayTexts = new TextView[5];
        pointImages = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            pointTexts[i] = (TextView) headerView.findViewById(pointIds[i]);
            dayTexts[i] = (TextView) headerView.findViewById(dayIds[i]);
            pointImages[i] = (ImageView) headerView.findViewById(pointImageIds[i]);
        }
        totalPointText = (TextView) headerView.findViewById(R.id.txt_total_point);
        headerView.findViewById(R.id.txt_point_detail).setOnClickListener(this);
        nextDayPointText = (TextView) headerView.findViewById(R.id.txt_next_day_point);
        signDaysText = (TextView) headerView.findViewById(R.id.txt_sign_days);
        return headerView;
    }

    GetUserScoreInfoResult scoreInfo;

    /**
     * Copies scoreInfo into the header views and does nothing while no reply has arrived. When
     * signFlag is set, the sign-in label is disabled, shows the reply's description and loses its
     * click listener, so a second sign-in cannot be started from it. Otherwise it is enabled and
     * routes clicks to onClick.
     */
    private void bindScoreInfo() {
        if (scoreInfo != null) {
            totalPointText.setText(scoreInfo.userScore.score + "");
            nextDayPointText.setText(scoreInfo.nextDayScore);
            if (scoreInfo.signFlag) {
                signDaysText.setEnabled(false);
                signDaysText.setText(scoreInfo.description);
                signDaysText.setTextColor(getResources().getColor(R.color.main_text_grey_dark));
                signDaysText.setOnClickListener(null);
            } else {
                signDaysText.setEnabled(true);
                signDaysText.setText("立即签到");
                signDaysText.setTextColor(getResources().getColor(R.color.white));
                signDaysText.setOnClickListener(this);
            }
            // Fills at most five slots: with three bills, i runs 0 to 2 and the loop breaks at 3,
            // leaving slots 3 and 4 as laid out. Status 0 disables a slot; status 1 enables and
            // selects it with white and pink text and the red timeline image. Any other status
            // leaves the slot's state untouched.
            for (int i = 0; i < 5; i++) {
                if (i >= scoreInfo.scoreBillList.size()) {
                    break;
                }
                GetUserScoreInfoResult.ScoreBill bill = scoreInfo.scoreBillList.get(i);
                pointTexts[i].setText(bill.score);
                dayTexts[i].setText(bill.date);
                if (bill.status == 0) {
                    pointTexts[i].setEnabled(false);
                    dayTexts[i].setEnabled(false);
                } else if (bill.status == 1) {
                    pointTexts[i].setEnabled(true);
                    pointTexts[i].setSelected(true);
                    pointTexts[i].setTextColor(getResources().getColor(R.color.white));
                    dayTexts[i].setEnabled(true);
                    dayTexts[i].setSelected(true);
                    dayTexts[i].setTextColor(getResources().getColor(R.color.bg_pink));
                    pointImages[i].setImageResource(R.drawable.point_timeline_red);
                }
            }
        }
    }

    /**
     * Requests score info with no parameters; the reply arrives in updateUI under
     * GET_USER_SCORE_INFO.
     */
    private void loadUserScore() {
        RequestSender.getInstance(this).request(HostSet.GET_USER_SCORE_INFO, GetUserScoreInfoResult.class,
                this, new EasyMap());
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我的积分");
        setRightText("积分说明").setTextColor(getResources().getColor(R.color.main_text_red));
        getRightText().setOnClickListener(this);
        setContentView(R.layout.activity_point);
        handler = new PointHandler(this);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The progress shown here is dismissed in updateUI when the score reply returns, whatever
        // its error code.
        showProgress(-1);
        loadUserScore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_point_detail:
                go(PointDetailActivity.class);
                break;
            // Reached only from the header label, since bindScoreInfo attaches this listener only
            // while signFlag is false. The gift popup's label with the same id gets no listener.
            case R.id.txt_sign_days:
                showProgress(-1);
                signIn();
                break;
            // txt_action and view_close belong to the gift popup. Both hide it, and txt_action
            // then opens DiscountActivity.
            case R.id.txt_action:
                if (giftView != null) {
                    giftView.setVisibility(View.GONE);
                    go(DiscountActivity.class);
                }
                break;
            case R.id.actionbar_right:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "http://m.shop.example/support/about-points.html");
                go(intent);
                break;
            case R.id.view_close:
                if (giftView != null) {
                    giftView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private View giftView;

    @Override
    public void updateUI(Object obj, int reqCode, int errorCode) {
        if (reqCode == HostSet.GET_USER_SCORE_INFO.getCode()) {
            dismissProgress();
            if (errorCode == 1) {
                scoreInfo = (GetUserScoreInfoResult) obj;
                int[] ids = new int[]{R.id.txt_amount, R.id.txt_score, R.id.txt_exchange};
                // The rule list is replaced in place because the adapter keeps this same list. The
                // adapter and header are created only on the first success; later replies just
                // rebind the header.
                items.clear();
                items.addAll(scoreInfo.changeRuleList);
                if (adapter == null) {
                    adapter = new ItemAdapter(items, R.layout.item_point_exchange, ids, this);
                    adapter.addHeader(createHeaderView());
                    recyclerView.setAdapter(adapter);
                }
                bindScoreInfo();
            } else {
                showTips(obj.toString());
            }
        }
        if (reqCode == HostSet.EXCHANGE_CASH_BY_SCORE.getCode()) {
            dismissProgress();
            if (errorCode == 1) {
                // Reloads the score so the header shows the balance after the exchange, then shows
                // a dialog whose two buttons get their own listeners holding this activity and the
                // dialog.
                loadUserScore();
                View customView = getLayoutInflater().inflate(R.layout.view_change_success, null);
                final DialogBuilder dialog = new DialogBuilder(this).create().setView(customView).setPositiveText("立即使用");
                dialog.getNegativeButton().setText("查看");
                dialog.getNegativeButton().setOnClickListener(new ExchangeSuccessViewListener(this, dialog));
                dialog.getPositiveButton().setOnClickListener(new ExchangeSuccessUseListener(this, dialog));
                dialog.show();
            } else {
                showTips(obj.toString());
            }
        }
        if (reqCode == HostSet.GET_SCORE_BY_SIGN.getCode()) {
            dismissProgress();
            if (errorCode == 1) {
                loadUserScore();
                final EasyMap map = (EasyMap)obj;
                String signDes = map.getString("sign_description");
                String discountDes = map.getString("amount_description");
                // If either description is missing, the short point popup is shown and hidden
                // three seconds later through PointHandler. If both are present, the gift popup is
                // shown and stays until view_close or txt_action is clicked.
                if(TextUtils.isEmpty(signDes) || TextUtils.isEmpty(discountDes)){
                    // A ViewStub can be inflated only once and leaves the hierarchy afterwards, so
                    // the inflated view is cached and reused on later sign-ins.
                    if(pointView == null) {
                        ViewStub stub = (ViewStub)findViewById(R.id.view_stub_point);
                        pointView = stub.inflate();
                    }
                    ((TextView)pointView.findViewById(R.id.txt_today_score)).setText(map.getString("score"));
                    ((TextView)pointView.findViewById(R.id.txt_next_day_point)).setText(map.getString("next_day_score"));
                    pointView.setOnClickListener(new SignPointClickListener(this));
                    handler.sendEmptyMessageDelayed(0, 3000);
                } else {
                    if (giftView == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.view_stub_gift);
                        giftView = stub.inflate();
                    }
                    ((TextView) giftView.findViewById(R.id.txt_sign_days)).setText(signDes);
                    ((TextView) giftView.findViewById(R.id.txt_discount)).setText(discountDes);
                    ((TextView) giftView.findViewById(R.id.txt_next_day_point)).setText(map.getString("next_day_score"));
                    giftView.findViewById(R.id.view_close).setOnClickListener(this);
                    giftView.findViewById(R.id.txt_action).setOnClickListener(this);
                }
            } else {
                showTips(obj.toString());
            }
        }
    }

    /**
     * Sends the sign-in request; the reply is parsed as an EasyMap and handled in updateUI under
     * GET_SCORE_BY_SIGN.
     */
    private void signIn() {
        RequestSender.getInstance(this).request(HostSet.GET_SCORE_BY_SIGN, EasyMap.class, this, new EasyMap());
    }

    private List<Object> items = new ArrayList<>();
    private ItemAdapter adapter;

    /**
     * Reads the rule from scoreInfo.changeRuleList by position rather than from obj; items holds
     * the same rules in the same order. The amount uses integer division by 100, so an amount of
     * 1050 shows as 10 followed by the voucher suffix.
     */
    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object obj, int position) {
        final GetUserScoreInfoResult.ChangeRule rule = scoreInfo.changeRuleList.get(position);
        holder.texts.get(0).setText(rule.amount / 100 + "元代金券");
        holder.texts.get(1).setText("(满" + rule.requiredScore + "积分可以兑换)");
        holder.texts.get(2).setOnClickListener(new ExchangeClickListener(this, rule));
    }
}
