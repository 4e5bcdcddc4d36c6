package com.valvarel.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.model.result.UnreadMsgResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.AppConfig;

/**
 * Message home screen. It keeps the shared unread counters in AppConfig up to date from
 * markRefreshAction broadcasts.
 */
public class MyMessageActivity extends BaseActivity {
    private MessageHomeFragment messageFragment;
    private UnreadReceiver unreadReceiver;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_message);
        setTitle("消息");

        messageFragment = new MessageHomeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.my_message_container, messageFragment)
                .commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.markRefreshAction);
        unreadReceiver = new UnreadReceiver();
        // Registered in mainCode and unregistered in onDestroy, so the broadcast updates the
        // counters even while the screen is stopped.
        registerReceiver(unreadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(unreadReceiver);
    }

    @Override
    public void updateUI(Object data, int whichApi, int offset) {

    }

    public class UnreadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.markRefreshAction)) {
                // The broadcast must carry a Serializable UnreadMsgResult under "unread". Without
                // it, result is null and the getters throw.
                UnreadMsgResult result = (UnreadMsgResult) intent.getSerializableExtra("unread");
                AppConfig.pendingCount = result.getSysNum();
                AppConfig. unreadCount  = result.getOrderNum();
                AppConfig. retryCount  = result.getCommentNum();
                AppConfig. currentMessage  = result.getLastMsg();

                // The counters are written before the refresh, so the fragment reads the new
                // values.
                messageFragment.refresh();
            }
        }

    }
}
