/*
 * Collects a phone number and a verification code, then checks the pair with IS_VALID_VERIFICATION
 * before opening ResetPasswordActivity. The isForgetPassword extra only chooses the title. The
 * code can be requested by SMS, or by voice through a confirm dialog. A successful code request
 * starts a 60-second countdown on getCodeButton. Text and focus listeners keep the clear icons and
 * the next button in step with the fields. The activity registers with EventBus in mainCode,
 * unregisters in onDestroy, and finishes on EventLoginFinish.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.IsValidVerResult;
import com.valvarel.model.result.VerificationResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

public class ForgetPasswordActivity extends BaseActivity {
    private TextView telCodeText;
    private EditText phoneInput;
    private EditText codeInput;

    private TextView getCodeButton;
    private TextView nextButton;

    private ImageView clearPhoneButton;
    private ImageView clearCodeButton;

    private boolean isForgetPassword = true;

    private TextAlertDialog voiceDialog;

    /**
     * One runnable is reused for every countdown; updateUI resets it before posting it again.
     */
    private CountdownRunnable countdown = new CountdownRunnable();

    private class CountdownRunnable implements Runnable {
        private int second = 60;

        public void reset() {
            second = 60;
        }

        @Override
        public void run() {
            // Decrementing first means the first run, posted immediately, shows 59; runs follow
            // each second, so the 60th run, about 59 seconds in, reaches 0 and re-enables the
            // button.
            second--;
            if (second <= 0) {
                getCodeButton.setEnabled(true);
                getCodeButton.setTextColor(-8750470);
                getCodeButton.setText(getString(R.string.get_sms_verification));
            } else {
                getCodeButton.setEnabled(false);
                getCodeButton.setText(
                        String.format(
                                getString(R.string.reget_sms_verification), second));
                getCodeButton.setTextColor(-3355444);
                // Reposts itself only while seconds remain, so the chain ends by itself at 0.
                getCodeButton.postDelayed(this, 1000L);
            }
        }

    }

    /**
     * Next becomes selected and enabled only when both fields hold text other than whitespace.
     */
    private void updateNextState() {
        boolean isFull = true;
        for (Editable editable : new Editable[]{
                phoneInput.getText(),
                codeInput.getText()}) {
            if (TextUtils.isEmpty(editable) || editable.toString().trim().length() <= 0) {
                isFull = false;
                break;
            }
        }
        nextButton.setSelected(isFull);
        nextButton.setEnabled(isFull);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Registered before the rest of setup so an EventLoginFinish posted later closes this
        // screen.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps the default true, giving the find-password title.
            isForgetPassword = intent.getBooleanExtra("isForgetPassword", true);
        }

        setContentView(R.layout.activity_forget_password);
        setTitle(getString(isForgetPassword ? R.string.find_password : R.string.ver_login));
        telCodeText = (TextView) findViewById(R.id.txt_tel_code);
        telCodeText.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.et_phoneNumber);
        // Both fields take digits only.
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        codeInput = (EditText) findViewById(R.id.et_verification);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        getCodeButton = (TextView) findViewById(R.id.btn_verification);
        getCodeButton.setOnClickListener(this);

        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        clearPhoneButton = (ImageView) findViewById(R.id.forget_cancel);
        clearPhoneButton.setOnClickListener(this);

        clearCodeButton = (ImageView) findViewById(R.id.forget_cancel_x);
        clearCodeButton.setOnClickListener(this);


        // An intent without param_phone gives null, which leaves the field empty.
        if (intent != null) {
            String phone = intent.getStringExtra("param_phone");
            phoneInput.setText(phone);
            phoneInput.setSelection(phoneInput.length());
        }

        // On focus the clear icon shows only for a non-blank field; the text watchers below show
        // it on edits regardless of focus.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable editable = codeInput.getText();
                if (!TextUtils.isEmpty(editable) && editable.toString().trim().length() > 0 && hasFocus) {
                    clearCodeButton.setVisibility(View.VISIBLE);
                } else {
                    clearCodeButton.setVisibility(View.GONE);
                }
            }
        });

        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable editable = phoneInput.getText();
                if (!TextUtils.isEmpty(editable) && editable.toString().trim().length() > 0 && hasFocus) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.GONE);
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    clearCodeButton.setVisibility(View.GONE);
                } else {
                    clearCodeButton.setVisibility(View.VISIBLE);
                }
                updateNextState();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    // The code button's selected look follows whether the phone field is blank;
                    // enabling is controlled separately by the request and the countdown.
                    getCodeButton.setSelected(false);
                    clearPhoneButton.setVisibility(View.GONE);
                } else {
                    getCodeButton.setSelected(true);
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }
                updateNextState();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:

                String mobile = phoneInput.getText().toString().trim();

                String verify = codeInput.getText().toString().trim();
                // Blank fields are reported before the phone format is checked with
                // CommonUtils.isPhoneNumber.
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(verify)) {
                    showTips(R.string.error_empty_input);
                    return;
                } else if (!CommonUtils.isPhoneNumber(mobile)) {
                    showTips(R.string.error_phone_number);
                    return;
                }

                // The voice-code link appears after the first submit or code request.
                telCodeText.setVisibility(View.VISIBLE);

                EasyMap map = new EasyMap();
                map.put("mobile", mobile);
                map.put("verificationcode", verify);

                RequestManager.getInstance(this)
                        .request(HostSet.IS_VALID_VERIFICATION, IsValidVerResult.class, this, map);

                break;

            case R.id.txt_tel_code:

                // The dialog is built once; its confirm view routes back to this onClick as
                // alert_sure.
                if (voiceDialog == null) {
                    voiceDialog = new TextAlertDialog(this);
                    voiceDialog.build().setContent("收不到短信验证码？请使用语音验证码")
                            .setSureText("确定").getSureView().setOnClickListener(this);
                }
                voiceDialog.show();
                break;

            case R.id.btn_verification:
                String mobileNumberS = phoneInput.getText().toString().trim();

                // A blank phone is ignored silently here, while the voice path below shows a tip.
                if (TextUtils.isEmpty(mobileNumberS)) {
                    return;
                }
                if (!CommonUtils.isPhoneNumber(mobileNumberS)) {
                    showTips(R.string.error_phone_number);
                    return;
                }

                EasyMap mapVerity = new EasyMap();
                mapVerity.put("mobile", mobileNumberS);


                RequestManager.getInstance(this)
                        .request(HostSet.GET_VERIFICATION, VerificationResult.class, this, mapVerity);

                // Disabled at once to block repeated taps; updateUI re-enables it on failure, and
                // otherwise the countdown controls it.
                getCodeButton.setEnabled(false);

                telCodeText.setVisibility(View.VISIBLE);
                break;
            case R.id.forget_cancel:
                phoneInput.setText("");
                break;
            case R.id.forget_cancel_x:
                codeInput.setText("");
                break;


            case R.id.alert_sure:
                voiceDialog.dismiss();
                // Reuses the variable declared in the btn_verification case, which is in scope for
                // the whole switch body.
                mobileNumberS = phoneInput.getText().toString().trim();
                if (TextUtils.isEmpty(mobileNumberS)) {
                    showTips("请输入手机号码");
                    return;
                }
                if (!CommonUtils.isPhoneNumber(mobileNumberS)) {
                    showTips(R.string.error_phone_number);
                    return;
                }

                telCodeText.setVisibility(View.VISIBLE);

                // The voice request differs only by voice=1; its reply is handled in updateUI the
                // same way as an SMS request.
                RequestManager.getInstance(this)
                        .request(HostSet.GET_VERIFICATION, VerificationResult.class, this,
                                EasyMap.call()
                                        .chainPut("mobile", mobileNumberS)
                                        .chainPut("voice", 1));

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Under EventBus's method-name convention this runs on the main thread when EventLoginFinish
     * is posted.
     */
    public void onEventMainThread(EventLoginFinish event) {
        finish();
    }

    /**
     * reason is never read; success is recognised only by the type of the reply object.
     */
    @Override
    public void updateUI(Object o, int code, int reason) {
        // Only a VerificationResult response restarts the countdown and shows the sent tip;
        // any other response shows its message and re-enables the button.
        if (code == HostSet.GET_VERIFICATION.getCode()) {
            if (o instanceof VerificationResult) {
                countdown.reset();
                getCodeButton.post(countdown);
                showTips("验证码已发送，请注意查收");
            } else {
                getCodeButton.setEnabled(true);
                showTips(String.valueOf(o));
            }
        }

        if (code == HostSet.IS_VALID_VERIFICATION.getCode()) {
            // Any reply that is not an IsValidVerResult is treated as an error message.
            if (!(o instanceof IsValidVerResult)) {
                showTips(String.valueOf(o));
                return;
            }
            IsValidVerResult result = (IsValidVerResult) o;

            // isNew is checked first, so an unknown number is reported even when the code itself
            // is valid.
            if (result.isNew) {
                showTips(R.string.account_not_exist);
            } else if (!result.isValid) {
                showTips(R.string.ver_error);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ResetPasswordActivity.class);
                // Phone and code are read from the fields again when the reply arrives, not kept
                // from the request.
                intent.putExtra("param_phone", phoneInput.getText().toString().trim());

                intent.putExtra("param_verify", codeInput.getText().toString().trim());

                go(intent);
            }
        }
    }
}
