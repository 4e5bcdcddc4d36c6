/*
 * Lets the user set a price-drop reminder for one goods item passed in the launching intent,
 * optionally prefilled with an earlier expected price and notice-switch state. mainCode reads the
 * extras, fills the labels and wires the listeners. onClick checks the typed price and sends a
 * create-reminder request. The network layer later calls updateUI with the response, which closes
 * the screen with RESULT_OK on success so a caller that used startActivityForResult can reload.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.User;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

public class SaleNoticeAddActivity extends BaseActivity {

    private LinearLayout phoneLayout;
    private EditText priceEdit;
    private Switch noticeSwitch;
    private ImageView cancelImage;
    private TextView goodsNameText, currentPriceText, phoneText, submitText;

    private ProductGoods goods;
    /**
     * Expected price in hundredths of the displayed currency unit, as sent by the caller; -1 when
     * the extra is absent, which leaves the field empty.
     */
    private int expectPrice;
    private boolean isNotice = false;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("降价通知");
        setContentView(R.layout.activity_sale_notice);

        goods = (ProductGoods) getIntent().getSerializableExtra("extra_goods");
        // Without goods there is no name, price or id to show or send, so the screen closes before
        // any view is touched.
        if (goods == null) {
            finish();
            return;
        }
        expectPrice = getIntent().getIntExtra("extra_expect_price", -1);
        isNotice = getIntent().getBooleanExtra("extra_is_notice", false);

        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        goodsNameText = (TextView) findViewById(R.id.txt_goods_name);
        goodsNameText.setText(goods.title);
        currentPriceText = (TextView) findViewById(R.id.txt_current_price);
        currentPriceText.setText("¥" + CommonUtils.formatPrice(goods.price));
        cancelImage = (ImageView) findViewById(R.id.image_cancel);
        cancelImage.setOnClickListener(this);
        priceEdit = (EditText) findViewById(R.id.edit_hope_price);
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field has text; the clear action in
                // onClick empties the text, which runs this watcher again.
                if (s.length() == 0) cancelImage.setVisibility(View.INVISIBLE);
                else cancelImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (expectPrice > 0) {
            // Converts hundredths back to a decimal for editing, e.g. 1250 becomes "12.5"; the
            // cursor is then moved after the last character.
            priceEdit.setText(String.valueOf(expectPrice / 100f));
            priceEdit.setSelection(priceEdit.getText().toString().length());
        }
        phoneText = (TextView) findViewById(R.id.txt_phone);
        User user = getCurrentUser();
        String phone = user.getMobile();
        // 隐藏手机号中间部分
        phoneText.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length()));
        submitText = (TextView) findViewById(R.id.txt_submit);
        submitText.setOnClickListener(this);

        noticeSwitch = (Switch) findViewById(R.id.switch_state);
        noticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    phoneLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneLayout.setVisibility(View.GONE);
                }
            }
        });
        // Set after the listener is attached, so the initial state also shows or hides the phone
        // row.
        noticeSwitch.setChecked(isNotice);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_cancel:
                cancelImage.setVisibility(View.GONE);
                priceEdit.setText("");
                break;
            case R.id.txt_submit:
                String text = priceEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    showTips("请输入期望价格");
                    return;
                }
                try {
                    // The typed decimal is scaled to hundredths and truncated, e.g. "12.5" gives
                    // 1250; text that is not a number throws and is caught below.
                    int price = (int) (Float.valueOf(text) * 100f);
                    if (price <= 0) {
                        showTips("期望价格必须大于0");
                        return;
                    }
                    // goods.price is in the same hundredths unit; a price equal to the current
                    // price is accepted and only a higher one is rejected.
                    if (price <= goods.price) {
                        EasyMap params = EasyMap.call()
                                .chainPut("goods_id", goods.id)
                                .chainPut("expect_price", price);
                        // 3 is sent when the notice switch is on and 2 when it is off; the list
                        // screen reads 3 back as switch on.
                        params.put("notify_type", noticeSwitch.isChecked() ? 3 : 2);
                        // The progress indicator stays until updateUI receives the
                        // CREATE_PRICE_REMIND response.
                        showProgress(-1);
                        RequestManager.getInstance(SaleNoticeAddActivity.this).request(HostSet.CREATE_PRICE_REMIND,
                                EasyMap.class, SaleNoticeAddActivity.this, params);
                    } else {
                        showTips("期望价格不能高于当前价格");
                    }
                } catch (Exception e) {
                    showTips("请输入正确的数字");
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void updateUI(Object data, int flag, int isSuccess) {
        // Responses for any other request are ignored.
        if (flag == HostSet.CREATE_PRICE_REMIND.getCode()) {
            dismissProgress();
            if (isSuccess == 1) {
                showTips("设置成功");
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure data is shown as text and the screen stays open for another try.
                showTips(data.toString());
            }
        }
    }
}
