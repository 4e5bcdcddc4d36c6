/*
 * pay builds and signs the order string, then hands it to PayTask on a new thread. The reply comes
 * back on the UI thread, where getResultStatus pulls out its status. onPayResult then either shows
 * the failure tip or leaves the page for the screen that fits itemType and needId. mode, fixed in
 * the constructor, picks the partner and key strings and which fee field is sent.
 */
package com.valvarel.util;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.mine.BindingIdActivity;
import com.valvarel.ui.purchase.MyGrouponDetailActivity;
import com.valvarel.ui.purchase.SubmitSuccessActivity;
import com.valvarel.util.base.SharedPrefs;

import java.net.URLEncoder;

import de.greenrobot.event.EventBus;

/**
 * 支付宝支付
 * The order string is signed here (RSA, see RsaSigner) and handed to the Alipay SDK off the main
 * thread. Only resultStatus 9000 counts as paid; any other answer (cancel, failure, no signature)
 * is reported as "支付失败" and the user stays on the paying page.
 */
public class AlipayHelper {
    private BaseActivity activity;
    /**
     * 3 means a VIP purchase and 4 a group-buy order; any other value goes to the ordinary order
     * screens.
     */
    private int          itemType;
    /**
     * For ordinary orders, true sends the user to BindingIdActivity after paying instead of
     * SubmitSuccessActivity.
     */
    private boolean      needId;
    /**
     * 1: 支付宝, 2: 支付宝国际 (payment.open_alipay_global == 1)
     */
    private int          mode;

    public AlipayHelper(BaseActivity activity, int itemType, boolean needId, int mode) {
        this.activity = activity;
        this.itemType = itemType;
        this.needId = needId;
        this.mode = mode;
    }

    /**
     * Each field is written as key="value" and joined with &, for example
     * partner="…"&seller_id="…"&out_trade_no="P1". The same partner value fills both partner and
     * seller_id.
     */
    private String buildOrderInfo(String subject, String body, int totalFee, String paymentNo) {
        String partner = mode == 2 ? "YOUR_ALIPAY_GLOBAL_PARTNER_ID" : "YOUR_ALIPAY_PARTNER_ID";
        StringBuilder orderInfo = new StringBuilder();
        orderInfo.append("partner=\"").append(partner).append("\"");
        orderInfo.append("&seller_id=\"").append(partner).append("\"");
        orderInfo.append("&out_trade_no=\"").append(paymentNo).append("\"");
        orderInfo.append("&subject=\"").append(subject).append("\"");
        orderInfo.append("&body=\"").append(body).append("\"");
        // mode 2 sends the amount as rmb_fee together with the forex fields, in place of
        // total_fee. Both paths format the same totalFee through CommonUtils.formatPrice.
        if (mode == 2) {
            // 国际支付: 以人民币标价, 由支付宝换汇结算
            orderInfo.append("&forex_biz=\"FP\"&currency=\"USD\"");
            orderInfo.append("&rmb_fee=\"").append(CommonUtils.formatPrice(totalFee)).append("\"");
        } else {
            orderInfo.append("&total_fee=\"").append(CommonUtils.formatPrice(totalFee)).append("\"");
        }
        orderInfo.append("&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"");
        return orderInfo.toString();
    }

    /**
     * The answer of PayTask.pay reads like resultStatus={9000};memo={...};result={...}.
     */
    private static String getResultStatus(String result) {
        // A null reply and a reply with no resultStatus part both give null, which onPayResult
        // treats as failure.
        if (result == null) {
            return null;
        }
        for (String part : result.split(";")) {
            // Example: "resultStatus={6001};memo={…}" yields "6001", which is not 9000 and so
            // counts as failed.
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                return part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
        return null;
    }

    public void pay(String subject, String body, final int totalFee, String paymentNo, final int paymentId) {
        String orderInfo = buildOrderInfo(subject, body, totalFee, paymentNo);
        String sign = RsaSigner.sign(orderInfo, mode == 2 ? "YOUR_ALIPAY_GLOBAL_RSA_PRIVATE_KEY" : "YOUR_ALIPAY_RSA_PRIVATE_KEY");
        // With no signature there is nothing to send, so the user gets the failure tip and PayTask
        // never starts.
        if (sign == null) {
            activity.showTips("支付失败");
            return;
        }
        final String payInfo;
        try {
            // The signature is URL-encoded inside its quotes, and RsaSigner.getSignType() supplies
            // the last field of the string.
            payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&" + RsaSigner.getSignType();
        } catch (Exception e) {
            activity.showTips("支付失败");
            return;
        }
        // PayTask blocks until the user leaves the Alipay page, so it must not run on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(payInfo, true);
                // onPayResult shows tips and starts activities, so it is posted back to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPayResult(getResultStatus(result), paymentId, totalFee);
                    }
                });
            }
        }).start();
    }

    private void onPayResult(String resultStatus, int paymentId, int totalFee) {
        // Any status other than the exact string "9000", null included, keeps the user on the
        // paying page.
        if (!"9000".equals(resultStatus)) {
            activity.showTips("支付失败");
            return;
        }
        // 3: VIP
        if (3 == itemType) {
            // A VIP payment stays on the current page. It posts EventVipPaySuccess, raises the
            // stored user to level 2, clears the assistant welcome flag, and then saves the user.
            EventBus.getDefault().post(new EventVipPaySuccess());
            User user = SharedPrefs.getUser(activity);
            user.setLevel(2);
            SharedPrefs.setAssistantWelcomeShown(activity, false);
            SharedPrefs.saveUser(activity, user);
            return;
        }
        Intent intent;
        // 4: 团购
        if (4 == itemType) {
            intent = new Intent(activity, MyGrouponDetailActivity.class)
                    .putExtra("extra_order_id", paymentId)
                    .putExtra("extra_show_finish", true);
        } else if (needId) {
            intent = new Intent(activity, BindingIdActivity.class)
                    .putExtra("extra_order_id", paymentId)
                    .putExtra("extra_resource_type", 2)
                    .putExtra("extra_fee", totalFee);
        } else {
            intent = new Intent(activity, SubmitSuccessActivity.class)
                    .putExtra(SubmitSuccessActivity.EXTRA_ORDER_ID, paymentId)
                    .putExtra(SubmitSuccessActivity.EXTRA_ORDER_PRICE, totalFee);
        }
        // The paying page finishes after the next screen starts, so Back does not return to it.
        activity.startActivity(intent);
        activity.finish();
    }
}
