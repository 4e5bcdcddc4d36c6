/*
 * Takes the password, phone and verification code passed in the intent, checks the entered
 * nickname, and sends all four to PortraitActivity for a result. If that returns RESULT_OK, this
 * screen passes RESULT_OK back and finishes. It also finishes on EventLoginFinish, registering
 * with EventBus in mainCode and unregistering in onDestroy.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.mine.PortraitActivity;
import com.valvarel.util.CommonUtils;

import de.greenrobot.event.EventBus;

public class InputNicknameActivity extends BaseActivity {
    private EditText nicknameInput;

    private String phone;
    private String verifyCode;
    private String password;


    @Override
    protected void mainCode(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_input_nickname);
        nicknameInput = (EditText)findViewById(R.id.et_nickname);

        // Missing extras become null and are passed along unchanged.
        password = getIntent().getStringExtra("param_password");
        phone = getIntent().getStringExtra("param_phone");
        verifyCode = getIntent().getStringExtra("param_verify");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is passed on without checking requestCode.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next :

                String nickname = nicknameInput.getText().toString().trim();
                // Nickname rules come from CommonUtils.isValidNickname; an invalid one stops the
                // flow here.
                if (!CommonUtils.isValidNickname(nickname)) {
                    showTips("昵称格式不正确");
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, PortraitActivity.class);
                intent.putExtra("param_password", password);
                intent.putExtra("param_phone", phone);
                intent.putExtra("param_verify", verifyCode);
                intent.putExtra("param_nickname", nickname);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(EventLoginFinish event) {
        finish();
    }

    /**
     * Left empty; nothing in this class sends a request.
     */
    @Override
    public void updateUI(Object o, int code, int reason) {

    }
}
