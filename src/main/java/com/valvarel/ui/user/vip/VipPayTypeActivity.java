/*
 * Lets the user pay for one VIP plan whose title, id and fee arrive as intent extras. Tapping a
 * method records it in selectedPayType, which is WeChat Pay until changed, and redraws the check
 * mark. Submitting creates an order with CREATE_BULTER_ORDER. updateUI then hands the returned
 * payment number and the fee to the Alipay or WeChat Pay helper that matches the selection. The
 * screen finishes when EventVipPaySuccess is posted.
 */
package com.valvarel.ui.user.vip;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.CreateBulterOrderResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.WechatPayHelper;
import com.valvarel.util.AlipayHelper;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

public class VipPayTypeActivity extends BaseActivity {

	private int totalFee;
	private int productId;
	private String title;
	private TextView wxpayView;
	private TextView alipayView;
	private Drawable checkIcon;
	private Drawable alipayIcon;
	private Drawable wxpayIcon;
	enum PayType {
		AliPay, WxPay
	}
	private PayType selectedPayType = PayType.WxPay;
	private AlipayHelper aliPayHelper;
	private WechatPayHelper wxPayHelper;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		setTitle("付款方式");
		setContentView(R.layout.activity_vip_pay_type);
		Intent it = getIntent();
		title = it.getStringExtra("extra_title");
		productId = it.getIntExtra("extra_id", 0);
		// A missing fee defaults to 0; the same value is shown through CommonUtils.formatPrice and
		// later passed to the pay helper.
		totalFee = it.getIntExtra("extra_total_fee", 0);
		
		String content = "<font color='#333333'>支付总额:</font>" + "<font color='#f85a5a'>￥" + CommonUtils.formatPrice(totalFee) + "</font>";
		TextView txtSubmit = (TextView) findViewById(R.id.txt_total_price_submit);
		txtSubmit.setText(Html.fromHtml(content));
		findViewById(R.id.txt_submit).setOnClickListener(this);
		
		alipayView = (TextView) findViewById(R.id.txt_alipay);
		alipayView.setOnClickListener(this);
		wxpayView = (TextView) findViewById(R.id.txt_wxpay);
		wxpayView.setOnClickListener(this);
		
		checkIcon = getResources().getDrawable(R.drawable.address_body_choose2_n);
		// Bounds are set once here because setCompoundDrawables draws a drawable only with the
		// bounds it already has.
		checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
		
		alipayIcon = getResources().getDrawable(R.drawable.confirm_body_zhifubao_n);
		alipayIcon.setBounds(0, 0, alipayIcon.getMinimumWidth(), alipayIcon.getMinimumHeight());
		
		wxpayIcon = getResources().getDrawable(R.drawable.confirm_body_weixin_n);
		wxpayIcon.setBounds(0, 0, wxpayIcon.getMinimumWidth(), wxpayIcon.getMinimumHeight());
		
	}

	public void onEventMainThread(EventVipPaySuccess event) {
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.txt_alipay:
			selectedPayType = PayType.AliPay;
			updatePayTypeSelection();
			break;
		case R.id.txt_wxpay:
			selectedPayType = PayType.WxPay;
			updatePayTypeSelection();
			break;
		case R.id.txt_submit:
			showProgress(-1);
			EasyMap map = new EasyMap();
			map.put("id", productId);
			// Each order is for exactly one unit of the chosen plan.
			map.put("quantity", 1);
			RequestManager.getInstance(this).request(HostSet.CREATE_BULTER_ORDER, CreateBulterOrderResult.class, this, new Object[] { map });
			break;
		}
	}

	/**
	 * Runs only after a tap, so until the first tap the drawables come from the layout. The
	 * selected view gets the check icon on its right and the other view loses it.
	 */
	private void updatePayTypeSelection() {
		switch (selectedPayType) {
		case AliPay:
			alipayView.setCompoundDrawables(alipayIcon, null, checkIcon, null);
			wxpayView.setCompoundDrawables(wxpayIcon, null, null, null);
			break;
		case WxPay:
			wxpayView.setCompoundDrawables(wxpayIcon, null, checkIcon, null);
			alipayView.setCompoundDrawables(alipayIcon, null, null, null);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void updateUI(Object obj, int requestCode, int errCode) {
		// Replies for other request codes are ignored.
		if (requestCode == HostSet.CREATE_BULTER_ORDER.getCode()) {
			if (errCode == 1) {
				// On success, the progress shown at submit stays up while the chosen helper takes
				// over.
				String paymentNo = ((CreateBulterOrderResult) obj).payment.paymentNo;
				if (selectedPayType == PayType.AliPay) {
					if (null == aliPayHelper) {
						// Each helper is built on first use and kept for later submits on this
						// screen.
						aliPayHelper = new AlipayHelper(this, 3, false, 1);
					}
					aliPayHelper.pay(title, title, totalFee, paymentNo, 1);
				} else {
					if (null == wxPayHelper) {
						wxPayHelper = new WechatPayHelper(this, 3, false);
					}
					wxPayHelper.requestPrepay(paymentNo, getCurrentUser().getId(), totalFee);
				}
			} else {
				dismissProgress();
				// On failure, the reply object's text is shown as the tip.
				this.showTips(obj.toString());
			}
		} 
	}
}
