package com.valvarel.ui.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

/**
 * Hosts one message-list fragment chosen by the "type" extra: 0 system, 1 order, 2 comment, 3
 * customer service.
 */
public class MessageActivity extends BaseActivity implements EMEventListener{
    private String[] titles = {"系统消息", "订单消息", "评论", "客服"};
    private Fragment currentFragment = null;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);

        int type = getIntent().getIntExtra("type", 0);
        // The type must be 0 to 3. Any other value makes titles[type] throw before showFragment
        // runs.
        setTitle(titles[type]);

        showFragment(type);
    }

    private void showFragment(int type) {
        switch (type) {
            case 0:
                currentFragment = new MessageListFragment();
                break;
            case 1:
                currentFragment = new OrderMessageFragment();
                break;
            case 2:
                currentFragment = new CommentMessageFragment();
                break;
            case 3:
                currentFragment = new ConversationFragment();
                break;
        }

        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.message_container, currentFragment)
                    .commit();
        }
    }


    @Override
    public void updateUI(Object data, int whichApi, int offset) {

    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: {
                // onEvent may come on an SDK thread, so the refresh is posted to the UI thread.
                // Only the conversation list reacts to new messages.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(currentFragment instanceof ConversationFragment) {
                            ConversationFragment f = (ConversationFragment) currentFragment;
                            f.refresh();
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }
}
