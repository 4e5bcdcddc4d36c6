/*
 * Exchanges a typed coupon or invite code for discounts. The submit click sends the trimmed code
 * to the coupon-exchange endpoint, and updateUI receives the reply, matched by its action code. On
 * success the returned discount list goes back to the caller under the "data" extra with
 * RESULT_OK, and the screen closes. On failure the result's text is shown and the user can try
 * again.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.GetDiscountResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

public class DiscountExchangeActivity extends BaseActivity {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("兑换优惠券");
        setContentView(R.layout.activity_discount_exchange);

        codeInput = (EditText) findViewById(R.id.edit_code);
        submitButton = (TextView) findViewById(R.id.txt_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txt_submit) {
            String code = codeInput.getText().toString().trim();
            // Trimming first means a code made only of spaces is rejected here, so no request is
            // sent.
            if (TextUtils.isEmpty(code)) {
                showTips("请输入邀请码或兑换码");
                return;
            }
            showProgress(-1);
            RequestManager.getInstance(this).request(HostSet.CASH_COUPON_EXCHANGE, GetDiscountResult.class, this, code);
        }
    }


    @Override
    public void updateUI(Object result, int actionCode, int success) {
        // The progress dialog opened in onClick is dismissed on both outcomes. Replies with any
        // other action code are ignored.
        if (actionCode == HostSet.CASH_COUPON_EXCHANGE.getCode()) {
            dismissProgress();
            if (success == 1) {
                GetDiscountResult discountResult = (GetDiscountResult) result;
                showTips("兑换成功");
                Intent back = new Intent();
                back.putExtra("data", discountResult.discountList);
                setResult(RESULT_OK, back);
                finish();
            } else {
                showTips(result.toString());
            }
        }
    }

    private EditText codeInput;

    private TextView submitButton;

}
