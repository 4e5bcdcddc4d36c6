/*
 * Lets the user create or edit a price-drop reminder for one goods item, and sends it as a
 * CREATE_PRICE_REMIND request. mainCode reads the goods, an optional existing expected price and a
 * notify flag from the launching Intent, then shows them. On submit, onClick turns the typed price
 * into hundredths, checks it against the current price and builds the request. updateUI handles
 * the reply: on state code 1 it returns RESULT_OK and finishes, and the list screen uses that
 * result to reload. The text and switch listeners read views that only mainCode assigns, so
 * mainCode must run before any of them fires.
 */
package com.valvarel.ui.activity;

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
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

public class SaleNoticeAddActivity extends BaseActivity {

    private EditText hopePriceEdit;
    private TextView goodsNameText;
    private TextView currentPriceText;
    private TextView phoneText;
    private TextView submitButton;
    private Switch notifySwitch;

    private ProductGoods goods;
    /**
     * Expected price in the same hundredths unit as goods.price; it is -1 when the extra is
     * missing, and any value of 0 or less leaves the edit box empty.
     */
    private int expectPrice;

    /**
     * Initial state of the notify switch; the list screen passes true when the existing reminder's
     * notify type is 3.
     */
    private boolean isNotice = false;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("降价通知");
        setContentView(R.layout.activity_sale_notice);

        goods = (ProductGoods) getIntent().getSerializableExtra("extra_goods");
        // Every later step dereferences goods, so without it the screen closes at once.
        if(goods==null){
            finish();
            return;
        }

        expectPrice = getIntent().getIntExtra("extra_expect_price", -1);
        isNotice = getIntent().getBooleanExtra("extra_is_notice", false);

        phoneLayout = (LinearLayout) this.findViewById(R.id.ll_phone);
        goodsNameText = (TextView) this.findViewById(R.id.txt_goods_name);
        goodsNameText.setText(goods.title);
        currentPriceText = (TextView) this.findViewById(R.id.txt_current_price);
        currentPriceText.setText("¥" + PriceFormatter.formatPrice(goods.price));

        cancelImage = (ImageView) this.findViewById(R.id.image_cancel);
        cancelImage.setOnClickListener(this);

        hopePriceEdit = (EditText) this.findViewById(R.id.edit_hope_price);
        hopePriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s.toString())){
                    cancelImage.setVisibility(View.GONE);
                }else{
                    cancelImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if(expectPrice>0){
            // Converts hundredths to a decimal string for editing, e.g. 1250 becomes "12.5" and
            // 2000 becomes "20.0".
            hopePriceEdit.setText(String.valueOf(expectPrice / 100.0F));
            // Puts the cursor after the prefilled text so typing appends to it.
            hopePriceEdit.setSelection(hopePriceEdit.getText().toString().length());
        }

        phoneText = (TextView) this.findViewById(R.id.txt_phone);
        String mobile = getLoginUser().getMobile();
        // Masks the middle of the login mobile, keeping the first three and last four characters,
        // e.g. "01234567890" shows as "012****7890".
        phoneText.setText(mobile.substring(0, 3) + "****" + mobile.substring(mobile.length()-4, mobile.length()));

        submitButton = (TextView) this.findViewById(R.id.txt_submit);
        submitButton.setOnClickListener(this);

        notifySwitch = (Switch) findViewById(R.id.switch_state);
        // The switch drives whether the phone row and phone text are enabled; the listener is
        // registered before setChecked so that a true isNotice reaches it.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    phoneLayout.setEnabled(true);
                }else{
                    phoneLayout.setEnabled(false);
                }
                phoneText.setEnabled(isChecked);
            }
        });
        notifySwitch.setChecked(isNotice);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_submit:
                String priceText = hopePriceEdit.getText().toString();
                if(TextUtils.isEmpty(priceText)){
                    showTips("请输入期望价格");
                    return;
                }
                try {
                    // Truncates to whole hundredths, e.g. "12.5" gives 1250; text that is not a
                    // number throws and lands in the catch below.
                    int price = (int) (Float.valueOf(priceText) * 100.0F);
                    if(price<=0){
                        showTips("期望价格必须大于0");
                    }else if(price>goods.price){
                        showTips("期望价格不能高于当前价格");
                    }else{
                        EasyMap paras = EasyMap.call().chainPut("goods_id", goods.id).chainPut("expect_price", price);
                        // Notify type 3 means the switch is on and 2 means off; the list screen
                        // maps 3 back to the switch state when reopening this screen.
                        if(notifySwitch.isChecked()){
                            paras.put("notify_type", 3);
                        }else{
                            paras.put("notify_type", 2);
                        }
                        // The progress indicator stays up until updateUI receives the reply for
                        // this request code.
                        showProgress(-1);
                        RequestSender.getInstance(this).send(HostSet.CREATE_PRICE_REMIND, EasyMap.class, this, paras);
                    }
                } catch (Exception e) {
                    showTips("请输入正确的数字");
                    e.printStackTrace();
                }
                break;
            case R.id.image_cancel:
                cancelImage.setVisibility(View.GONE);
                hopePriceEdit.setText("");
                break;
        }
    }

    @Override
    public void updateUI(Object jsonResult, int methodName, int stateCode) {
        // Replies for other request codes are ignored here.
        if(methodName==HostSet.CREATE_PRICE_REMIND.getCode()){
            dismissProgress();
            if(stateCode==1){
                showTips("设置成功");
                setResult(RESULT_OK);
                finish();
            }else{
                // On failure, jsonResult carries the server message, which is shown as text.
                showTips(jsonResult.toString());
            }
        }
    }

    /**
     * These two views are assigned in mainCode and read inside the anonymous listeners.
     */
    LinearLayout phoneLayout;
    ImageView cancelImage;
}
