/*
 * Registers a new account by phone number and SMS code, in two modes chosen by whether the
 * launching Intent supplied an accountType. In password mode, register draws a letter icon from
 * the nickname and uploads it as a Base64 JPEG; only when that UPLOAD reply succeeds does REGIST
 * go out, with the returned URL and an RSA-encrypted password. In external-account mode the
 * password area is hidden, and EXTERNAL_ACCOUNT_REGIST is sent directly with the account id,
 * token, type and the passed-in head picture. updateUI routes every reply by method code; on
 * success it saves the user, flushes a cached subscription, logs in to chat, posts
 * EventLoginFinish and opens UserReferSettingActivity. The activity is registered on EventBus from
 * mainCode until onDestroy, so any EventLoginFinish also finishes it.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.LoginResult;
import com.valvarel.model.result.UploadResult;
import com.valvarel.model.result.VerificationResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.mine.UserReferSettingActivity;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.ChatManager;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.io.File;

import de.greenrobot.event.EventBus;

public class RegisterActivity extends BaseActivity{

	
	/**
	 * Enables register only when all four fields hold non-blank text, so a field of only spaces
	 * counts as empty; in external mode the password box holds a placeholder and always passes.
	 */
	final void refreshRegisterButton()
	{
		boolean isEnabled=true;
		for(Editable s:new Editable[]{passwordEdit.getText(),nicknameEdit.getText(),verificationEdit.getText(),phoneEdit.getText()})
			if(TextUtils.isEmpty(s)||s.toString().trim().length()<=0)
				isEnabled=false;
		
		registerButton.setSelected(isEnabled);
		registerButton.setEnabled(isEnabled);
	}
	
	
	//注册
	private void registerWithHeadPic(String url){
		// Fields are read again at send time, after the upload round trip, and trimmed the same
		// way as in the click handler.
		String userName = phoneEdit.getText().toString().trim();
		String verification = verificationEdit.getText().toString().trim();
		String pwd = passwordEdit.getText().toString().trim();
		String nick=nicknameEdit.getText().toString().trim();
		EasyMap paras = new EasyMap();
		paras.put("mobile", userName);
		paras.put("nickname", nick);
		paras.put("head_pic", url);
		paras.put("verification_code", verification);
		// The password is sent only after CommonUtils.encryptRsaBase64; en_m names the scheme
		// for the server.
		paras.put("password", CommonUtils.encryptRsaBase64(pwd));
		// Password registration also sends the device id plus en_m, p and ver values fixed in the
		// code.
		paras.put("d_id", CommonUtils.getDeviceId(this));
		paras.put("en_m",  "RSA");
		paras.put("p", "a");
		paras.put("ver", "1.2.3");
		RequestManager.getInstance(this).request(HostSet.REGIST, LoginResult.class,this, paras);
	}

	/**
	 * headPic, nick, accountId, accessToken and accountType come from the Intent only when both
	 * "head" and "nick" extras exist; a non-empty accountType switches the screen to
	 * external-account mode.
	 */
	private String headPic;
    private String nick,accountId,accessToken,accountType;
    /**
     * Sends no password, and head_pic is the URL passed in the Intent, so this path skips the icon
     * upload.
     */
    private void externalAccountRegister(){
    	
		String userName = phoneEdit.getText().toString().trim();
		String verification = verificationEdit.getText().toString().trim();
		String nick=nicknameEdit.getText().toString().trim();
		EasyMap paras = new EasyMap();
		paras.put("mobile", userName);
		paras.put("nickname", nick);
		paras.put("head_pic", headPic);
		paras.put("verification_code", verification);
		paras.put("d_id", CommonUtils.getDeviceId(this));
		paras.put("p", "a");
		paras.put("ver", "1.2.3");
		paras.put("account_id", accountId);
		paras.put("access_token", accessToken);
		paras.put("account_type", accountType);
		RequestManager.getInstance(this).request(HostSet.EXTERNAL_ACCOUNT_REGIST, LoginResult.class,this, paras);
    }
	
	/**
	 * One countdown instance is reused; updateUI resets it to 60 before each post, so a new code
	 * request restarts the timer.
	 */
	private CountdownRunnable countdown=new CountdownRunnable();
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		// Registration here is paired with unregister in onDestroy; it lets EventLoginFinish posts
		// reach onEventMainThread.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_register_new);
		setTitle("");
		setLeftImg(R.drawable.login_2);
		verificationCancel=(ImageView)findViewById(R.id.verification_cancel);
		verificationCancel.setOnClickListener(this);
		registerButton=(TextView)findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		
		
		phoneEdit=(EditText)findViewById(R.id.et_phoneNumber);
		// Number-only input is applied to both the phone and the verification code boxes.
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		verificationEdit=(EditText)findViewById(R.id.et_verification);
		verificationEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		verificationButton=(TextView)findViewById(R.id.btn_verification);
		verificationButton.setOnClickListener(this);
		
		passwordEdit=(EditText)findViewById(R.id.et_reset_password);
		
		
		phoneCancel=(ImageView)findViewById(R.id.phone_cancel);
		passwordCancel=(ImageView)findViewById(R.id.password_cancel);
		passwordCancelX=(ImageView)findViewById(R.id.password_cancel_x);
	
		phoneCancel.setOnClickListener(this);
		passwordCancelX.setOnClickListener(this);
		passwordCancel.setOnClickListener(this);
		
		
		findViewById(R.id.tv_agreement).setOnClickListener(this);
		findViewById(R.id.back_login).setOnClickListener(this);
		
		Intent intent=getIntent();
		if(intent!=null) {
			if(intent.hasExtra("param_phone")){
				String phone=intent.getStringExtra("param_phone");
				phoneEdit.setText(phone);
				// Places the cursor after the prefilled phone number.
				phoneEdit.setSelection(phone.length());
			}
			// accountId, accessToken and accountType are read without their own checks and stay
			// null if those extras are absent.
			if(intent.hasExtra("head")&&intent.hasExtra("nick")){
				headPic=intent.getStringExtra("head");
				nick=intent.getStringExtra("nick");
				accountId=intent.getStringExtra("accountId");
				accessToken=intent.getStringExtra("accessToken");
				accountType=intent.getStringExtra("accountType");
			}
		}
		
		nicknameEdit=(EditText)findViewById(R.id.et_nickname);
		if(!TextUtils.isEmpty(nick))
		nicknameEdit.setText(nick);
		
		// The "empty" placeholder lets refreshRegisterButton enable the button; the register click
		// skips password validation when accountType is set, and externalAccountRegister never
		// sends the password.
		if(!TextUtils.isEmpty(accountType)) {//隐藏密码输入框
			findViewById(R.id.area_password).setVisibility(View.GONE);
			passwordEdit.setText("empty");
		}
		
		phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Each field's clear icon shows only while that field has focus and text; focus
				// changes also re-evaluate the register button.
				if(phoneEdit.hasFocus()&&phoneEdit.getText().length()>0)
					phoneCancel.setVisibility(View.VISIBLE);
				else
				 phoneCancel.setVisibility(View.GONE);
				refreshRegisterButton();
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text watchers only refresh the register button; clear-icon visibility
				// changes only on focus events.
				refreshRegisterButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		verificationEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(verificationEdit.hasFocus()&&verificationEdit.getText().length()>0)
					verificationCancel.setVisibility(View.VISIBLE);
				else
					verificationCancel.setVisibility(View.GONE);
				refreshRegisterButton();
			}
		});
		verificationEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
				refreshRegisterButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		nicknameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The nickname's clear icon is the view held in passwordCancelX, which the
				// password_cancel_x click case uses to empty the nickname.
				if(nicknameEdit.hasFocus()&&nicknameEdit.getText().length()>0)
					passwordCancelX.setVisibility(View.VISIBLE);
				else
					passwordCancelX.setVisibility(View.GONE);
				refreshRegisterButton();
			}
		});
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
				refreshRegisterButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(passwordEdit.hasFocus()&&passwordEdit.getText().length()>0)
					passwordCancel.setVisibility(View.VISIBLE);
				else
					passwordCancel.setVisibility(View.GONE);
				refreshRegisterButton();
			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				refreshRegisterButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.verification_cancel:
			verificationEdit.setText("");
			break;
		case R.id.phone_cancel:
			phoneEdit.setText("");
			break;
		case R.id.password_cancel:
			passwordEdit.setText("");
			break;
		// This id clears the nickname, not the password.
		case R.id.password_cancel_x:
			nicknameEdit.setText("");
			break;
		case R.id.btn_verification:
			String userName = phoneEdit.getText().toString().trim();
			// An empty phone is ignored without a tip; the countdown starts only when the reply
			// arrives in updateUI, not on the click.
			if (!TextUtils.isEmpty(userName)) {
				if (!CommonUtils.isPhoneNumber(userName)) {
					showTips(R.string.error_phone_number);
				} else {
					EasyMap paras = new EasyMap();
					paras.put("mobile", userName);
					RequestManager.getInstance(this).request(HostSet.GET_VERIFICATION,
							VerificationResult.class, this, paras);
				}
			}
			break;

		case R.id.register:
			String userName1 = phoneEdit.getText().toString().trim();
			String verification = verificationEdit.getText().toString().trim();
			String pwd =  passwordEdit.getText().toString().trim();
			// Checks run in order: phone and code present, then password rules (password mode
			// only), then phone format, then nickname format; the first failure shows its tip and
			// stops.
			if (TextUtils.isEmpty(userName1) || TextUtils.isEmpty(verification)) {
				showTips(R.string.error_empty_input);
			} else if (TextUtils.isEmpty(accountType)&&!CommonUtils.isValidPassword(pwd)) {
				showTips(R.string.error_password);
			} else {
				if (!CommonUtils.isPhoneNumber(userName1)) {
					showTips(R.string.error_phone_number);
				} else {
					String nick=nicknameEdit.getText().toString().trim();
					if(!CommonUtils.isValidNickname(nick)){
						showTips("昵称格式不正确");
						return;
					}
					// The progress indicator stays up across the upload and the registration, and
					// is dismissed on upload failure or on either registration reply.
					showProgress(-1);
					if(TextUtils.isEmpty(accountType)){
						// The letter icon is written to temp_head.png in the app files directory,
						// read back through decodeSampledBitmap with 700 by 700, and re-encoded as
						// a Base64 JPEG for the upload body.
						String filePath = FileUtils.saveBitmap(this.
								getApplicationContext().getFilesDir().getAbsolutePath(),
								"temp_head.png",BitmapUtils.createLetterIcon(nick));
						final EasyMap post = new EasyMap();
						post.put("contenttype", "image/jpeg");
						post.put("type", "pic");
						post.put("stream",Base64.encodeToString(BitmapUtils.toJpegBytes(
								BitmapUtils.decodeSampledBitmap(filePath, 700.0F, 700.0F)), Base64.DEFAULT));
						post.put("mobile",userName1);
						// Unlike the other requests, the parameter map is passed wrapped in an
						// Object array.
						RequestManager.getInstance(this).request(HostSet.UPLOAD,
								UploadResult.class, this, new Object[] { post });
					}else{
						externalAccountRegister();
						
					}
				}
			}
			break;

		case R.id.tv_agreement:
			Intent intent=new Intent();
			intent.setClass(this, WebActivity.class);
			intent.putExtra("url", "http://portal.example/site/protocol.html");
			go(intent);
			break;

		case R.id.back_login:
			finish();
			break;
			
			default:break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(EventLoginFinish e){
		finish();
	}
	
	@Override
	public void updateUI(Object jsonResult,int methodName, int stateCode) {
		// Any reply for this code restarts the 60-second countdown on the verification button.
		if (methodName == HostSet.GET_VERIFICATION.getCode()) {
			countdown.reset();
			verificationButton.post(countdown);
			showTips("验证码已发送，请注意查收");
		}
		// Upload success chains into registerWithHeadPic with the returned URL; on failure
		// jsonResult is the message string, and the progress indicator is dismissed here because
		// no registration request follows.
		if (methodName == HostSet.UPLOAD.getCode()){
			if (1 == stateCode){
				UploadResult result = (UploadResult)jsonResult;
				registerWithHeadPic(result.url);
			}else{
				dismissProgress();
				String msg = (String)jsonResult;
				showTips(msg);
			}
		}
		if (methodName == HostSet.REGIST.getCode()) {
			dismissProgress();
			if (1 == stateCode) {
				// The user is saved before being read back, so the chat login below sees the new
				// account.
				SharedPrefs.saveUser(this, ((LoginResult) jsonResult).getUser());

				clearSubscribeCache();
				
				//登陆环信
				User user = SharedPrefs.getUser(this);
				if(user!=null) {
					if(!ChatManager.getInstance(this).isLoggedIn()) {
						ChatManager.getInstance(this).login();
					}
				}
				// This post also reaches this activity's own onEventMainThread, and every other
				// registered screen receives it as well.
				EventBus.getDefault().post(new EventLoginFinish());
				FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/address.cache"));
				go(UserReferSettingActivity.class);
				finish();
			} else {
				showTips(((String) jsonResult));
			}
		}
        // Same success steps as REGIST, except that the address cache file is not deleted here.
        if(methodName==HostSet.EXTERNAL_ACCOUNT_REGIST.getCode()){
        	dismissProgress();
            if(1==stateCode){
                SharedPrefs.saveUser(this, ((LoginResult)jsonResult).getUser());
                User user=SharedPrefs.getUser(this);
				clearSubscribeCache();
                if(user!=null)
                    //登陆环信
					if(!ChatManager.getInstance(this).isLoggedIn())
                        ChatManager.getInstance(this).login();
				EventBus.getDefault().post(new EventLoginFinish());
                go(UserReferSettingActivity.class);
                finish();
            }else
                showTips(((String)jsonResult));
        }
	}
	/**
	 * If a cached subscription object exists on external storage, it is sent as CREATE_SUBSCRIBE
	 * parameters, and the cache file is then deleted; any exception is swallowed so registration
	 * still completes.
	 */
	private void clearSubscribeCache() {
		try {
			Object rlist = FileUtils.readObjectFromPath(FileUtils.getExternalStoragePath() + "/.com.first/subscribebrand.cache");
			if(rlist != null)
				RequestManager.getInstance(this).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class,this, rlist);
			FileUtils.deleteFileOrThrow(new File(FileUtils.getExternalStoragePath() + "/.com.first/subscribebrand.cache"));
		}catch (Exception e){}
	}


	TextView verificationButton;
	private TextView registerButton;

	ImageView verificationCancel;
	ImageView phoneCancel;
	ImageView passwordCancelX;
	ImageView passwordCancel;
	
	EditText phoneEdit;
	EditText verificationEdit;
	EditText passwordEdit;
	EditText nicknameEdit;
	
	/**
	 * Runs on the verification button's message queue. Each run subtracts one second and re-posts
	 * itself after 1000 ms while time remains. After reset to 60, the first run shows 59, and the
	 * sixtieth run reaches 0, which re-enables the button and restores its original label.
	 */
	private class CountdownRunnable implements Runnable{
		private int secondsLeft=60;
		public void reset(){
			this.secondsLeft=60;
		}
		@Override
		public void run(){
			secondsLeft--;
            if (secondsLeft <= 0) {
            	verificationButton.setEnabled(true);
            	verificationButton.setTextColor(0xff7a7a7a);
            	verificationButton.setText(getString(R.string.get_sms_verification));
            } else {
            	verificationButton.setEnabled(false);
            	verificationButton.setText(String.format(
            			getString(R.string.reget_sms_verification), secondsLeft));
            	verificationButton.setTextColor(0xffcccccc);
            	verificationButton.postDelayed(this, 1000);
            }
		}
	}
	
}
