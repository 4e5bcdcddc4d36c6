/*
 * Lets the user choose WxPay or AliPay for one product and start payment. mainCode reads the id,
 * title and fee from the Intent. Submit posts an order request, and updateUI passes the returned
 * payment number to the helper for the chosen payType. EventBus registration lasts from mainCode
 * to onDestroy so an EventVipPaySuccess event can close the screen.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.CreateBulterOrderResult;
import com.valvarel.util.AliPayHelper;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.WxPayHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import de.greenrobot.event.EventBus;

public class VipPayTypeActivity extends BaseActivity {

    private String extraTitle;
    private TextView alipayView;
    private TextView wxpayView;
    private Drawable checkedIcon;
    private Drawable alipayIcon;
    private Drawable wxpayIcon;
    private AliPayHelper aliPayHelper;
    private WxPayHelper wxPayHelper;
    /**
     * Starts as WxPay, which updateUI uses for any submit made before a pay row is tapped.
     */
    private PayType payType = PayType.WxPay;
    private int productId;
    private int totalFee;

    /**
     * Puts the check icon on the right of the selected row and resets the other row to its left
     * icon alone.
     */
    private void updatePayIcons() {

        switch (payType) {
            case AliPay:
                alipayView.setCompoundDrawables(alipayIcon, null, checkedIcon, null);
                wxpayView.setCompoundDrawables(wxpayIcon, null, null, null);
                break;

            case WxPay:
                wxpayView.setCompoundDrawables(wxpayIcon, null, checkedIcon, null);
                alipayView.setCompoundDrawables(alipayIcon, null, null, null);
                break;

        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        setTitle("付款方式");
        setContentView(R.layout.activity_vip_pay_type);

        Intent intent = getIntent();
        extraTitle = intent.getStringExtra("extra_title");
        // Missing extras default to 0.
        productId = intent.getIntExtra("extra_id", 0);
        totalFee = intent.getIntExtra("extra_total_fee", 0);
        String totalText = "<font color='#333333'>支付总额:</font><font color='#f85a5a'>￥" + PriceFormatter.formatPrice(totalFee) + "</font>";
        ((TextView) findViewById(R.id.txt_total_price_submit)).setText(Html.fromHtml(totalText));
        findViewById(R.id.txt_submit).setOnClickListener(this);

        alipayView = (TextView) findViewById(R.id.txt_alipay);
        alipayView.setOnClickListener(this);
        wxpayView = (TextView) findViewById(R.id.txt_wxpay);
        wxpayView.setOnClickListener(this);
        // setCompoundDrawables draws with the bounds already set on each drawable, so every icon
        // is given its minimum size here; without this the icons would have empty bounds and not
        // show.
        checkedIcon = getResources().getDrawable(R.drawable.address_body_choose2_n);
        checkedIcon.setBounds(0, 0, checkedIcon.getMinimumWidth(), checkedIcon.getMinimumHeight());
        alipayIcon = getResources().getDrawable(R.drawable.confirm_body_zhifubao_n);
        alipayIcon.setBounds(0, 0, alipayIcon.getMinimumWidth(), alipayIcon.getMinimumHeight());
        wxpayIcon = getResources().getDrawable(R.drawable.confirm_body_weixin_n);
        wxpayIcon.setBounds(0, 0, wxpayIcon.getMinimumWidth(), wxpayIcon.getMinimumHeight());

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_wxpay:
                payType = PayType.WxPay;
                updatePayIcons();
                break;

            case R.id.txt_alipay:
                payType = PayType.AliPay;
                updatePayIcons();
                break;

            case R.id.txt_submit:
                // The progress shown here is dismissed in updateUI only on the failure path.
                showProgress(-1);
                EasyMap map = new EasyMap();
                map.put("id", productId);
                map.put("quantity", 1);
                // Passing this as the callback routes the reply to updateUI, which matches it by
                // the CREATE_BULTER_ORDER code.
                RequestSender.getInstance(this).sendRequest(HostSet.CREATE_BULTER_ORDER, CreateBulterOrderResult.class, this, new Object[]{map});
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in mainCode so the bus drops this screen.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread when an EventVipPaySuccess is posted, closing the
     * screen after payment.
     */
    public void onEventMainThread(EventVipPaySuccess event) {
        finish();
    }

    @Override
    public void updateUI(Object data, int method, int state) {
        if (method == HostSet.CREATE_BULTER_ORDER.getCode()) {
            // State 1 is treated as success; any other state treats data as a message and shows it
            // as a tip.
            if (state == 1) {
                String outTradeNo = ((CreateBulterOrderResult) data).payment.paymentNo;
                // The AliPay path uses extraTitle for both text arguments; the WxPay path sends
                // the current user's id instead.
                if (payType == PayType.AliPay) {
                    // Each helper is created on first use and reused for later submits.
                    if (aliPayHelper == null) {
                        aliPayHelper = new AliPayHelper(this, 3, false);
                    }
                    aliPayHelper.pay(extraTitle, extraTitle, totalFee, outTradeNo, 1);
                } else {
                    if (wxPayHelper == null) {
                        wxPayHelper = new WxPayHelper(this, 3, false);
                    }
                    wxPayHelper.pay(outTradeNo, getUser2().getId(), totalFee);
                }
            } else {
                dismissProgress();
                showTips(data.toString());
            }
        }
    }


    enum PayType {
        AliPay, WxPay
    }
}
