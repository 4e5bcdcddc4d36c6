/*
 * Shows logistics for one waybill. At start it requests FIND_LOGISTICSS_FOR_ORDER for the waybill
 * id from the intent. A successful reply builds two DeliveryPhaseFragment instances, one for the
 * warehousing packages and one for the sent packages, stacked in frame_delivery with the sent one
 * hidden. The left and right tabs then swap which fragment is visible and move the tab indicator,
 * while a banner tells the user when not every item has shipped.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.FindLogisticssResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

/**
 * 物流信息页面
 */

public class DeliveryInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from "req_id" and defaults to 0 when the intent lacks it; it is sent as "waybill_id".
     */
    private int waybillId;//运单id

    private TextView messageView;//状态提示

    ImageView leftIcon,rightIcon;

    TextView leftTab,rightTab;

    DeliveryPhaseFragment warehousingFragment;//入库
    DeliveryPhaseFragment sendFragment;//发货

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            waybillId = intent.getIntExtra("req_id", 0);
        }

        setTitle("物流信息");

        setContentView(R.layout.activity_delivery_info);

        messageView = (TextView) findViewById(R.id.msg);

        leftIcon = (ImageView) findViewById(R.id.image_left);
        rightIcon = (ImageView) findViewById(R.id.image_right);
        leftTab = (TextView) findViewById(R.id.txt_left);
        rightTab = (TextView) findViewById(R.id.txt_right);

        leftTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);

        // The first load goes through the same method as the swipe-refresh callback.
        onRefresh();
    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {
        if (requestHostId == HostSet.FIND_LOGISTICSS_FOR_ORDER.getCode()) {
            if (statusCode == 1) {
                FindLogisticssResult mResult = (FindLogisticssResult) data;

                // A bindStatus of 2 or 3 shows the not-yet-fully-shipped banner; any other value
                // hides it.
                switch (mResult.bindStatus){
                    case 2:
                    case 3:
                        messageView.setText("您的商品还未全部发货，请耐心等待～");
                        messageView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        messageView.setVisibility(View.GONE);
                }

                //分页入库与发货的订单
                Bundle mBundle = new Bundle();
                // Each fragment receives its package list as a Serializable under the "content"
                // key.
                mBundle.putSerializable("content", mResult.warehousingPackageList);
                warehousingFragment = new DeliveryPhaseFragment();
                warehousingFragment.setArguments(mBundle);

                Bundle mBundle2 = new Bundle();
                mBundle2.putSerializable("content", mResult.sendPackageList);
                sendFragment = new DeliveryPhaseFragment();
                sendFragment.setArguments(mBundle2);

                // Both fragments share one container; hiding the sent one leaves the warehousing
                // tab visible first.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_delivery, warehousingFragment)
                        .add(R.id.frame_delivery, sendFragment)
                        .hide(sendFragment)
                        .commit();

                // The indicator is reset to the left tab to match the fragment left visible by the
                // transaction above.
                leftIcon.setVisibility(View.VISIBLE);
                rightIcon.setVisibility(View.INVISIBLE);
                leftTab.setSelected(true);
                rightTab.setSelected(false);

            } else {
                // On failure the payload's toString is shown as the message, and no fragments are
                // created.
                showTips(data.toString());
            }
        }
    }

    @Override
    public void onRefresh() {
        EasyMap map = EasyMap.call().chainPut("waybill_id",waybillId);
        RequestManager.getInstance(this).request(HostSet.FIND_LOGISTICSS_FOR_ORDER, FindLogisticssResult.class, this, map);
    }

    @Override
    public void onClick(View v) {
        if (warehousingFragment == null || sendFragment == null) {
            return;
        }
        switch (v.getId()){
            case R.id.txt_left:
                leftIcon.setVisibility(View.VISIBLE);
                rightIcon.setVisibility(View.INVISIBLE);
                leftTab.setSelected(true);
                rightTab.setSelected(false);

                // The fragments only exist after the first successful response; a tab tap before
                // that is ignored above.
                getSupportFragmentManager().beginTransaction().
                        hide(sendFragment).show(warehousingFragment).commit();
                break;
            case R.id.txt_right:
                leftIcon.setVisibility(View.INVISIBLE);
                rightIcon.setVisibility(View.VISIBLE);
                leftTab.setSelected(false);
                rightTab.setSelected(true);

                getSupportFragmentManager().beginTransaction().
                        hide(warehousingFragment).show(sendFragment).commit();
                break;
        }
    }
}
