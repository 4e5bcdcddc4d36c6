/*
 * The final step of a password reset: the phone and verification code arrive as Intent extras, the
 * user types a new password, and a password that passes validation is RSA-encrypted and sent as
 * RESET_PASSWORD. When the reply for that code comes back, updateUI saves the returned user. It
 * then posts EventLoginFinish so screens listening for it finish, opens MainActivity, and closes
 * this screen.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.LoginResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

public class ResetPasswordActivity extends BaseActivity {
	/**
	 * Read from the extras in mainCode and sent exactly as received.
	 */
	private String phone,verifyCode;
	
	private void resetPassword(String pwd){
		EasyMap paras = new EasyMap();
		paras.put("mobile", phone);
		paras.put("verification_code", verifyCode);
		// Uses the same encryption call and en_m value as registration, so the server decrypts
		// both the same way.
		paras.put("password",  CommonUtils.encryptRsaBase64(pwd));
		paras.put("d_id", CommonUtils.getDeviceId(this));
		paras.put("en_m",  "RSA");
		paras.put("p", "a");
		RequestManager.getInstance(this).request(HostSet.RESET_PASSWORD, LoginResult.class,this, paras);
	}

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_reset_password);
		setTitle(getString(R.string.reset_password));
		passwordEdit= (EditText)findViewById(R.id.et_reset_password);
		
		passwordCancel=(ImageView)findViewById(R.id.password_cancel);
		passwordCancel.setOnClickListener(this);
		Intent intent = getIntent();
		phone = intent.getStringExtra("param_phone");
		verifyCode = intent.getStringExtra("param_verify");
		nextButton=(TextView)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);		
		
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus changes show the clear icon only while the box is focused and non-empty.
				if(passwordEdit.hasFocus()&&passwordEdit.getText().length()>0)
					passwordCancel.setVisibility(View.VISIBLE);
				else
					passwordCancel.setVisibility(View.GONE);
			}
		});
		
		passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// While typing, the icon follows the text length alone, whatever the focus.
				if(s.length()>0)
					passwordCancel.setVisibility(View.VISIBLE);
				else
					passwordCancel.setVisibility(View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}

	EditText passwordEdit;

	ImageView passwordCancel;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.password_cancel:
			passwordEdit.setText("");
			break;
		// Clicks on either id run the same check; only the next button gets its listener in this
		// class.
		case R.id.btn_next:case R.id.actionbar_right://修改密码
			String pwd = passwordEdit.getText().toString().trim();
			// An empty password and an invalid one show different tips, and only a valid one
			// reaches resetPassword.
			if (TextUtils.isEmpty(pwd)) {
				showTips(R.string.login_account_pwd_tips);
			} else {
				if (CommonUtils.isValidPassword(pwd)) {
					resetPassword(pwd);
				} else {
					showTips(R.string.error_password);
				}
			}
			break;
		}
	}
	
	TextView nextButton;
    @Override
    public void updateUI(Object jsonResult,int methodName, int stateCode) {
        // jsonResult is cast to LoginResult without checking stateCode, and the saved user
        // replaces whatever user was stored before.
        if(methodName==HostSet.RESET_PASSWORD.getCode()){
            SharedPrefs.saveUser(this, ((LoginResult)jsonResult).getUser());
            EventBus.getDefault().post(new EventLoginFinish());
            go(MainActivity.class);
            finish();
        }
    }

}
