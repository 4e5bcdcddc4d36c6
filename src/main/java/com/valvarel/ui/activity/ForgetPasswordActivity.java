/*
 * Lets a user request an SMS verification code for a phone number and check it with the server.
 * When the check passes, it opens ResetPasswordActivity with the phone and the code. Clicks send
 * requests through RequestSender, and the replies come back through updateUI, matched by the
 * HostSet request code. A successful code request starts CountdownTask on the request button,
 * which keeps that button disabled until the countdown ends. The screen registers with EventBus in
 * mainCode, unregisters in onDestroy and finishes itself when an EventLoginFinish event arrives.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.IsValidVerResult;
import com.valvarel.model.result.VerificationResult;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import de.greenrobot.event.EventBus;

public class ForgetPasswordActivity extends BaseActivity {

	EditText phoneInput;
	EditText verificationInput;
	TextView verificationButton;
	private TextView nextButton;
	ImageView clearPhoneButton;
	ImageView clearCodeButton;
	private boolean isForgetPassword = true;
	private CountdownTask countdownTask = new CountdownTask();

	/**
	 * Enables and highlights the next button only when both the phone and code fields hold
	 * non-blank text. A field holding only spaces counts as empty, so "  " and "" both disable it.
	 */
	final void updateNextButtonState() {
		Editable[] content = { phoneInput.getText(), verificationInput.getText() };
		boolean hasContent = true;
		for (Editable e : content) {
			if (TextUtils.isEmpty(e) || e.toString().trim().length() <= 0) {
				hasContent = false;
			}
		}
		nextButton.setSelected(hasContent);
		nextButton.setEnabled(hasContent);
	}

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		
		EventBus.getDefault().register(this);

		Intent i = getIntent();

		if (i != null) {
			// Defaults to true when the extra is missing, which selects the find-password title
			// rather than the verification-login title.
			isForgetPassword = i.getBooleanExtra("isForgetPassword", true);
		}

		setContentView(R.layout.activity_forget_password);
		if (isForgetPassword) {
			setTitle(getString(R.string.find_password));
		} else {
			setTitle(getString(R.string.ver_login));
		}
		phoneInput = (EditText) findViewById(R.id.et_phoneNumber);
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		verificationInput = (EditText) findViewById(R.id.et_verification);
		verificationInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		verificationButton = (TextView) findViewById(R.id.btn_verification);
		verificationButton.setOnClickListener(this);
		nextButton = (TextView) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		clearPhoneButton = (ImageView) findViewById(R.id.forget_cancel);
		clearPhoneButton.setOnClickListener(this);
		clearCodeButton = (ImageView) findViewById(R.id.forget_cancel_x);
		clearCodeButton.setOnClickListener(this);

		if (i != null) {
			String phone = i.getStringExtra("param_phone");
			phoneInput.setText(phone);
			// The guard is needed because a missing extra leaves phone null. Otherwise the cursor
			// moves to the end of the prefilled number.
			if (phone != null) {
				phoneInput.setSelection(phone.length());
			}
		}

		verificationInput.setOnFocusChangeListener(new VerificationFocusListener(this));
		phoneInput.setOnFocusChangeListener(new PhoneFocusListener(this));

		verificationInput.addTextChangedListener(new VerificationTextWatcher(this));
		phoneInput.addTextChangedListener(new PhoneTextWatcher(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_cancel:
			phoneInput.setText("");
			break;
		case R.id.btn_verification:
			// Blank input ignores the click with no message. A non-blank number that fails the
			// mobile check shows an error instead of sending.
			String phone = phoneInput.getText().toString().trim();

			if (TextUtils.isEmpty(phone)) {
				break;
			}
			if (PriceFormatter.isMobileNumber(phone)) {

				EasyMap param = new EasyMap();
				param.put("mobile", phone);
				RequestSender.getInstance(this).sendRequest(HostSet.GET_VERIFICATION, VerificationResult.class, this, param);
				// Disabled at once so repeated taps can't send another request before the reply
				// arrives. updateUI re-enables it on failure or hands it to the countdown on
				// success.
				verificationButton.setEnabled(false);
			} else {
				showTips(R.string.error_phone_number);
				break;
			}
			break;
		case R.id.next:
			String phone2= phoneInput.getText().toString().trim();
			String code2= verificationInput.getText().toString().trim();
			// Unlike the code request, blank input here shows an error tip rather than being
			// ignored.
			if(TextUtils.isEmpty(phone2) || TextUtils.isEmpty(code2)){
				showTips(R.string.error_empty_input);
				break;
			}else if(PriceFormatter.isMobileNumber(phone2)){
				EasyMap param = new EasyMap();
				param.put("mobile", phone2);
				param.put("verificationcode", code2);
				RequestSender.getInstance(this).sendRequest(HostSet.IS_VALID_VERIFICATION, IsValidVerResult.class, this, param);
			} else {
				showTips(R.string.error_phone_number);
				break;
			}
			break;
		case R.id.forget_cancel_x:
			verificationInput.setText("");
			break;
		default:
			break;
		}
	}

	
	// Counts down once per second before the verification code can be requested again
	private class CountdownTask implements Runnable {
		
		/**
		 * Seconds left in the countdown. reset restores it to 60 before each new run.
		 */
		private int second = 60;
		
		public void reset() {
			second = 60;
		}

		@Override
		public void run() {
			// The decrement comes before the display, so after reset the first run shows 59. The
			// button becomes usable again when the value reaches 0, after 59 more runs spaced 1000
			// ms apart.
			second--;
			if (second <= 0) {
				verificationButton.setEnabled(true);
				verificationButton.setTextColor(0xFF7A7A7A);
				verificationButton.setText(getString(R.string.get_sms_verification));
			} else {
				verificationButton.setEnabled(false);
				verificationButton.setText(String.format(getString(R.string.reget_sms_verification), second));
				verificationButton.setTextColor(Color.LTGRAY);
				verificationButton.postDelayed(this, 1000);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(final EventLoginFinish event) {
		this.finish();
	}
	
	@Override
	public void updateUI(Object result, int requestCode, int resultCode) {
		if (requestCode == HostSet.GET_VERIFICATION.getCode()) {
			// Any reply that is not a VerificationResult is treated as an error: its text is shown
			// and the button is re-enabled so the user can retry.
			if (!(result instanceof VerificationResult)) {
				verificationButton.setEnabled(true);
				showTips(String.valueOf(result));
				return;
			}
			countdownTask.reset();
			// post runs the first tick without delay, and each tick then reschedules itself.
			verificationButton.post(countdownTask);
			showTips("验证码已发送，请注意查收");
		}
		if (requestCode == HostSet.IS_VALID_VERIFICATION.getCode()) {
			if (!(result instanceof IsValidVerResult)) {
				showTips(String.valueOf(result));
				return;
			}
			IsValidVerResult res = (IsValidVerResult) result;
			// An unknown account is reported before validity is checked, so isNew takes precedence
			// over isValid.
			if (res.isNew == true) {
				showTips(R.string.account_not_exist);
			} else if (res.isValid) {
				Intent goReset = new Intent();
				goReset.setClass(this, ResetPasswordActivity.class);
				// The phone and code are read from the fields again at this point, trimmed the
				// same way as when they were sent.
				goReset.putExtra("param_phone", phoneInput.getText().toString().trim());
				goReset.putExtra("param_verify", verificationInput.getText().toString().trim());
				go(goReset);
			} else {
				showTips(R.string.ver_error);
			}
		}
	}

}
