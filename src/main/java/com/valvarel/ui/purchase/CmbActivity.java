/*
 * Runs a bank payment page in a WebView for one order, using the URL, price and order id passed in
 * the intent. Every navigation goes first to the CMB keyboard helper. A URL starting with
 * "firstlinkapp" is taken as the return from the payment page: it closes this screen and opens
 * SubmitSuccessActivity with the order id and price. The page can also call initCmbSignNetPay
 * through the "duo" JavaScript object, which only logs the string it receives.
 */
package com.valvarel.ui.purchase;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cmb.pb.util.CMBKeyboardFunc;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyLog;

public class CmbActivity extends BaseActivity {

    private WebView webView;
    private String url;
    private int price;
    private int orderId;

    @JavascriptInterface
    public void initCmbSignNetPay(String str) {
        EasyLog.logError(str);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_jcb);

        webView = (WebView) findViewById(R.id.webview);

        url = getIntent().getStringExtra("extra_url");
        // The price defaults to 0 and the order id to -1 when the starting intent omits them; both
        // are only forwarded to the success screen.
        price = getIntent().getIntExtra("extra_price",0);
        orderId = getIntent().getIntExtra("extra_order_id",-1);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A new keyboard helper is created for every navigation; when it reports that it
                // handled the URL, the WebView does not load it.
                if(new CMBKeyboardFunc(CmbActivity.this).HandleUrlCall(view, url))
                {
                    return true;
                }

                if(url.startsWith("firstlinkapp")){
                    // finish runs before the success screen opens, so going back from there does
                    // not return to this payment page.
                    finish();
                    Intent intent = new Intent(CmbActivity.this, SubmitSuccessActivity.class);
                    intent.putExtra(SubmitSuccessActivity.EXTRA_ORDER_ID,orderId);
                    intent.putExtra(SubmitSuccessActivity.EXTRA_ORDER_PRICE,price);
                    go(intent);
                    return true;
                }

                // Any other URL falls through to the default client behaviour and loads inside
                // this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The bridge is registered before loadUrl so that it is present from the page's first
        // load.
        webView.addJavascriptInterface(this, "duo");

        webView.loadUrl(url);
    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {

    }

}
