/*
 * Signs a user in either with mobile number and password or through a third-party platform via
 * ShareSDK, then stores the user and leaves. Password login sends a LOGIN request straight from
 * onClick. In third-party login, the platform's callbacks record the avatar and nickname and post
 * messages to a main-looper Handler, which then sends OUTER_LOGIN with the platform's token and
 * user id. Both replies arrive in updateUI, which either saves the user, replays any cached brand
 * subscription, notifies other screens through EventBus and finishes, or sends the user to
 * RegisterActivity with the third-party details. The activity stays registered on EventBus from
 * mainCode until onDestroy, so an EventLoginFinish closes it.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.model.result.LoginResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.ChatNotifier;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.AppLogger;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    EditText accountInput;
    EditText passwordInput;

    private TextView qqButton;
    private TextView sinaButton;
    private TextView wechatButton;

    private TextView submitButton;
    //第三方登陆的平台
    String platformType;
    //区分平台的账号uid/openId/openKey
    String accountId;
    /**
     * Token and user id are read from the platform's stored data in the handler's case 0. Both are
     * forwarded to RegisterActivity when the reply leads to sign-up.
     */
    String accessToken;
    ImageView clearAccountButton;
    ImageView clearPasswordButton;
    /**
     * Set from the "is_need_go_mainactiity" extra; when true, closing the screen or logging in
     * successfully also opens MainActivity.
     */
    private boolean needGoMain = false;
    /**
     * Avatar and nickname captured in onComplete for the chosen platform. They stay null for
     * password login unless a third-party attempt has already run, so the register intent may
     * carry nulls.
     */
    private String headPic;
    private String nickname;

    /**
     * 更新登陆按钮的状态
     */
    final void updateSubmitState() {
        // Only an empty field clears enable, so the button is enabled only when both fields have
        // at least one character, and whitespace-only text still counts as filled. For example,
        // "abc" with "" disables it, while "abc" with " " enables it.
        boolean enable = true;
        Editable[] editables = new Editable[]{passwordInput.getText(), accountInput.getText()};
        for (Editable e : editables) {
            if (TextUtils.isEmpty(e)) {
                if (e.toString().trim().length() > 0) {
                } else {
                    enable = false;
                }
            }
        }
        submitButton.setSelected(enable);
        submitButton.setEnabled(enable);
    }

    private void loadSubscribeCache(){
        try {
            // The cached object is sent as-is as the CREATE_SUBSCRIBE params; callers invoke this
            // only after saving the user. The file is then deleted whether or not it held
            // anything, and updateUI has no branch for the reply. Any exception is swallowed, so
            // login completion continues.
            Object easyMap = CacheUtil.readObject(CacheUtil.cacheDir() + "/.com.first/subscribebrand.cache");
            if ( easyMap != null ) {
                RequestSender.with(LoginActivity.this).send(HostSet.CREATE_SUBSCRIBE, EasyMap.class, LoginActivity.this, easyMap);
            }
            CacheUtil.delete(new File(CacheUtil.cacheDir()+"/.com.first/subscribebrand.cache"));
        }catch(Exception ex) {
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Registered first so that EventLoginFinish can close this screen; the matching unregister
        // is in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_login);
        // Initialised here too, with the same 20-second timeouts as the splash screen.
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        setTitle("登录");
        if (actionbar != null) {
            actionbar.hide();
        }
        Intent intent = getIntent();
        // The extra name is matched exactly as spelled; when the extra is missing, needGoMain
        // keeps its false default.
        if (intent != null && intent.hasExtra("is_need_go_mainactiity")) {
            needGoMain = intent.getBooleanExtra("is_need_go_mainactiity",false);
        }

        accountInput = (EditText) findViewById(R.id.login_account);
        passwordInput = (EditText) findViewById(R.id.login_password);
        clearAccountButton = (ImageView) findViewById(R.id.login_cancel);
        clearAccountButton.setOnClickListener(this);
        submitButton = (TextView) findViewById(R.id.login_submit);
        sinaButton = (TextView) findViewById(R.id.login_sina);
        qqButton = (TextView) findViewById(R.id.login_qq);
        wechatButton = (TextView) findViewById(R.id.login_wechat);

        sinaButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        findViewById(R.id.txt_register).setOnClickListener(this);
        findViewById(R.id.login_forget).setOnClickListener(this);
        clearPasswordButton = (ImageView) findViewById(R.id.login_cancel_p);
        clearPasswordButton.setOnClickListener(this);
        findViewById(R.id.image_close).setOnClickListener(this);
        // The clear button shows only while the field is focused and non-empty; losing focus
        // always hides it.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(accountInput.getText())) {
                        clearAccountButton.setVisibility(View.VISIBLE);
                    } else {
                        clearAccountButton.setVisibility(View.GONE);
                    }
                } else {
                    clearAccountButton.setVisibility(View.GONE);
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(passwordInput.getText())) {
                        clearPasswordButton.setVisibility(View.VISIBLE);
                    } else {
                        clearPasswordButton.setVisibility(View.GONE);
                    }
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-evaluates the submit button. Here the clear button follows the text
                // alone, not focus.
                updateSubmitState();
                if (!TextUtils.isEmpty(accountInput.getText())) {
                    clearAccountButton.setVisibility(View.VISIBLE);
                } else {
                    clearAccountButton.setVisibility(View.GONE);
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
                if (!TextUtils.isEmpty(passwordInput.getText())) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Bound to the main looper, so ShareSDK callbacks are handled on the UI thread whichever
     * thread they arrive on. what 0 is success from onComplete, 1 is an error from onError
     * carrying the Throwable, and 2 is a cancel from onCancel.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Platform plat = (Platform) msg.obj;
                    accessToken = plat.getDb().getToken();
                    accountId = plat.getDb().getUserId();
                    EasyMap params = new EasyMap();
                    // headPic and nickname were written in onComplete before this message was
                    // sent, so they belong to the same platform attempt.
                    params.put("second_openid", accountId);
                    params.put("access_token", accessToken);
                    params.put("type", platformType);
                    params.put("head_pic", headPic);
                    params.put("platform", "a");
                    params.put("nickname", nickname);

                    RequestSender.with(LoginActivity.this).send(HostSet.OUTER_LOGIN, LoginResult.class, LoginActivity.this, params);

                    break;
                }
                case 1: {
                    Throwable throwable = (Throwable) msg.obj;
                    AppLogger.log(String.valueOf(throwable.getCause()));
                    AppLogger.log(throwable.toString());
                    AppLogger.log(throwable.getMessage());

                    dismissProgress();
                    showTips("第三方登录错误，请重试");
                    break;
                }
                case 2: {
                    dismissProgress();
                    break;
                }
            }
        }
    };

    @Override
    public void onCancel(Platform platform, int arg1) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = platform;
        // A cancel only dismisses progress; platformType keeps the value from the last click.
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close:
                // Closing opens MainActivity only when the launching intent asked for it.
                if ( needGoMain ) {
                    go(MainActivity.class);
                }
                finish();
                break;
            case R.id.login_submit:// 登录

                // Shown here and dismissed in updateUI for either outcome of LOGIN.
                showProgress(-1);
                EasyMap params = new EasyMap();
                // The mobile number is sent untrimmed, while the password is trimmed before
                // PriceFormatter.encrypt; en_m is sent as "RSA" alongside it.
                params.put("mobile",accountInput.getText().toString());
                params.put("password",PriceFormatter.encrypt(passwordInput.getText().toString().trim()));
                params.put("d_id",PriceFormatter.getDeviceId(LoginActivity.this));
                params.put("p","a");
                params.put("en_m", "RSA");
                RequestSender.with(LoginActivity.this).send(HostSet.LOGIN,LoginResult.class,LoginActivity.this,params);

                break;
            case R.id.txt_register: {// 注册
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                // Pre-fills the register screen with the trimmed account text; the forget-password
                // case below does the same.
                intent.putExtra("param_phone", accountInput.getText().toString().trim());
                go(intent);
                break;
            }
            case R.id.login_forget:
                Intent intent = new Intent();
                intent.setClass(this, ForgetPasswordActivity.class);
                intent.putExtra("param_phone", accountInput.getText().toString().trim());
                go(intent);
                break;

            case R.id.login_cancel:
                accountInput.setText("");
                break;

            case R.id.login_cancel_p:
                passwordInput.setText("");
                break;
            case R.id.login_qq: // QQ授权登陆
                // platformType must be set before the platform flow starts, because onComplete
                // picks profile keys from it and the handler sends it as the request type.
                platformType = "QQ";
                try {
                    Platform qqPlatform = ShareSDK.getPlatform(this, QQ.NAME);
                    qqPlatform.removeAccount();
                    qqPlatform.setPlatformActionListener(this);
                    qqPlatform.showUser(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showTips("连接服务器失败");
                }
                break;
            case R.id.login_wechat: // 微信授权登陆
                platformType = "WEI_XIN";
                try {
                    Platform wxPlatform = ShareSDK.getPlatform(this, Wechat.NAME);
                    wxPlatform.removeAccount();
                    PlatformDb dbw = wxPlatform.getDb();
                    dbw.getUserId();
                    wxPlatform.setPlatformActionListener(this);
                    // true使用SSO方式 false网页授权方式
                    wxPlatform.SSOSetting(true);
                    wxPlatform.showUser(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showTips("连接服务器失败");
                }
                break;
            case R.id.login_sina: // 新浪微博授权登陆
                platformType = "SINA_WEI_BO";
                try {
                    Platform sinaPlatform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                    sinaPlatform.removeAccount();
                    ShareSDK.removeCookieOnAuthorize(true);
                    sinaPlatform.setPlatformActionListener(this);
                    sinaPlatform.showUser(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showTips("连接服务器失败");
                }
                break;
        }
    }

    @Override
    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
        AppLogger.log(" ok");
        Message msg = new Message();
        msg.what = 0;
        msg.obj = arg0;
        // Profile keys differ per platform; an unmatched platformType leaves headPic and nickname
        // as they were. Both are written before sendMessage, so the handler reads this attempt's
        // values.
        if (platformType.equals("SINA_WEI_BO")) {
            headPic = (String) arg2.get("profile_image_url");
            nickname = (String) arg2.get("screen_name");
        } else if (platformType.equals("QQ")) {
            headPic = (String) arg2.get("figureurl_qq_1");
            nickname = (String) arg2.get("nickname");
        } else if (platformType.equals("WEI_XIN")) {
            headPic = (String) arg2.get("headimgurl");
            nickname = (String) arg2.get("nickname");
        }
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        AppLogger.log("not ok");
        Message msg = new Message();
        msg.what = 1;
        msg.obj = arg2;
        handler.sendMessage(msg);
    }

    /**
     * EventBus calls this on the main thread because of its method name; any screen posting
     * EventLoginFinish closes this one.
     */
    public void onEventMainThread(EventLoginFinish eventLoginFinish) {
        finish();
    }

    @Override
    public void updateUI(Object vo, int action, int state) {
        // Both LOGIN and OUTER_LOGIN use state 1 for success. Any other state carries an error
        // message string in vo, which is shown as a tip.
        if (action == HostSet.LOGIN.getCode()) {//登录
            if (1 == state) {
                dismissProgress();
                LoginResult result = (LoginResult) vo;
                // Mark 2 with a user saves the user and finishes, and mark 2 without a user does
                // nothing. Mark 1 only shows a tip about setting a password. Any other mark opens
                // RegisterActivity with whatever third-party fields are held.
                if (result.getMark() == 2) {
                    if (result.getUser() != null) {
                        // The user is saved before loadSubscribeCache sends its request and before
                        // the UI and cart events are posted. The cached address file is removed
                        // after the new user is stored.
                        UserManager.saveUser(this, result.getUser());
                        loadSubscribeCache();
                        EventBus.getDefault().post(new EventUpdateMainActivityUI());
                        EventBus.getDefault().post(new EventRequestCart());
                        CacheUtil.delete(new File(CacheUtil.cacheDir()+"/.com.first/address.cache"));
                        if ( needGoMain ) {
                            go(MainActivity.class);
                        }
                        // RESULT_OK tells a caller that used startActivityForResult that sign-in
                        // succeeded.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else if (result.getMark() == 1) {
                    showTips("还未设置密码，请使用'忘记密码'设置密码");
                } else {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("head", headPic);
                    intent.putExtra("nick", nickname);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("accessToken", accessToken);
                    intent.putExtra("accountType", platformType);
                    go(intent);
                }
            } else {
                dismissProgress();
                showTips((String) vo);
            }
        }
        if (action == HostSet.OUTER_LOGIN.getCode()) { // 第三方登录
            if (1 == state) {
                LoginResult result = (LoginResult) vo;
                dismissProgress();
                // Any positive mark counts as success here, but the user is saved only when
                // present and when ChatNotifier reports no chat login; otherwise nothing further
                // happens and the screen stays. Unlike password login, no EventRequestCart is
                // posted.
                if (result.getMark() > 0) {
                    if (result.getUser() != null && !ChatNotifier.with(this).isLoggedIn()) {
                        UserManager.saveUser(this, result.getUser());
                        loadSubscribeCache();
                        EventBus.getDefault().post(new EventUpdateMainActivityUI());
                        CacheUtil.delete(new File(CacheUtil.cacheDir()+"/.com.first/address.cache"));
                        if ( needGoMain ) {
                            go(MainActivity.class);
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else {

                    // A mark of zero or below sends the platform id, token, type and profile to
                    // RegisterActivity for sign-up.
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("head", headPic);
                    intent.putExtra("nick", nickname);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("accessToken", accessToken);
                    intent.putExtra("accountType", platformType);
                    go(intent);
                }
            } else {
                dismissProgress();
                showTips((String) vo);
            }
        }
    }
}
