/*
 * Shared base for the app's activities: onCreate runs the push agent's start-up, builds a custom
 * action bar, then hands over to the subclass's mainCode. Any exception from these steps is
 * printed rather than crashing the screen. The title and the left and right slots of that bar are
 * set through setters that assume initActionBar has already run. Between onResume and onPause a
 * receiver listens for chat connection errors and routes them through a Handler, which for a login
 * elsewhere logs the user out and shows a blocking dialog. Progress dialogs and toasts are small
 * helpers shared by subclasses.
 */
package com.valvarel.ui.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.util.NetUtils;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.ChatManager;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, ResponseHandler.UiCallback {

    /**
     * Only one loading dialog is tracked at a time; showProgress replaces it only once the
     * previous one is no longer showing.
     */
    private Dialog mLoadingDialog;
    protected ActionBar actionbar;
    /**
     * Repeated-login dialog, built on first use by handlerForHX and reused for later occurrences,
     * so its button listeners are attached only once.
     */
    private TextAlertDialog dialog;
    private ImageView rightImg;

    /**
     * Does nothing when no dialog was created or it is already closed, so callers can call it
     * after every response.
     */
    public void dismissProgress() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected ImageView getLeftImg() {
        return leftImg;
    }

    protected TextView getRightText() {
        return right;
    }

    public TextView getTitleView() {
        return middle;
    }

    /**
     * A stored user whose id is 0 or negative counts as logged out, so callers only need a null
     * check.
     */
    protected User getCurrentUser() {
        User user = SharedPrefs.getUser(this);
        if (user != null && user.getId() > 0) {
            return user;
        } else {
            return null;
        }
    }

    protected void go(Intent intent) {
        startActivity(intent);
    }

    protected void go(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void hideActionbar() {
        if (actionbar != null) {
            actionbar.hide();
        }
    }

    /**
     * Set by initActionBar; they stay null if the activity has no support action bar, and the slot
     * setters and setTitle below then throw NullPointerException.
     */
    private TextView middle;
    private TextView left;
    private TextView right;
    private ImageView leftImg;

    /**
     * Puts the shared custom layout into the support action bar and caches its views; the left
     * image gets a default listener that finishes the activity, which subclasses can replace
     * through getLeftImg or the view returned by setLeftImg.
     */
    protected void initActionBar() {
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setCustomView(R.layout.view_actionbar);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setDisplayShowCustomEnabled(true);
            View view = actionbar.getCustomView();
            middle = (TextView) view.findViewById(R.id.actionbar_title);
            left = (TextView) view.findViewById(R.id.actionbar_left);
            right = (TextView) view.findViewById(R.id.actionbar_right);
            leftImg = (ImageView) view.findViewById(R.id.actionbar_left_img);
            rightImg = (ImageView) view.findViewById(R.id.actionbar_right_img);
            leftImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Empty default so subclasses can register this activity as a click listener and override only
     * when they need to.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Subclass entry point, called from onCreate after the action bar is ready, so it can call
     * setTitle and the slot setters directly.
     */
    protected abstract void mainCode(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything thrown here, including from the subclass's mainCode, is printed and swallowed,
        // leaving the activity open in whatever state it reached.
        try {
            PushAgent.getInstance(this).onAppStart();
            initActionBar();
            mainCode(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Pairs with the registration in onResume, so only the resumed activity reacts to
        // connection errors.
        unregisterReceiver(this.mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        IntentFilter intent = new IntentFilter();
        intent.addAction(AppConfig.connectErrorAction);
        registerReceiver(this.mBroadcastReceiver, intent);
    }

    /**
     * Left image and left text share one slot: showing one hides the other. The returned view lets
     * callers attach a click listener.
     */
    protected ImageView setLeftImg(int redId) {
        leftImg.setImageResource(redId);
        leftImg.setVisibility(View.VISIBLE);
        left.setVisibility(View.GONE);
        return leftImg;
    }

    protected TextView setLeftText(String text) {
        left.setText(text);
        left.setVisibility(View.VISIBLE);
        leftImg.setVisibility(View.GONE);
        return left;
    }

    /**
     * Same exclusive toggling as the left slot, for the right image and right text.
     */
    protected ImageView setRightImg(int redId) {
        rightImg.setImageResource(redId);
        rightImg.setVisibility(View.VISIBLE);
        right.setVisibility(View.GONE);
        return rightImg;
    }

    protected TextView setRightText(String text) {
        right.setText(text);
        right.setVisibility(View.VISIBLE);
        rightImg.setVisibility(View.GONE);
        return right;
    }

    /**
     * Both overloads write to the custom bar's title view, so they require initActionBar to have
     * found an action bar.
     */
    @Override
    public void setTitle(int titleId) {
        middle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        middle.setText(title);
    }

    public void showProgress(int resid) {
        showProgress(resid, true);
    }

    /**
     * If a dialog is already showing, the call is ignored and that dialog keeps its original text;
     * flag is passed unchanged to ViewUtils.createLoadingDialog.
     */
    protected void showProgress(int resid, boolean flag) {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ViewUtils.createLoadingDialog(resid, this, flag);
            mLoadingDialog.show();
        }
    }

    protected void showTips(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    public void showTips(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * duration goes straight to Toast.makeText, so Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     * are the expected values.
     */
    protected void showTips(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * ===============================处理环信的重复登录====================================
     */

    private Handler handlerForHX = new Handler() {
        // The Handler is created without a Looper during field initialisation, so messages run on
        // the thread that built the activity; message 0 handles a login from another device,
        // message 1 any other connection error.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    // The chat logout, the server logout and the removal of the stored "user" key
                    // run only while the chat session is still logged in, so a repeated message 0
                    // just shows the dialog again.
                    if (ChatManager.getInstance(BaseActivity.this).isLoggedIn()) {
                        EMChatManager.getInstance().logout();
                        if (!TextUtils.isEmpty(AppConfig.sessionId)) {
                            // The server logout is skipped when there is no session id; its
                            // response comes back through this activity's updateUI as the
                            // UiCallback.
                            RequestManager.getInstance(BaseActivity.this).sendRequest(HostSet.LOGOUT, null, BaseActivity.this, new EasyMap().chainPut(
                                    "umtk", AppConfig.sessionId));
                        }
                        SharedPrefs.removeKey(BaseActivity.this, "user");
                    }
                    if (dialog == null) {
                        dialog = new TextAlertDialog(BaseActivity.this).build().
                                setTitle("异常登录").
                                setContent("该账号已在其他设备登录").setSureText("重新登录");
                        // Cancel sends the user to the home screen without finishing this
                        // activity; the confirm button opens LoginActivity.
                        dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                homeIntent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(homeIntent);
                                dialog.dismiss();
                            }
                        });
                        dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                                dialog.dismiss();
                            }
                        });
                    }
                    // Not cancelable, so back or an outside tap cannot close it and the user must
                    // press one of its two buttons.
                    dialog.getDialog().setCancelable(false);
                    dialog.show();
                } catch (Exception e) {

                }
            } else if (msg.what == 1) {
                // When a network is present the failure is only logged; without one the user sees
                // the network error toast with duration 0, which is Toast.LENGTH_SHORT.
                if (NetUtils.hasNetwork(BaseActivity.this)) {
                    EasyLog.logDebug("连接不到聊天服务器");
                } else {
                    showTips(getResources().getString(R.string.error_net), 0);
                }

            }
        }
    };

    /**
     * Turns the code in the broadcast's "params_connect_error" extra into a handler message, so
     * the dialog work runs later from the handler's queue instead of inside onReceive.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.connectErrorAction)) {
                // A missing extra reads as 0 and, like any code not listed, sends message 1.
                int error = intent.getIntExtra("params_connect_error", 0);
                if (error == -1023) {
                    //帐号被移除
                    EasyLog.logDebug("账号被移除");
                } else if (error == -1014) {
                    //帐号在别处登录
                    handlerForHX.sendEmptyMessage(0);

                } else {
                    handlerForHX.sendEmptyMessage(1);
                }
            }
        }
    };
}
