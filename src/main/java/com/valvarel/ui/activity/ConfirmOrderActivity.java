/*
 * Confirms payment for one order. It loads the payment details for orderId, shows the total, and
 * lets the user pick a payment method before submitting. Submitting first asks the server to check
 * the order; only a reply with is_legal true starts the chosen payment helper, which is created
 * lazily and kept for reuse. All server replies arrive in updateUI, told apart by their HostSet
 * tag, and each one dismisses the progress shown before its request.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.GetPaymentResult;
import com.valvarel.util.AliPayHelper;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.WxPayHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.PinFlowView;

public class ConfirmOrderActivity extends BaseActivity {
    enum PayType {
        AliPay, WxPay,JCBPay
    }
    
    private int              orderId;
    private boolean 		 needId;
    private int itemType;
    /**
     * Starts as WxPay. The row icons change only when updatePayIcons runs after a tap.
     */
    private PayType          payType = PayType.WxPay;
    private Drawable         checkIcon;
    private Drawable         alipayIcon;
    private Drawable         wxIcon;
    private Drawable         jcbIcon;
    private TextView         alipayView;
    private TextView         wxView;
    private TextView         jcbView;
    private WxPayHelper      wxPayHelper;
    private AliPayHelper     aliPayHelper;
    /**
     * Null until GET_PAYMENT succeeds. The payment helpers read its fields when the check reply
     * comes back.
     */
    private GetPaymentResult payment;
    
    private void showPaymentInfo() {
        if (payment != null) {
            {
                ((TextView) findViewById(R.id.txt_total_price))
                        .setText(Html
                                .fromHtml("<font color='#333333'>支付总额:</font><font color='#f85a5a'>￥"
                                        + PriceFormatter.formatAmount(payment.payment.totalFee)
                                        + "</font>"));
                ((TextView) findViewById(R.id.txt_total_price_submit))
                        .setText(Html
                                .fromHtml("<font color='#333333'>支付总额:</font><font color='#f85a5a'>￥"
                                        + PriceFormatter.formatAmount(payment.payment.totalFee)
                                        + "</font>"));
                // The submit listener is attached only once payment is known, so submit does
                // nothing while details are loading or after they failed. This keeps payment
                // non-null in the CHECK_PAYMENT_ORDER branch.
                findViewById(R.id.txt_submit).setOnClickListener(this);
            }
        }
    }
    
    /**
     * 更新支付按钮图标状态
     */
    private void updatePayIcons() {
        // Each case puts the check icon on the right of the chosen row and clears it from the
        // other two, so exactly one row shows it.
        switch (payType) {
        case AliPay:
        	alipayView.setCompoundDrawables(alipayIcon, null, checkIcon, null);
        	wxView.setCompoundDrawables(wxIcon, null, null, null);
        	jcbView.setCompoundDrawables(jcbIcon, null, null, null);
        	break;
        case WxPay:
        	wxView.setCompoundDrawables(wxIcon, null, checkIcon, null);
        	alipayView.setCompoundDrawables(alipayIcon, null, null, null);
        	jcbView.setCompoundDrawables(jcbIcon, null, null, null);
        	break;
        case JCBPay:
        	wxView.setCompoundDrawables(wxIcon, null, null, null);
        	alipayView.setCompoundDrawables(alipayIcon, null, null, null);
        	jcbView.setCompoundDrawables(jcbIcon, null, checkIcon, null);
        	break;
        }
    }
    
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("确认订单");
        setContentView(R.layout.activity_confirm_order);
        Intent intent = getIntent();
        orderId = intent.getIntExtra("extra_id", 0);
        needId = intent.getBooleanExtra("extra_is_need_id", false);
        itemType = intent.getIntExtra("extra_item_type", 1);
        alipayView = (TextView) findViewById(R.id.txt_alipay);
        alipayView.setOnClickListener(this);
        wxView = (TextView) findViewById(R.id.txt_wxpay);
        wxView.setOnClickListener(this);
        jcbView = (TextView) findViewById(R.id.txt_jcbpay);
        jcbView.setOnClickListener(this);
        // setCompoundDrawables draws with whatever bounds a drawable already has, so every icon
        // gets explicit bounds here. The check icon is scaled to 1.5 times its minimum size; for
        // example, 24x24 becomes 36x36.
        checkIcon = getResources().getDrawable(
                R.drawable.address_body_choose2_n);
        int w = (int) (checkIcon.getMinimumWidth() * 1.5);
        int h = (int) (checkIcon.getMinimumHeight() * 1.5);
        checkIcon.setBounds(0, 0, w, h);
        alipayIcon = getResources().getDrawable(R.drawable.confirm_body_zhifubao_n);
        alipayIcon.setBounds(0, 0, alipayIcon.getMinimumWidth(), alipayIcon.getMinimumHeight());
        wxIcon = getResources().getDrawable(R.drawable.confirm_body_weixin_n);
        wxIcon.setBounds(0, 0, wxIcon.getMinimumWidth(), wxIcon.getMinimumHeight());
        jcbIcon = getResources().getDrawable(R.drawable.zhaoshang);
        jcbIcon.setBounds(0, 0, jcbIcon.getMinimumWidth(), jcbIcon.getMinimumHeight());
        // Item type 4 makes the pinflow view visible and selects index 2 in it.
        if(itemType == 4) {
        	findViewById(R.id.pinflow).setVisibility(View.VISIBLE);
        	((PinFlowView) findViewById(R.id.pinflow)).setSelected(2);
        }
        showProgress(-1);
        // Only the order id is sent. The total and payment fields come back in the GET_PAYMENT
        // reply.
        EasyMap map = EasyMap.call().chainPut("id", orderId);
        RequestSender.getInstance(this).send(HostSet.GET_PAYMENT, GetPaymentResult.class,
                this, map);
    }
    
    @Override
    public void onClick(View view) {
        // The base class sees the click first; the switch then handles the views registered in
        // this activity.
        super.onClick(view);
        switch (view.getId()) {
        case R.id.txt_wxpay: {
            payType = PayType.WxPay;
            updatePayIcons();
        }
            break;
        case R.id.txt_alipay: {
            payType = PayType.AliPay;
            updatePayIcons();
        }
            break;
        	case R.id.txt_jcbpay: {
        		payType = PayType.JCBPay;
        		updatePayIcons();
        	}
        	break;
        case R.id.txt_submit: {
            showProgress(-1);
            // Sends only the order id. Payment itself starts in updateUI, after the check reply.
            EasyMap map = new EasyMap();
            map.put("id", orderId);
            RequestSender
            .getInstance(this)
            .send(HostSet.CHECK_PAYMENT_ORDER, EasyMap.class, this, map);
        }
            break;
        }
        
    }
    
    @Override
    public void updateUI(Object data, int tag, int code) {
        
        if (tag == HostSet.GET_PAYMENT.getCode()) {
            dismissProgress();
            if (code == 1) {
                payment = (GetPaymentResult) data;
                showPaymentInfo();
            }
            else {
                showTips(data.toString());
            }
        }
        
        if(tag == HostSet.CHECK_PAYMENT_ORDER.getCode()) {
        	dismissProgress();
        	if(code == 1) {
        		EasyMap result = (EasyMap)data;
        		boolean legal = result.getBoolean("is_legal");
        		// When is_legal is false, the server's message is shown and no payment starts.
        		if(legal) {
        			if (PayType.AliPay == payType) {
        				if (aliPayHelper == null) {
        					aliPayHelper = new AliPayHelper(this, itemType, needId);
        				}
        				// Alipay receives the title as both subject and body, followed by the
        				// total fee, the payment number and the payment id.
        				aliPayHelper.pay(payment.payment.title,
        						payment.payment.title, payment.payment.totalFee,
        						payment.payment.paymentNo,
        						payment.payment.id);
        			}
        			else if (PayType.WxPay == payType) {
        				if (wxPayHelper == null) {
        					wxPayHelper = new WxPayHelper(this, itemType, needId);
        				}
        				// WeChat Pay receives the order id as a string, the current user's id and
        				// the total fee.
        				wxPayHelper.pay(String.valueOf(orderId), this
        						.getUser().getId(), payment.payment.totalFee);
        			} else if(PayType.JCBPay == payType) {
        				//TODO 招商支付
        			}
        		} else {
        			showTips(result.getString("message"));
        		}
        		
        	} else {
        		showTips((String)data);
        	}
        }
        // An empty url shows an error. Otherwise this screen finishes before CmbActivity starts
        // with the url as extra_url, so going back from there does not return here.
        if (tag == HostSet.GET_CMB_PAY_URL.getCode()) {
        	dismissProgress();
        	if (code == 1) {
        		EasyMap result = (EasyMap) data;
        		String cmbUrl = result.getString("url");
        		if (TextUtils.isEmpty(cmbUrl)) {
        			showTips("获取支付信息失败");
        		} else {
        			finish();
        			go(new Intent(this,CmbActivity.class).putExtra("extra_url", cmbUrl));
        		}
        	} else {
        		showTips(data.toString());
        	}
        }
    }
}
