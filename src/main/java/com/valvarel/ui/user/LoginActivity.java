/*
 * Runs a login screen that offers phone plus password, phone plus SMS code, and QQ, WeChat or
 * Weibo sign-in, all driven by the integer loginMode. mainCode picks the starting mode from the
 * remembered previous user. updateLoginUI redraws the views for the current mode, and onClick
 * either changes the mode or starts a request. Server replies come back through updateUI, keyed by
 * the HostSet code. ShareSDK authorization callbacks go through a Handler, which then sends an
 * outer-login request. On success the user is saved, events are posted, two cache files are
 * deleted and the activity finishes with RESULT_OK.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.model.result.LoginResult;
import com.valvarel.model.result.VerificationResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.ChatManager;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.PhoneEditText;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {
    /**
     * Phone field used in the NORMAL and CODE modes, where the user types the number by hand.
     */
    private PhoneEditText phoneInput;

    /**
     * Shows the remembered user's mobile in the AUTO modes and the nickname in the third-party
     * modes, so it stands in for phoneInput there.
     */
    private PhoneEditText prePhoneInput;

    /**
     * Holds either the password or the SMS code; updateLoginUI swaps its hint and the label in
     * tipText to match the mode.
     */
    private EditText passwordInput;

    /**
     * Has two roles: the "forgot password" link in the password modes, and the "get code" button
     * with its countdown in the code modes.
     */
    private TextView forgetButton;

    private TextView submitButton;

    private TextView switchLoginTypeText;

    private TextView switchOtherPhoneText;

    /**
     * Made visible after an SMS code is requested; tapping it offers a voice code instead.
     */
    private TextView telCodeText;

    private TextView tipText;

    private RelativeLayout accountLayout;

    /**
     * Holds the recommend-code input; it is shown only when a verification reply marks the number
     * as new.
     */
    private RelativeLayout codeLayout;

    private RelativeLayout passwordLayout;

    private ImageView cancelPhoneButton;

    private ImageView cancelPasswordButton;

    private ImageView preHeadImage;

    private LinearLayout defaultHeadLayout;

    private LinearLayout preHeadLayout;

    private EditText codeInput;

    private TextAlertDialog alertDialog;

    /**
     * Read from the launching intent; when set, both closing and a successful login also open
     * MainActivity.
     */
    private boolean needGoMain = false;

    /**
     * Set by qqLogin, weChatLogin or weiboLogin before authorization starts; onComplete and the
     * OUTER_LOGIN reply branch on this string.
     */
    private String loginType;

    /**
     * avatarUrl, nickName, accountId and accessToken are filled in during third-party
     * authorization and passed on to RegisterActivity when the server has no matching account.
     */
    private String avatarUrl;

    private String nickName;

    private String accountId;

    private String accessToken;

    /**
     * One shared instance; updateLoginUI removes it from forgetButton and a verification reply
     * resets and reposts it, so at most one countdown runs.
     */
    private CountdownTask countdownTask = new CountdownTask();

    /**
     * Binds every view from activity_login, so it must run after setContentView; the
     * recommend-code row starts hidden.
     */
    private void initViews() {
        tipText = (TextView) this.findViewById(R.id.txt_login_tip);
        phoneInput = (PhoneEditText) findViewById(R.id.login_account);
        passwordInput = (EditText) findViewById(R.id.login_password);
        codeInput = (EditText) findViewById(R.id.edit_code);
        codeLayout = (RelativeLayout) findViewById(R.id.rl_code);
        codeLayout.setVisibility(View.GONE);
        cancelPhoneButton = (ImageView) findViewById(R.id.login_cancel);
        cancelPhoneButton.setOnClickListener(this);
        telCodeText = (TextView) findViewById(R.id.txt_tel_code);
        telCodeText.setOnClickListener(this);
        submitButton = (TextView) findViewById(R.id.login_submit);
        forgetButton = (TextView) findViewById(R.id.login_forget);
        switchOtherPhoneText = (TextView) findViewById(R.id.txt_switch_other_phone);
        switchLoginTypeText = (TextView) findViewById(R.id.txt_switch_login_type);
        cancelPasswordButton = (ImageView) findViewById(R.id.login_cancel_p);
        prePhoneInput = (PhoneEditText) findViewById(R.id.edit_phone_pre);
        accountLayout = (RelativeLayout) findViewById(R.id.rl_account);
        passwordLayout = (RelativeLayout) findViewById(R.id.rl_password);
        preHeadImage = (ImageView) findViewById(R.id.image_pre_head);
        defaultHeadLayout = (LinearLayout) findViewById(R.id.ll_default_head);
        preHeadLayout = (LinearLayout) findViewById(R.id.ll_pre_head);
        preHeadLayout.setOnClickListener(this);
    }

    /**
     * Hides every mode-dependent view so updateLoginUI only has to turn on what the chosen mode
     * needs; telCodeText is made INVISIBLE rather than GONE, so it keeps its space.
     */
    private void resetViews() {
        defaultHeadLayout.setVisibility(View.GONE);
        preHeadLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        telCodeText.setVisibility(View.INVISIBLE);
        switchOtherPhoneText.setVisibility(View.GONE);
    }

    /**
     * Routes all buttons to onClick and ties the clear icons and submit state to the two inputs'
     * content.
     */
    private void bindListeners() {
        submitButton.setOnClickListener(this);
        findViewById(R.id.login_sina).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.txt_register).setOnClickListener(this);
        findViewById(R.id.image_close).setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        switchLoginTypeText.setOnClickListener(this);
        switchOtherPhoneText.setOnClickListener(this);
        cancelPasswordButton.setOnClickListener(this);

        // The clear icon shows only while the field has focus and holds non-blank text, so losing
        // focus always hides it.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable editable = phoneInput.getText();

                if (!TextUtils.isEmpty(editable) && editable.toString().trim().length() > 0 && hasFocus) {
                    cancelPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    cancelPhoneButton.setVisibility(View.GONE);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable editable = passwordInput.getText();

                if (!TextUtils.isEmpty(editable) && editable.toString().trim().length() > 0 && hasFocus) {
                    cancelPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    cancelPasswordButton.setVisibility(View.GONE);
                }
            }
        });

        // Text changes show the clear icon whenever the text is non-blank, whatever the focus, and
        // then recompute whether submit may be pressed.
        phoneInput.setAfterTextChangedListener(new PhoneEditText.OnAfterTextChangedListener() {

            @Override
            public void onAfterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && s.toString().trim().length() > 0) {
                    cancelPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    cancelPhoneButton.setVisibility(View.GONE);
                }
                updateSubmitButton();
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && s.toString().trim().length() > 0) {
                    cancelPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    cancelPasswordButton.setVisibility(View.GONE);
                }
                updateSubmitButton();
            }
        });
    }

    /**
     * Enables submit only when the code or password and the mode's phone field are both non-blank
     * after trimming. For example, in NORMAL mode a filled phone with a password of only spaces
     * gives a trimmed length of 0, so allFilled is false and the button is disabled.
     */
    private void updateSubmitButton() {
        String[] checkInput = new String[] { passwordInput.getText().toString(),
                (loginMode == MODE_LOGIN_BY_NORMAL || loginMode == MODE_LOGIN_BY_CODE) ? phoneInput.getContent() : prePhoneInput.getContent() };
        boolean allFilled = true;

        // The loop does not stop at the first blank, but the result is the same: any blank entry
        // leaves allFilled false.
        for (String string : checkInput) {
            if (TextUtils.isEmpty(string) || string.toString().trim().length() <= 0) {
                allFilled = false;
            }
        }
        submitButton.setSelected(allFilled);
        submitButton.setEnabled(allFilled);
    }

    /**
     * Rebuilds the screen for loginMode: it resets every view, stops any running SMS countdown and
     * restores forgetButton, then shows only the views this mode uses.
     */
    private void updateLoginUI() {
        User user = getCurrentUser();
        resetViews();
        forgetButton.removeCallbacks(countdownTask);
        forgetButton.setEnabled(true);
        forgetButton.setTextColor(getResources().getColor(R.color.text_dark));
        codeLayout.setVisibility(View.GONE);
        switch (loginMode) {
        // The two manual modes share the same layout and differ only in their labels: "forgot
        // password" against "get code", and a prompt to switch to the other mode.
        case MODE_LOGIN_BY_NORMAL:
        case MODE_LOGIN_BY_CODE:
            if (loginMode == MODE_LOGIN_BY_NORMAL) {
                defaultHeadLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                tipText.setText("密码");
                passwordInput.setHint("输入密码");
                passwordInput.setText("");
                forgetButton.setText("忘记密码?");
                switchLoginTypeText.setText("使用验证码登录");
                telCodeText.setVisibility(View.INVISIBLE);
            } else {
                defaultHeadLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                tipText.setText("验证码");
                passwordInput.setHint("输入验证码");
                passwordInput.setText("");
                forgetButton.setText("获取验证码");
                switchLoginTypeText.setText("使用密码登录");
            }
            submitButton.setBackgroundResource(R.drawable.bg_red_round);
            submitButton.setText("登录");
            break;
        // The AUTO modes depend on a remembered user whose mobile is prefilled. With no user, the
        // mode falls back to NORMAL and the method calls itself once; NORMAL never recurses, so
        // this ends.
        case MODE_LOGIN_BY_PASSWORD_AUTO:
        case MODE_LOGIN_BY_CODE_AUTO:
            if (user != null) {
                preHeadLayout.setVisibility(View.VISIBLE);
                // Focus moves straight to the password or code field because the phone number is
                // already known.
                if (loginMode == MODE_LOGIN_BY_PASSWORD_AUTO) {
                    passwordInput.requestFocus();
                    ViewUtils.displayImage(user.getHeadUrl(), preHeadImage);
                    prePhoneInput.setContent(user.getMobile());
                    passwordLayout.setVisibility(View.VISIBLE);
                    submitButton.setBackgroundResource(R.drawable.bg_red_round);
                    submitButton.setText("登录");
                    tipText.setText("密码");
                    passwordInput.setHint("输入密码");
                    passwordInput.setText("");
                    forgetButton.setText("忘记密码?");
                    switchLoginTypeText.setText("使用验证码登录");
                    switchOtherPhoneText.setVisibility(View.VISIBLE);
                    telCodeText.setVisibility(View.INVISIBLE);
                } else {
                    ViewUtils.displayImage(user.getHeadUrl(), preHeadImage);
                    passwordInput.requestFocus();
                    prePhoneInput.setContent(user.getMobile());
                    passwordLayout.setVisibility(View.VISIBLE);
                    submitButton.setBackgroundResource(R.drawable.bg_red_round);
                    submitButton.setText("登录");
                    tipText.setText("验证码");
                    passwordInput.setHint("输入验证码");
                    passwordInput.setText("");
                    forgetButton.setText("获取验证码");
                    switchLoginTypeText.setText("使用密码登录");
                    switchOtherPhoneText.setVisibility(View.VISIBLE);
                }
            } else {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            }

            break;
        // The third-party modes need no typing: the nickname and avatar are shown, and submit is
        // enabled at once, so tapping it restarts that platform's authorization.
        case MODE_LOGIN_BY_QQ:
            if (user != null) {
                preHeadLayout.setVisibility(View.VISIBLE);
                ViewUtils.displayImage(user.getHeadUrl(), preHeadImage);
                prePhoneInput.setText(user.getNickName());
                submitButton.setBackgroundResource(R.drawable.bg_blue_round);
                submitButton.setText("QQ登录");
                submitButton.setTextColor(getResources().getColor(R.color.white));
                submitButton.setSelected(true);
                submitButton.setEnabled(true);
                switchLoginTypeText.setText("使用手机号登录");
            } else {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            }
            break;
        case MODE_LOGIN_BY_WECHAT:
            if (user != null) {
                preHeadLayout.setVisibility(View.VISIBLE);
                ViewUtils.displayImage(user.getHeadUrl(), preHeadImage);
                prePhoneInput.setText(user.getNickName());
                submitButton.setBackgroundResource(R.drawable.bg_green_round);
                submitButton.setText("微信登录");
                submitButton.setTextColor(getResources().getColor(R.color.white));
                submitButton.setSelected(true);
                submitButton.setEnabled(true);
                switchLoginTypeText.setText("使用手机号登录");
            } else {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            }
            break;
        case MODE_LOGIN_BY_WEIBO:
            if (user != null) {
                preHeadLayout.setVisibility(View.VISIBLE);
                ViewUtils.displayImage(user.getHeadUrl(), preHeadImage);
                prePhoneInput.setText(user.getNickName());
                submitButton.setBackgroundResource(R.drawable.bg_red_round);
                submitButton.setText("微博登录");
                submitButton.setTextColor(getResources().getColor(R.color.white));
                submitButton.setSelected(true);
                submitButton.setEnabled(true);
                switchLoginTypeText.setText("使用手机号登录");
            } else {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Modes exist only in memory and are compared only with each other; they are separate from the
     * stored User login type values 1 to 3 that mainCode maps from.
     */
    private static final int MODE_LOGIN_BY_NORMAL = 1;

    private static final int MODE_LOGIN_BY_CODE = 2;

    private static final int MODE_LOGIN_BY_PASSWORD_AUTO = 3;

    private static final int MODE_LOGIN_BY_CODE_AUTO = 4;

    private static final int MODE_LOGIN_BY_QQ = 5;

    private static final int MODE_LOGIN_BY_WECHAT = 6;

    private static final int MODE_LOGIN_BY_WEIBO = 7;

    /**
     * Starts as NORMAL and is changed by mainCode from the stored user, then by onClick.
     */
    private int loginMode = MODE_LOGIN_BY_NORMAL;

    /**
     * Registers for EventBus events, which onDestroy undoes. It sets ShareSDK connect and read
     * timeouts of 20000 ms (20 s), hides the action bar and opens in the mode of the last user.
     */
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        this.setContentView(R.layout.activity_login);
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        setTitle("登录");
        if (actionbar != null) {
            actionbar.hide();
        }

        Intent intent = getIntent();
        // The extra key is read exactly as the launcher writes it; a missing extra keeps
        // needGoMain false.
        if (intent != null && intent.hasExtra("is_need_go_mainactiity")) {
            needGoMain = intent.getBooleanExtra("is_need_go_mainactiity", false);
        }

        initViews();
        bindListeners();

        // Stored login type 1 maps to QQ, 2 to WeChat and 3 to Weibo, matching the values the
        // OUTER_LOGIN reply writes. Any other value is treated as a phone user who gets the
        // password-auto screen.
        User user = getCurrentUser();
        if (user != null) {
            switch (user.getLoginType()) {
            case 1:
                loginMode = MODE_LOGIN_BY_QQ;
                break;
            case 2:
                loginMode = MODE_LOGIN_BY_WECHAT;
                break;
            case 3:
                loginMode = MODE_LOGIN_BY_WEIBO;
                break;
            default:
                loginMode = MODE_LOGIN_BY_PASSWORD_AUTO;
                break;
            }
        }
        // updateLoginUI itself falls back to NORMAL if a needed user is missing.
        updateLoginUI();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        String phone;
        switch (v.getId()) {
        case R.id.login_cancel:
            phoneInput.setText("");
            break;
        case R.id.login_cancel_p:
            passwordInput.setText("");
            break;
        // Toggles password and code within each pair: NORMAL with CODE, and PASSWORD_AUTO with
        // CODE_AUTO. From any third-party mode it goes to the typed-phone NORMAL mode.
        case R.id.txt_switch_login_type:
            if (loginMode == MODE_LOGIN_BY_NORMAL) {
                loginMode = MODE_LOGIN_BY_CODE;
                updateLoginUI();
            } else if (loginMode == MODE_LOGIN_BY_CODE) {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            } else if (loginMode == MODE_LOGIN_BY_PASSWORD_AUTO) {
                loginMode = MODE_LOGIN_BY_CODE_AUTO;
                updateLoginUI();
            } else if (loginMode == MODE_LOGIN_BY_CODE_AUTO) {
                loginMode = MODE_LOGIN_BY_PASSWORD_AUTO;
                updateLoginUI();
            } else {
                loginMode = MODE_LOGIN_BY_NORMAL;
                updateLoginUI();
            }
            break;
        // Tapping the remembered avatar or the "other phone" link drops the remembered account and
        // returns to manual entry.
        case R.id.ll_pre_head:
        case R.id.txt_switch_other_phone:
            loginMode = MODE_LOGIN_BY_NORMAL;
            updateLoginUI();
            break;
        // The progress shown here is dismissed by the handler on error or cancel, or by updateUI
        // once the outer-login reply arrives.
        case R.id.login_wechat:
            showProgress(-1);
            weChatLogin();
            break;
        case R.id.login_sina:
            showProgress(-1);
            weiboLogin();
            break;
        case R.id.login_qq:
            showProgress(-1);
            qqLogin();
            break;
        case R.id.image_close:
            if (needGoMain) {
                go(MainActivity.class);
            }
            this.finish();
            break;
        case R.id.txt_register:
            intent = new Intent();
            intent.setClass(LoginActivity.this, RegisterActivity.class);
            // Only NORMAL mode passes on the typed number; the other modes send an empty string.
            intent.putExtra("param_phone", loginMode == MODE_LOGIN_BY_NORMAL ? phoneInput.getContent() : "");
            go(intent);
            break;
        // In the password modes this opens ForgetPasswordActivity with the relevant phone. In the
        // code modes it checks that the phone is non-empty and valid, then requests an SMS code;
        // the reply starts the countdown in updateUI.
        case R.id.login_forget:
            if (loginMode == MODE_LOGIN_BY_NORMAL || loginMode == MODE_LOGIN_BY_PASSWORD_AUTO) {
                intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                intent.putExtra("param_phone", loginMode == MODE_LOGIN_BY_NORMAL ? phoneInput.getContent() : prePhoneInput.getContent());
                go(intent);
            } else if (loginMode == MODE_LOGIN_BY_CODE || loginMode == MODE_LOGIN_BY_CODE_AUTO) {
                phone = loginMode == MODE_LOGIN_BY_CODE ? phoneInput.getContent() : prePhoneInput.getContent();
                if (!TextUtils.isEmpty(phone)) {
                    if (CommonUtils.isPhoneNumber(phone)) {
                        telCodeText.setVisibility(View.VISIBLE);
                        RequestManager.getInstance(LoginActivity.this).request(HostSet.GET_VERIFICATION, VerificationResult.class, this,
                                EasyMap.call().chainPut("mobile", phone));
                    } else {
                        showTips(R.string.error_phone_number);
                    }
                } else {
                    showTips("请输入手机号码");
                }
            }
            break;
        case R.id.txt_tel_code:
            // The dialog is built once and reused; its confirm view routes back here as
            // R.id.alert_sure.
            if (alertDialog == null) {
                alertDialog = new TextAlertDialog(this).build().setContent("收不到短信验证码？请使用语音验证码").setSureText("确定");
                alertDialog.getSureView().setOnClickListener(this);
            }
            alertDialog.show();
            break;
        // Sends the same verification request as the SMS path with voice set to 1. The phone comes
        // from phoneInput only in CODE mode and from prePhoneInput otherwise.
        case R.id.alert_sure:
            alertDialog.dismiss();
            phone = loginMode == MODE_LOGIN_BY_CODE ? phoneInput.getContent() : prePhoneInput.getContent();
            if (!TextUtils.isEmpty(phone)) {
                if (CommonUtils.isPhoneNumber(phone)) {
                    telCodeText.setVisibility(View.VISIBLE);
                    RequestManager.getInstance(LoginActivity.this).request(HostSet.GET_VERIFICATION, VerificationResult.class, this,
                            EasyMap.call().chainPut("mobile", phone).chainPut("voice", 1));
                } else {
                    showTips(R.string.error_phone_number);
                }
            } else {
                showTips("请输入手机号码");
            }
            break;
        // Shows progress and then picks the request by mode. The password is trimmed and
        // RSA-encrypted to Base64, with en_m naming the scheme, while the SMS code is sent as
        // typed after trimming. The third-party modes go back through platform authorization.
        case R.id.login_submit:
            showProgress(-1);
            if (loginMode == MODE_LOGIN_BY_NORMAL || loginMode == MODE_LOGIN_BY_PASSWORD_AUTO) {
                EasyMap params = EasyMap.call()
                        .chainPut("mobile", loginMode == MODE_LOGIN_BY_NORMAL ? phoneInput.getContent() : prePhoneInput.getContent())
                        .chainPut("password", CommonUtils.encryptRsaBase64(passwordInput.getText().toString().trim()))
                        .chainPut("d_id", CommonUtils.getDeviceId(this)).chainPut("p", "a").chainPut("en_m", "RSA");
                RequestManager.getInstance(LoginActivity.this).request(HostSet.LOGIN, LoginResult.class, this, params);
            } else if (loginMode == MODE_LOGIN_BY_CODE || loginMode == MODE_LOGIN_BY_CODE_AUTO) {
                EasyMap params = EasyMap.call()
                        .chainPut("mobile", loginMode == MODE_LOGIN_BY_CODE ? phoneInput.getContent() : prePhoneInput.getContent())
                        .chainPut("d_id", CommonUtils.getDeviceId(this)).chainPut("p", "a")
                        .chainPut("verification_code", passwordInput.getText().toString().trim());
                // A recommend code is added only when its row is actually on screen (after an
                // isNew verification reply) and the trimmed text is non-empty.
                if (codeInput.isShown()) {
                    String recommendCode = codeInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(recommendCode)) {
                        params.put("recommend_code", recommendCode);
                    }
                }
                RequestManager.getInstance(LoginActivity.this).request(HostSet.CODE_LOGIN, LoginResult.class, this, params);
            } else if (loginMode == MODE_LOGIN_BY_QQ) {
                qqLogin();
            } else if (loginMode == MODE_LOGIN_BY_WECHAT) {
                weChatLogin();
            } else if (loginMode == MODE_LOGIN_BY_WEIBO) {
                weiboLogin();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Removing the stored account makes the platform authorize again on every attempt.
     * showUser(null) starts the flow, whose result comes back through onComplete, onError or
     * onCancel. A thrown exception only shows a connection-failure tip.
     */
    private void qqLogin() {
        loginType = "QQ";
        try {
            Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
            qq.removeAccount();
            qq.setPlatformActionListener(this);
            qq.showUser(null);
        } catch (Exception e) {
            e.printStackTrace();
            showTips("连接服务器失败");
        }
    }

    /**
     * Sets loginType before authorizing so onComplete knows which profile keys to read; the flow
     * is otherwise the same as qqLogin, plus an SSO setting.
     */
    private void weChatLogin() {
        loginType = "WEI_XIN";
        try {
            Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
            wechat.removeAccount();
            wechat.getDb().getUserId();
            wechat.setPlatformActionListener(this);
            wechat.SSOSetting(true);
            wechat.showUser(null);
        } catch (Exception e) {
            e.printStackTrace();
            showTips("连接服务器失败");
        }
    }

    /**
     * Also asks ShareSDK to remove cookies on authorization, along with removing the stored
     * account, so an earlier web session is not reused.
     */
    private void weiboLogin() {
        loginType = "SINA_WEI_BO";
        try {
            Platform sina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
            sina.removeAccount();
            ShareSDK.removeCookieOnAuthorize(true);
            sina.setPlatformActionListener(this);
            sina.showUser(null);
        } catch (Exception e) {
            e.printStackTrace();
            showTips("连接服务器失败");
        }
    }

    /**
     * Receives the authorization outcome as a message: what 0 means complete (obj is the
     * Platform), 1 means error (obj is the Throwable) and 2 means cancel. The tip text set in each
     * case is shown at the end, success included.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "";
            switch (msg.what) {
            // Progress stays up on success because the OUTER_LOGIN request follows. The platform's
            // user id and token are kept in fields so a later registration can reuse them.
            case 0:
                text = "授权成功";
                Platform plat = (Platform) msg.obj;
                EasyMap params = new EasyMap();
                params.put("d_id", CommonUtils.getDeviceId(LoginActivity.this));
                params.put("p", "a");
                accountId = plat.getDb().getUserId();
                params.put("account_id", accountId);
                accessToken = plat.getDb().getToken();
                params.put("access_token", accessToken);
                params.put("account_type", loginType);
                params.put("d_id", CommonUtils.getDeviceId(LoginActivity.this));
                params.put("p", "a");
                RequestManager.getInstance(LoginActivity.this).request(HostSet.OUTER_LOGIN, LoginResult.class, LoginActivity.this, params);
                break;
            case 1:
                text = "授权失败";
                dismissProgress();
                Throwable t = (Throwable) msg.obj;
                String throwableName = t.getClass().getSimpleName();
                // The exception is matched by simple class name, so only these two WeChat client
                // cases replace the generic failure text.
                if ("WechatClientNotExistException".equals(throwableName) || "WechatTimelineNotSupportedException".equals(throwableName)) {
                    text = getString(R.string.wechat_client_inavailable);
                }
                break;
            case 2:
                text = "取消授权";
                dismissProgress();
                break;
            default:
                break;
            }
            showTips(text);
        }
    };

    /**
     * Reads the avatar and nickname under each platform's own keys, for example "figureurl_qq_1"
     * for QQ and "headimgurl" for WeChat. It then passes the Platform to the handler, which does
     * the UI and request work.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        EasyLog.logInfo(" ok");
        Message msg = new Message();
        msg.what = 0;
        msg.obj = platform;
        if (loginType.equals("SINA_WEI_BO")) {
            avatarUrl = (String) res.get("profile_image_url");
            nickName = (String) res.get("screen_name");
        } else if (loginType.equals("QQ")) {
            avatarUrl = (String) res.get("figureurl_qq_1");
            nickName = (String) res.get("nickname");
        } else if (loginType.equals("WEI_XIN")) {
            avatarUrl = (String) res.get("headimgurl");
            nickName = (String) res.get("nickname");
        }
        handler.sendMessage(msg);
    }

    /**
     * Forwards the error to the handler as what 1, where the progress is dismissed and a tip
     * shown.
     */
    @Override
    public void onError(Platform platform, int action, Throwable t) {
        EasyLog.logInfo("not ok");
        Message msg = new Message();
        msg.what = 1;
        msg.obj = t;
        handler.sendMessage(msg);
    }

    /**
     * Forwards the cancel to the handler as what 2.
     */
    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * Handles replies by request code. A flag of 1 means success with a typed result; any other
     * flag means result is a message string shown as a tip.
     */
    @Override
    public void updateUI(Object result, int code, int flag) {
        if (code == HostSet.LOGIN.getCode()) {
            dismissProgress();
            if (1 == flag) {
                LoginResult loginResult = (LoginResult) result;
                // A mark of 2 with a user counts as a successful password login. A mark of 1 means
                // the account has no password yet. Any other mark sends the user to
                // RegisterActivity with whatever third-party fields are held.
                if (loginResult.getMark() == 2) {
                    if (loginResult.getUser() != null) {
                        // Success order: save the user, replay any cached brand subscriptions,
                        // tell the main screen and cart to refresh, delete the two local caches,
                        // then finish with RESULT_OK. A null user leaves the screen open with no
                        // message.
                        SharedPrefs.saveUser(this, loginResult.getUser());
                        syncSubscribeBrand();
                        EventBus.getDefault().post(new EventUpdateMainActivityUI());
                        EventBus.getDefault().post(new EventRequestCart());
                        FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/address.cache"));
                        FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/id.cache"));
                        if (needGoMain) {
                            go(MainActivity.class);
                        }
                        this.setResult(RESULT_OK);
                        this.finish();
                    }
                } else if (loginResult.getMark() == 1) {
                    showTips("还未设置密码，请使用'忘记密码'设置密码");
                } else {
                    go(new Intent(this, RegisterActivity.class).putExtra("head", avatarUrl).putExtra("nick", nickName)
                            .putExtra("accountId", accountId).putExtra("accessToken", accessToken).putExtra("accountType", loginType));
                }
            } else {
                String message = (String) result;
                showTips(message);
            }
        }

        // Code login has no mark check; any reply with a user is treated as success, along the
        // same path as a password login.
        if (code == HostSet.CODE_LOGIN.getCode()) {
            dismissProgress();
            if (1 == flag) {
                LoginResult loginResult = (LoginResult) result;
                if (loginResult.getUser() != null) {
                    SharedPrefs.saveUser(this, loginResult.getUser());
                    syncSubscribeBrand();
                    EventBus.getDefault().post(new EventUpdateMainActivityUI());
                    EventBus.getDefault().post(new EventRequestCart());
                    FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/address.cache"));
                    FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/id.cache"));
                    if (needGoMain) {
                        go(MainActivity.class);
                    }
                    this.setResult(RESULT_OK);
                    this.finish();
                }
            } else {
                dismissProgress();
                String message = (String) result;
                showTips(message);
            }
        }

        // A positive mark with a user saves the platform's login type (QQ 1, WeChat 2, Weibo 3) so
        // mainCode can restore this mode next time. This happens only while ChatManager reports no
        // login, and unlike the phone paths no cart event is posted. A mark of 0 or less means no
        // linked account, so registration opens prefilled.
        if (code == HostSet.OUTER_LOGIN.getCode()) {
            dismissProgress();
            if (1 == flag) {
                LoginResult loginResult = (LoginResult) result;
                if (loginResult.getMark() > 0) {
                    if (loginResult.getUser() != null) {
                        if (!ChatManager.getInstance(this).isLoggedIn()) {
                            if (loginType.equals("SINA_WEI_BO")) {
                                loginResult.getUser().setLoginType(3);
                            } else if (loginType.equals("QQ")) {
                                loginResult.getUser().setLoginType(1);
                            } else if (loginType.equals("WEI_XIN")) {
                                loginResult.getUser().setLoginType(2);
                            }
                            SharedPrefs.saveUser(this, loginResult.getUser());
                            syncSubscribeBrand();
                            EventBus.getDefault().post(new EventUpdateMainActivityUI());
                            FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/address.cache"));
                            FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/id.cache"));
                            if (needGoMain) {
                                go(MainActivity.class);
                            }
                            this.setResult(RESULT_OK);
                            this.finish();
                        }
                    }
                } else {
                    go(new Intent(this, RegisterActivity.class).putExtra("head", avatarUrl).putExtra("nick", nickName)
                            .putExtra("accountId", accountId).putExtra("accessToken", accessToken).putExtra("accountType", loginType));
                }
            } else {
                String message = (String) result;
                showTips(message);
            }
        }

        // A successful request shows the recommend-code row only for new numbers, then restarts
        // the 60 s countdown on forgetButton. On failure, result.toString() is shown as the tip.
        if (code == HostSet.GET_VERIFICATION.getCode()) {
            String tips;
            if (flag == 1) {
                VerificationResult verificationResult = (VerificationResult) result;
                codeLayout.setVisibility(verificationResult.isNew ? View.VISIBLE : View.GONE);
                countdownTask.reset();
                forgetButton.post(countdownTask);
                tips = "验证码已发送，请注意查收";
            } else {
                tips = result.toString();
            }
            showTips(tips);
        }
    }

    /**
     * Replays subscriptions saved before login from a cache file on external storage. If an object
     * was read, it is sent as CREATE_SUBSCRIBE. The file is then deleted whether or not it was
     * sent, and any exception is ignored so the login steps go on. updateUI has no branch for the
     * reply.
     */
    private void syncSubscribeBrand() {
        try {
            Object object = FileUtils.readObjectFromPath(FileUtils.getExternalStoragePath() + "/.com.first/subscribebrand.cache");
            if (object != null) {
                RequestManager.getInstance(this).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class, this, object);
            }
            FileUtils.deleteFileOrThrow(new File(FileUtils.getExternalStoragePath() + "/.com.first/subscribebrand.cache"));
        } catch (Exception e) {
        }
    }

    /**
     * Runs on forgetButton's thread via post. Each run lowers secondsLeft by 1 and, while it stays
     * above 0, shows the count and reposts itself after 1000 ms. After reset the first run shows
     * 59, and about 59 s later the run that reaches 0 enables the button again.
     */
    private class CountdownTask implements Runnable {

        private int secondsLeft = 60;

        public void reset() {
            secondsLeft = 60;
        }

        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft <= 0) {
                forgetButton.setEnabled(true);
                forgetButton.setTextColor(getResources().getColor(R.color.text_dark));
                forgetButton.setText(getString(R.string.get_sms_verification));
            } else {
                forgetButton.setEnabled(false);
                forgetButton.setText(String.format(getString(R.string.reget_sms_verification), secondsLeft));
                forgetButton.setTextColor(Color.LTGRAY);
                forgetButton.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Returns the remembered user from SharedPrefs; null means no remembered account, which makes
     * updateLoginUI fall back to NORMAL.
     */
    protected User getCurrentUser() {
        return SharedPrefs.getPreUser(this);
    }

    /**
     * Balances the register in mainCode so the finished activity no longer receives events.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread when another screen posts EventLoginFinish, closing
     * this screen as well.
     */
    public void onEventMainThread(EventLoginFinish finish) {
        finish();
    }

}
