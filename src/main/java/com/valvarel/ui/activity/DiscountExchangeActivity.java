/*
 * Redeems a code typed by the user and, on success, returns RESULT_OK so the calling screen can
 * reload. onClick checks the input and sends the request, and updateUI reports the outcome.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

public class DiscountExchangeActivity extends BaseActivity {
    private EditText codeInput;
    private TextView submitView;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("兑换优惠券");
        setContentView(R.layout.activity_discount_exchange);
        codeInput = (EditText) findViewById(R.id.edit_code);
        submitView = (TextView) findViewById(R.id.txt_submit);
        submitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_submit:
                // 提交邀请码
                String str = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(str)) {
                    showTips("请输入邀请码或兑换码");
                    return;
                }
                showProgress(-1);
                // The trimmed code is the request's only argument. The progress shown just before
                // is dismissed in updateUI.
                RequestSender.with(this).send(HostSet.CASH_COUPON_EXCHANGE, EasyMap.class, this, str);
                break;
        }
    }

    @Override
    public void updateUI(Object obj, int requestCode, int resultCode) {
        if (requestCode == HostSet.CASH_COUPON_EXCHANGE.getCode()) {
            dismissProgress();
            switch (resultCode) {
                case 1:
                    showTips("兑换成功");
                    // DiscountActivity reloads its list from the first page when it receives this
                    // result.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                default:
                    // Any result other than 1 shows obj as text and keeps the screen open for
                    // another try.
                    showTips(obj.toString());
                    break;
            }
        }
    }
}
