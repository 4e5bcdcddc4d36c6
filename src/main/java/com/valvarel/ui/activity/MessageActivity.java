/*
 * Shows one of four message fragments, picked by the "type" intent extra (0 to 3, default 0), with
 * the title taken from titles at the same index. Between onResume and onStop it is registered with
 * the chat manager for new-message events and hands each one to a NewMessageRunnable on the main
 * thread.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.valvarel.R;
import com.valvarel.ui.fragment.CommentFragment;
import com.valvarel.ui.fragment.OrderMessageFragment;
import com.valvarel.ui.fragment.ServiceFragment;
import com.valvarel.ui.fragment.SystemMessageFragment;

public class MessageActivity extends BaseActivity implements EMEventListener {

    /**
     * Indexed by the same "type" value as the cases in showFragment, so the title and the fragment
     * must stay in the same order.
     */
    private String[] titles = {"系统消息", "订单消息", "评论", "客服"};
    Fragment fragment = null;

    private void showFragment(int type) {
        switch (type) {
            case 0:
                fragment = new SystemMessageFragment();
                break;
            case 1:
                fragment = new OrderMessageFragment();
                break;
            case 2:
                fragment = new CommentFragment();
                break;
            case 3:
                fragment = new ServiceFragment();
                break;

        }
        // A type outside 0 to 3 matches no case, and mainCode calls this only once, so fragment is
        // still null and no transaction is committed.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.message_container, fragment).commit();
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
        int index = getIntent().getIntExtra("type", 0);
        setTitle(titles[index]);
        showFragment(index);
    }


    @Override
    public void onEvent(com.easemob.EMNotifierEvent emNotifierEvent) {
        switch (emNotifierEvent.getEvent()) {
            case EventNewMessage:
                // runOnUiThread runs the runnable at once if called on the main thread, otherwise
                // it queues it there.
                this.runOnUiThread(new NewMessageRunnable(this));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onStop limits new-message callbacks to when the screen
        // is visible; only EventNewMessage is requested, so onEvent's default branch does nothing.
        EMChatManager.getInstance().registerEventListener(this,new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }

    @Override
    public void updateUI(Object obj, int flag, int status) {

    }

}
