/*
 * Confirms payment for one order. On start it requests GET_PAYMENT for the order id from the
 * intent, and the reply fills in the total price, shows or hides the bank row, and only then wires
 * the submit button. Selecting a pay row changes payMethod and its arrow icon. Submitting sends
 * CHECK_PAYMENT_ORDER; on a legal reply it hands off to the Alipay helper or the WeChat helper, or
 * requests GET_CMB_PAY_URL and replaces this screen with CmbActivity. The back key and back image
 * toggle an exit panel, and the screen closes only through that panel's "exit now" choice.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.GetPaymentResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.AlipayHelper;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.WechatPayHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.PinFlowView;

/**
 * 确认订单
 */

public class ConfirmOrderActivity extends BaseActivity {

    /**
     * Defaults to 0 when the intent has no "extra_id"; it is sent as "id" to GET_PAYMENT and
     * CHECK_PAYMENT_ORDER.
     */
    private int orderId;//页面接受的订单id

    private boolean needId;//是否需要切身份证照片

    private int itemType;//类型

    /**
     * Stays null until GET_PAYMENT succeeds. The submit listener is attached only in
     * bindPaymentInfo after that, so the payment branches in updateUI, which dereference this
     * field, cannot be reached before it is set.
     */
    private GetPaymentResult paymentResult = null;

    private Drawable arrowIcon, alipayIcon, wxpayIcon,cmbIcon;//填充图
    /**
     * updatePayIcons is not called at start-up, so the icons shown before the first selection come
     * from the layout, not from this default.
     */
    private PayMethod payMethod = PayMethod.WxPay;//默认微信支付
    private TextView alipayText, wxpayText, jcbText;

    private WechatPayHelper wxPayHelper;
    private AlipayHelper aliPayHelper;

    private LinearLayout jcbLayout;

    private View exitView;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_confirm_order);
        findViewById(R.id.image_back).setOnClickListener(this);


        exitView = findViewById(R.id.include_exit);
        exitView.setVisibility(View.GONE);
        exitView.setOnClickListener(this);
        exitView.findViewById(R.id.txt_exit_now).setOnClickListener(this);
        exitView.findViewById(R.id.txt_exit_later).setOnClickListener(this);

        Intent intent = getIntent();
        orderId = intent.getIntExtra("extra_id", 0);
        needId = intent.getBooleanExtra("extra_is_need_id",false);
        // Defaults to 1; the value 4 shows the PinFlowView with step 2 selected, and the value is
        // passed on to both payment helpers.
        itemType = intent.getIntExtra("extra_item_type",1);

        //支付宝支付
        alipayText = (TextView) findViewById(R.id.txt_alipay);
        alipayText.setOnClickListener(this);

        //微信支付
        wxpayText = (TextView) findViewById(R.id.txt_wxpay);
        wxpayText.setOnClickListener(this);

        jcbLayout = (LinearLayout) findViewById(R.id.ll_jcb);
        jcbText = (TextView) findViewById(R.id.txt_jcb_select);
        jcbLayout.setOnClickListener(this);

        // 右边填充图标
        arrowIcon = getResources().getDrawable(R.drawable.address_body_choose2_n);
        // The arrow is drawn at 1.5 times its intrinsic size, so a 20x20 drawable becomes 30x30
        // (the int casts drop fractions). Explicit bounds are needed because setCompoundDrawables
        // uses a drawable's bounds as they are.
        arrowIcon.setBounds(0, 0, (int) (arrowIcon.getMinimumWidth() * 1.5), (int) (arrowIcon.getMinimumHeight() * 1.5));
        alipayIcon = getResources().getDrawable(R.drawable.confirm_body_zhifubao_n);
        alipayIcon.setBounds(0, 0, alipayIcon.getMinimumWidth(), alipayIcon.getMinimumHeight());
        wxpayIcon = getResources().getDrawable(R.drawable.confirm_body_weixin_n);
        wxpayIcon.setBounds(0, 0, wxpayIcon.getMinimumWidth(), wxpayIcon.getMinimumHeight());

        cmbIcon = getResources().getDrawable(R.drawable.cmb_logo);
        cmbIcon.setBounds(0, 0, cmbIcon.getMinimumWidth(), cmbIcon.getMinimumHeight());

        if(itemType == 4) {
            findViewById(R.id.pinflow).setVisibility(View.VISIBLE);
            PinFlowView pinFlowView = (PinFlowView) findViewById(R.id.pinflow);
            pinFlowView.setSelected(2);
        }

        //网络请求
        showProgress(-1);
        // A progress dialog stays up until updateUI receives the GET_PAYMENT reply.
        EasyMap request = EasyMap.call().chainPut("id", orderId);
        RequestManager.getInstance(this).request(HostSet.GET_PAYMENT, GetPaymentResult.class, this, request);

    }

    enum PayMethod {
        AliPay, WxPay, JCBPay
    }

    @Override
    public void onBackPressed() {
        // The back key only toggles the exit panel; the activity finishes only through
        // txt_exit_now.
        if (exitView.isShown()) {
            hideExitPanel();
        } else {
            showExitPanel();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int viewId = v.getId();

        // Remains null for clicks that are not a payment-row selection, so the icon update below
        // is skipped for them.
        PayMethod paymethod = null;

        switch (viewId){
            case R.id.image_back:
                showExitPanel();
                break;
            case R.id.txt_submit:
                showProgress(-1);
                EasyMap request = new EasyMap();
                request.put("id",orderId);
                RequestManager.getInstance(this).request(HostSet.CHECK_PAYMENT_ORDER,EasyMap.class,this,request);
                break;
            case R.id.txt_alipay:
                paymethod = PayMethod.AliPay;
                break;
            case R.id.txt_wxpay:
                paymethod = PayMethod.WxPay;
                break;
            case R.id.ll_jcb:
                paymethod = PayMethod.JCBPay;
                break;
            case R.id.txt_exit_now:
                finish();
                // Both exit-panel actions return here, so they never touch the selected payment
                // method.
                return;
            case R.id.txt_exit_later:
                hideExitPanel();
                return;
        }

        if(paymethod != null){
            payMethod = paymethod;
            updatePayIcons();
        }

    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {
        // The three blocks below are matched independently by request host id; each dismisses the
        // progress dialog for its own reply.
        if (requestHostId == HostSet.GET_PAYMENT.getCode()) {
            dismissProgress();
            if (statusCode == 1) {
                paymentResult = (GetPaymentResult) data;
                bindPaymentInfo();
            } else {
                // On failure the payload is shown through its toString as the error text.
                showTips(data.toString());
            }
        }

        if (requestHostId == HostSet.CHECK_PAYMENT_ORDER.getCode()) {
            dismissProgress();
            if (statusCode == 1) {
                EasyMap p = (EasyMap) data;
                // The server can reject the order even on a successful request; in that case its
                // "message" field is shown instead of starting a payment.
                if (p.getBoolean("is_legal")) {
                    if (PayMethod.AliPay == payMethod) {

                        if (aliPayHelper == null) {
                            // The helper is built once and reused for later submits, so itemType,
                            // needId and the mode chosen here are fixed at first use. The mode is
                            // 2 when openAlipayGlobal is 1 and 1 otherwise.
                            aliPayHelper = new AlipayHelper(this, itemType, needId, paymentResult.payment.openAlipayGlobal == 1 ? 2 : 1);
                        }

                        aliPayHelper.pay(paymentResult.payment.title, paymentResult.payment.title, paymentResult.payment.totalFee, paymentResult.payment.paymentNo, paymentResult.payment.id);
                    } else if (PayMethod.WxPay == payMethod) {

                        if (wxPayHelper == null) {
                            wxPayHelper = new WechatPayHelper(this, itemType, needId);
                        }

                        // WeChat prepay uses the intent's orderId together with the current user
                        // id, while Alipay and the bank flow use payment.id.
                        wxPayHelper.requestPrepay(String.valueOf(orderId), getCurrentUser().getId(), paymentResult.payment.totalFee);
                    }else if(PayMethod.JCBPay == payMethod){

                        showProgress(-1);
                        // The payment id itself is passed as the request parameter rather than an
                        // EasyMap, and a new progress dialog covers this second request.
                        RequestManager.getInstance(this).request(HostSet.GET_CMB_PAY_URL,EasyMap.class,this,paymentResult.payment.id);
                    }
                } else {
                    String erroMsg = p.getString("message");
                    showTips(erroMsg);
                }
            } else {
                String errorMsg = (String) data;
                showTips(errorMsg);
            }
        }

        if(requestHostId == HostSet.GET_CMB_PAY_URL.getCode()){
            dismissProgress();

            if(statusCode == 1){

                String url = ((EasyMap) data).getString("url");
                if(!TextUtils.isEmpty(url)){
                        // This screen is finished before CmbActivity opens, so backing out of the
                        // bank page does not return here. The extra keys match those that
                        // CmbActivity reads.
                        finish();
                        go(new Intent(this,CmbActivity.class).putExtra("extra_url",url).putExtra("extra_price",paymentResult.payment.totalFee).putExtra("extra_order_id",paymentResult.payment.id));

                }else{
                    showTips("获取支付信息失败");
                }

            }else{
                showTips(data.toString());
            }
        }
    }

    /**
     * 填充定单信息
     */
    private void bindPaymentInfo() {
        if (paymentResult != null) {
            // The label and the amount get separate colours through inline HTML, and the same
            // string fills both the summary and the submit-bar price.
            String price = "<font color='#333333'>支付总额:</font><font color='#f85a5a'>￥" + CommonUtils.formatPrice(paymentResult.payment.totalFee) + "</font>";
            ((TextView) findViewById(R.id.txt_total_price)).setText(Html.fromHtml(price));
            ((TextView) findViewById(R.id.txt_total_price_submit)).setText(Html.fromHtml(price));

            findViewById(R.id.txt_submit).setOnClickListener(this);

            // The bank row and its divider appear only when openCmbPay is 1. The row's default
            // text is replaced only when cmbPayActivity is non-empty.
            if(paymentResult.payment.openCmbPay == 1) {
                jcbLayout.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(paymentResult.payment.cmbPayActivity)){
                    jcbText.setText(paymentResult.payment.cmbPayActivity);
                }
                findViewById(R.id.view_jcb_line).setVisibility(View.VISIBLE);
            }else{
                jcbLayout.setVisibility(View.GONE);
                findViewById(R.id.view_jcb_line).setVisibility(View.GONE);
            }
        }

    }

    /**
     * 更新三种支付方式的图片
     */
    private void updatePayIcons() {
        // Each case puts the arrow on the selected row and removes it from the other two. The bank
        // row is given no left icon here.
        switch (payMethod){
            case AliPay:
                alipayText.setCompoundDrawables(alipayIcon,null,arrowIcon,null);
                wxpayText.setCompoundDrawables(wxpayIcon,null,null,null);
                jcbText.setCompoundDrawables(null,null,null,null);
                break;
            case WxPay:
                wxpayText.setCompoundDrawables(wxpayIcon,null,arrowIcon,null);
                alipayText.setCompoundDrawables(alipayIcon,null,null,null);
                jcbText.setCompoundDrawables(null,null,null,null);
                break;
            case JCBPay:
                wxpayText.setCompoundDrawables(wxpayIcon,null,null,null);
                alipayText.setCompoundDrawables(alipayIcon,null,null,null);
                jcbText.setCompoundDrawables(null,null,arrowIcon,null);
                break;
        }

    }

    private void showExitPanel() {
        // isShown is also false when an ancestor is hidden, so the visibility change is guarded by
        // what the user actually sees.
        if (!exitView.isShown()) {
            exitView.setVisibility(View.VISIBLE);
        }
    }

    private void hideExitPanel() {
        if (exitView.isShown()) {
            exitView.setVisibility(View.GONE);
        }
    }
}
