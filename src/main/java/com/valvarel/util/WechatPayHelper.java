/*
 * Starts a WeChat Pay payment for an order. requestPrepay checks for the WeChat client, asks the
 * server for a prepay id, then buildPayRequest fills a PayReq with app and partner ids, a nonce
 * and a timestamp and signs it through signParams before it goes to the WeChat client. The item
 * type and needId from the constructor ride along in extData with the order id and fee. md5Hex
 * serves both the signature and the nonce.
 */
package com.valvarel.util;

import android.util.Log;

import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WechatPayHelper {
    private BaseActivity activity;
    private int          itemType;
    private boolean      needId;

    public WechatPayHelper(BaseActivity activity, int itemType, boolean needId) {
        this.activity = activity;
        this.itemType = itemType;
        this.needId = needId;
    }

    private static long currentTimeSeconds() {
        // Integer division drops the milliseconds, e.g. 1700000000123 ms becomes 1700000000 s.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Pairs are joined in list order, each followed by '&', then the key is appended; for one pair
     * a=1 the hashed text is "a=1&key=" plus the key.
     */
    private static String signParams(List<NameValuePair> params) {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            content.append(params.get(i).getName());
            content.append('=');
            content.append(params.get(i).getValue());
            content.append('&');
        }
        content.append("key=");
        content.append("YOUR_WECHAT_API_KEY");
        String signData = md5Hex(content.toString().getBytes()).toUpperCase();
        Log.e("paysign", signData);
        return signData;
    }

    /**
     * Returns the MD5 digest as 32 lower-case hex characters, two per byte, or null if MD5 cannot
     * be obtained.
     */
    public static final String md5Hex(byte[] src) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src);
            byte[] bs = messageDigest.digest();
            StringBuilder sb = new StringBuilder(bs.length * 2);
            for (byte b : bs) {
                // The unsigned shift plus mask avoids sign extension, e.g. byte 0xA7 (-89) gives
                // 'a' then '7'.
                sb.append(hexDigits[(b >>> 4) & 0x0F]);    //转换高4位
                sb.append(hexDigits[b & 0x0F]);            //转换低4位
            }

            return sb.toString();
        } catch (Exception e) {

            return null;

        }

    }

    private static PayReq buildPayRequest(String prepayId) {
        PayReq appRequest = new PayReq();
        appRequest.appId = "YOUR_WECHAT_APP_ID";
        appRequest.partnerId = "YOUR_WECHAT_PARTNER_ID";
        appRequest.prepayId = prepayId;
        appRequest.packageValue = "Sign=" + "WXPay";
        appRequest.nonceStr = generateNonceStr();
        appRequest.timeStamp = String.valueOf(currentTimeSeconds());
        // Names are lower-case and already in alphabetical order, the order signParams
        // concatenates them in; the sign covers exactly these six values.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", appRequest.appId));
        signParams.add(new BasicNameValuePair("noncestr", appRequest.nonceStr));
        signParams.add(new BasicNameValuePair("package", appRequest.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", appRequest.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", appRequest.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", appRequest.timeStamp));

        appRequest.sign = signParams(signParams);

        return appRequest;
    }

    private static String generateNonceStr() {
        // The nonce is the MD5 hex of a random number from 0 to 9999, so it is always 32
        // characters long.
        return md5Hex(String.valueOf(new Random().nextInt(10000)).getBytes());
    }

    public void requestPrepay(final String orderId, int userId, final int totalFee) {
        // Runs before any network call; without the client a tip is shown and the method returns.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
        if (!api.isWXAppInstalled()) {
            activity.showTips("\u8bf7\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef\u540e\u518d\u652f\u4ed8");
            return;
        }
        // The progress indicator stays up until updateUI handles the WX_PREPAY_ID response, which
        // dismisses it whatever the result.
        activity.showProgress(-1);
        EasyMap params = new EasyMap();
        params.put("orderId", orderId);
        params.put("userId", userId);
        RequestManager.getInstance(activity)
                .sendRequest(
                        HostSet.WX_PREPAY_ID,
                        EasyMap.class,
                        new ResponseHandler.UiCallback() {
                            @Override
                            public void updateUI(Object response, int hostId, int responseCode) {
                                if (hostId == HostSet.WX_PREPAY_ID.getCode()) {
                                    activity.dismissProgress();
                                    // Only responseCode 1 goes on to payment, reading prepay_id
                                    // from the response map; any other code shows a tip.
                                    if (responseCode == 1) {
                                        PayReq request = buildPayRequest(((EasyMap) response).getString(
                                                "prepay_id"));
                                        // extData carries item_type, order_id, is_need_id and
                                        // total_fee as JSON, e.g. order "A1" for 100 with needId
                                        // true, so these values travel with the request.
                                        request.extData = JsonUtils.toJson(EasyMap.call().chainPut("item_type",
                                                itemType).chainPut("order_id", orderId).chainPut("is_need_id", needId)
                                                .chainPut("total_fee", totalFee));
                                        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
                                        api.registerApp("YOUR_WECHAT_APP_ID");
                                        api.sendReq(request);
                                        // The screen finishes right after the request is handed to
                                        // WeChat, so nothing here waits for the payment outcome.
                                        activity.finish();
                                    } else {
                                        activity.showTips("\u652f\u4ed8\u5931\u8d25");
                                    }
                                }

                            }
                        }, params);
    }

}
