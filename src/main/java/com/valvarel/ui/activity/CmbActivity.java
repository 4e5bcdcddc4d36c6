/*
 * Shows a full-screen WebView that fetches a payment order from the server and then loads the page
 * address returned in the reply. mainCode sets up the WebView and sends the request with this
 * activity as receiver. updateUI then loads the cmbUrl value into that WebView, so the view must
 * be configured before the request goes out.
 */
package com.valvarel.ui.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valvarel.R;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.RequestSender;

public class CmbActivity extends BaseActivity {
    private WebView   webView;
    
    private String url;
    
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_jcb);
        webView = (WebView) findViewById(R.id.webview);
        
        // Reads the extra from the launching intent; it is null when the extra is absent.
        url = getIntent().getStringExtra("extra_url");
        WebSettings mWebSettings = webView.getSettings();
        // Lets the loaded payment page run scripts and call this activity through the bridge added
        // below.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setSaveFormData(false);// 保存表单数据
        mWebSettings.setSavePassword(false);// 保存密码
        mWebSettings.setSupportZoom(false);
        
        webView.setWebViewClient(new CmbWebViewClient(this));
        
        // Adds the bridge only on API 17 and later, where JavaScript reaches just the methods
        // marked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(this, "duo");
        }
        
        // This activity is passed as the receiver, so the response comes back through updateUI.
        RequestSender.getInstance(this).sendUrl(
                "https://203.0.113.38:8080/site/api/payment_order/cmb_payment_order.json",
                EasyMap.class, this,
                EasyMap.call());
    }
    
    @Override
    public void updateUI(Object data, int tag, int code) {
        // Only code 1 is read as a reply holding cmbUrl; any other code leaves the WebView blank.
        if (code == 1) {
            String cmbUrl = ((EasyMap) data).getString("cmbUrl");
            webView.loadUrl(cmbUrl);
        }
    }
    
    
    
    
}
