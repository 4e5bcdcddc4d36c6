/*
 * Shows the user's points page: a header with the total, the sign-in button and a five-day strip,
 * then a list of rules for exchanging points. It loads score info on start, and each response
 * comes back through updateUI, which tells requests apart by their HostSet code. Signing in and
 * exchanging both reload the score info on success, so the header and the stored score stay
 * current. scoreInfo is shared by the header binding, the list binding and the exchange check, so
 * the list only works after the first successful load. A weak-referenced handler hides the sign-in
 * popup three seconds after it appears.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.result.GetUserScoreInfoResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PointActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    /**
     * Handed to the adapter as its data, so it is refilled in place rather than replaced; each
     * entry is one exchange rule.
     */
    private List<Object> items = new ArrayList<>();
    private TextView totalPoint;
    private TextView nextDayPoint;
    private TextView signDays;
    /**
     * Null until the first successful score-info response; onItemBind and the exchange check read
     * it without a null check, which is safe only because the adapter is created in that same
     * response.
     */
    private GetUserScoreInfoResult scoreInfo;
    private TextView[] pointTexts;
    private TextView[] dayTexts;
    private ImageView[] pointImages;
    /**
     * The three id arrays line up by index, so slot i of the day strip uses pointIds[i], dayIds[i]
     * and imageIds[i]; all of them hold exactly five ids.
     */
    private int[] pointIds = new int[]{R.id.txt_point_0, R.id.txt_point_1, R.id.txt_point_2, R.id.txt_point_3, R.id.txt_point_4};
    private int[] dayIds = new int[]{R.id.txt_day_0, R.id.txt_day_1, R.id.txt_day_2, R.id.txt_day_3, R.id.txt_day_4};
    private int[] imageIds = new int[]{R.id.image_point0, R.id.image_point1, R.id.image_point2, R.id.image_point3, R.id.image_point4};
    /**
     * Both popups are inflated from ViewStubs on first use and then reused, because a stub can be
     * inflated only once.
     */
    private View pointView;
    private View giftView;
    private HideHandler handler;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我的积分");
        // The right-hand action text opens the points explanation page through onClick.
        setRightText("积分说明").setTextColor(getResources().getColor(R.color.main_text_red));
        getRightText().setOnClickListener(this);
        setContentView(R.layout.activity_point);
        handler = new HideHandler(this);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The progress indicator stays up until updateUI receives the score-info response.
        showProgress(-1);
        loadScoreInfo();
    }

    private void loadScoreInfo() {
        // Sends no parameters; the result arrives in updateUI under the GET_USER_SCORE_INFO code.
        RequestManager.getInstance(this).request(HostSet.GET_USER_SCORE_INFO, GetUserScoreInfoResult.class, this, new EasyMap());
    }

    private void signIn() {
        // The server's answer is read as a loose EasyMap, which updateUI uses to pick which popup
        // to show.
        RequestManager.getInstance(this).request(HostSet.GET_SCORE_BY_SIGN, EasyMap.class, this, new EasyMap());
    }

    private View createHeader() {
        View view = getLayoutInflater().inflate(R.layout.activity_point_header, null);
        RelativeLayout rlPoint = (RelativeLayout) view.findViewById(R.id.rl_point);
        ViewGroup.LayoutParams param = rlPoint.getLayoutParams();
        // Stretches the header strip to the activity's width, because the header is inflated
        // without a parent.
        param.width = ViewUtils.getActivityScreenWidth(this);
        pointTexts = new TextView[5];
        dayTexts = new TextView[5];
        pointImages = new ImageView[5];
        // Caches the five day-slot views so bindScoreInfo can update them on every reload without
        // looking them up again.
        for (int i = 0; i < 5; i++) {
            pointTexts[i] = (TextView) view.findViewById(pointIds[i]);
            dayTexts[i] = (TextView) view.findViewById(dayIds[i]);
            pointImages[i] = (ImageView) view.findViewById(imageIds[i]);
        }
        totalPoint = (TextView) view.findViewById(R.id.txt_total_point);
        View pointDetail = view.findViewById(R.id.txt_point_detail);
        pointDetail.setOnClickListener(this);
        nextDayPoint = (TextView) view.findViewById(R.id.txt_next_day_point);
        signDays = (TextView) view.findViewById(R.id.txt_sign_days);
        return view;
    }

    private void bindScoreInfo() {
        if (scoreInfo != null) {
            // The score is appended to an empty string so it is passed as text rather than as a
            // resource id.
            totalPoint.setText(scoreInfo.userScore.score + "");
            nextDayPoint.setText(scoreInfo.nextDayScore);
            // Once the user has signed in today, the button shows the server's description, is
            // disabled and loses its listener, so tapping it cannot send a second sign-in.
            if (scoreInfo.signFlag) {
                signDays.setEnabled(false);
                signDays.setText(scoreInfo.description);
                signDays.setTextColor(getResources().getColor(R.color.main_text_grey_dark));
                signDays.setOnClickListener(null);
            } else {
                signDays.setEnabled(true);
                signDays.setText("立即签到");
                signDays.setTextColor(getResources().getColor(R.color.white));
                signDays.setOnClickListener(this);
            }
            // Fills at most five slots; with three bills only slots 0 to 2 change and slots 3 and
            // 4 keep their layout defaults.
            for (int i = 0; i < 5 && i < scoreInfo.scoreBillList.size(); i++) {
                GetUserScoreInfoResult.ScoreBill pointDay = scoreInfo.scoreBillList.get(i);
                pointTexts[i].setText(pointDay.score);
                dayTexts[i].setText(pointDay.date);
                // Status 0 greys the day out, status 1 highlights it and turns its timeline marker
                // red, and any other status leaves the slot as it was.
                if (pointDay.status == 0) {
                    pointTexts[i].setEnabled(false);
                    dayTexts[i].setEnabled(false);
                } else if (pointDay.status == 1) {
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

    @Override
    public void onClick(View v) {
        // Cases that set target open that activity after the switch; the web page case starts its
        // own intent because it needs an extra.
        Class target = null;
        switch (v.getId()) {
            case R.id.actionbar_right:
                go(new Intent(this, WebActivity.class).putExtra("url", "http://m.points.example/support/about-points.html"));
                break;
            case R.id.txt_point_detail:
                target = PointDetailActivity.class;
                break;
            case R.id.txt_sign_days:
                // The progress indicator is dismissed in updateUI when the sign-in response
                // arrives.
                showProgress(-1);
                signIn();
                break;
            case R.id.txt_action:
                // The gift popup exists only after a sign-in that returned both descriptions, so a
                // click is ignored while giftView is still null.
                if (giftView != null) {
                    giftView.setVisibility(View.GONE);
                    target = DiscountActivity.class;
                }
                break;
            case R.id.view_close:
                if (giftView != null) {
                    giftView.setVisibility(View.GONE);
                }
                break;
        }
        if (target != null) {
            go(target);
        }

    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object item, int position) {
        // Reads the rule from scoreInfo by the same position as items, which holds a copy of
        // changeRuleList.
        final GetUserScoreInfoResult.ChangeRule rule = scoreInfo.changeRuleList.get(position);
        holder.texts.get(0).setText(rule.description);
        holder.texts.get(1).setText("(" + rule.requiredScore + "积分可以兑换)");
        holder.texts.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 80 points and a rule needing 100, only a tip is shown; with 100 or more a
                // confirmation dialog asks before any request is sent.
                if (scoreInfo.userScore.score < rule.requiredScore) {
                    showTips("啊哦，积分不足");
                } else {
                    final TextAlertDialog dialog = new TextAlertDialog(PointActivity.this).build().setContent("确认花费" + rule.requiredScore + "积分兑换？").setSureText("确定");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showProgress(-1);
                            // The rule id is sent as the request parameters, and the reply comes
                            // back under EXCHANGE_CASH_BY_SCORE.
                            RequestManager.getInstance(PointActivity.this).request(HostSet.EXCHANGE_CASH_BY_SCORE, EasyMap.class, PointActivity.this, rule.id);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void updateUI(Object response, int code, int state) {
        // Each branch compares against a different request code, so each response is handled by
        // exactly one of them.
        if (code == HostSet.GET_USER_SCORE_INFO.getCode()) {
            dismissProgress();
            if (state == 1) {
                scoreInfo = (GetUserScoreInfoResult) response;
                int[] views = new int[]{R.id.txt_amount, R.id.txt_score, R.id.txt_exchange};
                // The same list object the adapter holds is refilled, so on reloads the existing
                // adapter reads the new rules.
                items.clear();
                items.addAll(scoreInfo.changeRuleList);
                // The adapter and header are built once; later reloads only rebind the header
                // through bindScoreInfo.
                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(items, R.layout.item_point_exchange, views, this);
                    adapter.setHeaderView(createHeader());
                    recyclerView.setAdapter(adapter);
                }
                bindScoreInfo();
            } else {
                showTips(response.toString());
            }
        }
        if (code == HostSet.EXCHANGE_CASH_BY_SCORE.getCode()) {
            dismissProgress();
            if (state == 1) {
                // Reloads so the shown total and the score used by the exchange check reflect the
                // points just spent.
                loadScoreInfo();
                View view = getLayoutInflater().inflate(R.layout.view_change_success, null);
                // The cancel button opens the discount list, and the confirm button goes to the
                // main screen.
                final TextAlertDialog dialog = new TextAlertDialog(this).build().addView(view).setSureText("立即使用");
                dialog.getCancelView().setText("查看");
                dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        go(DiscountActivity.class);
                    }
                });
                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        go(MainActivity.class);
                    }
                });
                dialog.show();
            } else {
                showTips(response.toString());
            }
        }
        if (code == HostSet.GET_SCORE_BY_SIGN.getCode()) {
            dismissProgress();
            if (state == 1) {
                // Reloads so the header shows the signed-in state and the new total.
                loadScoreInfo();
                EasyMap result = (EasyMap) response;
                String signDescription = result.getString("sign_description");
                String amountDescription = result.getString("amount_description");
                // If either description is missing, the plain points popup is shown; only when
                // both are present does the gift popup appear.
                if (TextUtils.isEmpty(signDescription) || TextUtils.isEmpty(amountDescription)) {
                    if (pointView == null) {
                        // Cached after the first inflate, because the stub is gone from the layout
                        // after inflation and a second lookup would return null.
                        pointView = ((ViewStub) findViewById(R.id.view_stub_point)).inflate();
                    }
                    ((TextView) pointView.findViewById(R.id.txt_today_score)).setText(result.getString("score"));
                    ((TextView) pointView.findViewById(R.id.txt_next_day_point)).setText(result.getString("next_day_score"));
                    pointView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            pointView.setVisibility(View.GONE);
                        }
                    });
                    // Message 0 makes HideHandler hide the popup after 3000 ms unless a tap on it
                    // has hidden it already.
                    handler.sendEmptyMessageDelayed(0, 3000);
                } else {
                    if (giftView == null) {
                        giftView = ((ViewStub) findViewById(R.id.view_stub_gift)).inflate();
                    }
                    ((TextView) giftView.findViewById(R.id.txt_sign_days)).setText(signDescription);
                    ((TextView) giftView.findViewById(R.id.txt_discount)).setText(amountDescription);
                    ((TextView) giftView.findViewById(R.id.txt_next_day_point)).setText(result.getString("next_day_score"));
                    // Both gift buttons go through onClick, which hides the popup; the action
                    // button also opens the discount list.
                    giftView.findViewById(R.id.view_close).setOnClickListener(this);
                    giftView.findViewById(R.id.txt_action).setOnClickListener(this);
                }
            } else {
                showTips(response.toString());
            }
        }
    }

    // Hides the sign-in score popup when the delayed message arrives
    private static class HideHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep the activity from being collected
         * after it closes.
         */
        private WeakReference<PointActivity> activityRef;

        public HideHandler(PointActivity activity) {
            this.activityRef = new WeakReference<PointActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PointActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Acts only on message 0, and only while the popup exists and is still visible.
            if (msg.what == 0 && activity.pointView != null && activity.pointView.isShown()) {
                activity.pointView.setVisibility(View.GONE);
            }
        }
    }
}
