/*
 * Nickname step of a sign-up flow: it receives the password, phone and verification code, checks
 * the entered nickname, and forwards all four values to PortraitActivity. It closes itself when
 * the next step returns RESULT_OK or when an EventLoginFinish is posted on EventBus; it registers
 * for events in mainCode and unregisters in onDestroy.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.util.PriceFormatter;

import de.greenrobot.event.EventBus;

public class InputNicknameActivity extends BaseActivity {

    private EditText nicknameEdit;
    private String password;
    private String verifyCode;
    private String phone;

    @Override
    protected void mainCode(Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_input_nickname);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        password = getIntent().getStringExtra("param_password");
        phone = getIntent().getStringExtra("param_phone");
        verifyCode = getIntent().getStringExtra("param_verify");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so an OK from the portrait step is passed back up to
        // this screen's caller before it closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                String nickname = nicknameEdit.getText().toString().trim();
                // An empty or invalid nickname (after trimming) stays on this screen with a tip
                // instead of moving on.
                if (PriceFormatter.isValidNickname(nickname)) {
                    Intent i = new Intent();
                    i.setClass(InputNicknameActivity.this, PortraitActivity.class);
                    i.putExtra("param_password", password);
                    i.putExtra("param_phone", phone);
                    i.putExtra("param_verify", verifyCode);
                    i.putExtra("param_nickname", nickname);
                    startActivityForResult(i, 1);
                } else {
                    showTips("昵称格式不正确");
                }
                break;
        }
    }

    @Override
    public void updateUI(Object resultObject, int method, int code) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread whenever a login finishes elsewhere, so this step is
     * closed along with the rest of the flow.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(EventLoginFinish event) {
        this.finish();
    }
}
