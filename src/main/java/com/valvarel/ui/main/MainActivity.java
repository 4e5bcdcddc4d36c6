/*
 * Runs the six-tab main screen. Each tab's TextView sits at the same index in tabs as its fragment
 * in fragments, and showTab is the only place that switches between them. Fragments are created on
 * first show and afterwards only hidden and shown, so each tab keeps its state. Both the launch
 * intent and later intents pass through handleExtras, which may open a link screen and then picks
 * the tab. New chat messages refresh the assistant tab, and EventBus events refresh the mine tab's
 * counts.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.valvarel.R;
import com.valvarel.kotlin.fragment.CategoryFragment;
import com.valvarel.kotlin.fragment.MerchantHomeFragment;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.message.GroupChatFragment;
import com.valvarel.ui.mine.MineFragment;
import com.valvarel.ui.purchase.ShoppingCartFragment;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.SharedPrefs;

import de.greenrobot.event.EventBus;

/**
 * 主页: the tabs home, category, merchants, assistant, cart and mine.
 * "extra_jump" is a link opened through JumpActivity; "goAssistant" opens the assistant tab.
 */
public class MainActivity extends BaseActivity implements EMEventListener {

    private static final int TAB_HOME = 0;
    private static final int TAB_ASSISTANT = 3;
    private static final int TAB_MINE = 5;

    /**
     * Indexed like tabs; an entry stays null until that tab is first shown.
     */
    private final Fragment[] fragments = new Fragment[6];
    private TextView[] tabs;
    /**
     * -1 means no tab is shown yet, so the first showTab has nothing to hide.
     */
    private int currentTab = -1;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_main);
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_category),
                (TextView) findViewById(R.id.tab_merchant), (TextView) findViewById(R.id.tab_assistant),
                (TextView) findViewById(R.id.tab_cart), (TextView) findViewById(R.id.tab_mine)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        // Paired with the unregister in onDestroy, so this activity stops getting
        // onEventMainThread calls once it is destroyed.
        EventBus.getDefault().register(this);
        // Home is shown first so that handleExtras finds a current tab. When there are no extras,
        // its own showTab(TAB_HOME) then returns at once.
        showTab(TAB_HOME);
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see its extras rather than the
        // launch ones.
        setIntent(intent);
        handleExtras(intent);
    }

    private void handleExtras(Intent intent) {
        String jump = intent.getStringExtra("extra_jump");
        if (!TextUtils.isEmpty(jump)) {
            go(new Intent(this, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, jump));
        }
        // a "go home" start shows the home tab again
        showTab(intent.getBooleanExtra("goAssistant", false) ? TAB_ASSISTANT : TAB_HOME);
    }

    /**
     * The index order must match the tabs array built in mainCode. Any index outside 1 to 5 gives
     * the home fragment.
     */
    private Fragment createTab(int index) {
        switch (index) {
            case 1:
                return new CategoryFragment();
            case 2:
                return new MerchantHomeFragment();
            case TAB_ASSISTANT:
                return new GroupChatFragment();
            case 4:
                return new ShoppingCartFragment();
            case TAB_MINE:
                return new MineFragment();
            default:
                return new HomeFragment();
        }
    }

    private void showTab(int index) {
        // Selecting the tab already shown does nothing, so the transaction and the refresh below
        // run only on a real switch.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(fragments[currentTab]);
            tabs[currentTab].setSelected(false);
        }
        if (fragments[index] == null) {
            fragments[index] = createTab(index);
            transaction.add(R.id.main_container, fragments[index]);
        } else {
            transaction.show(fragments[index]);
            // A reused assistant fragment reloads its messages, because new group messages only
            // refresh it while it is on screen.
            if (index == TAB_ASSISTANT) {
                ((GroupChatFragment) fragments[index]).refreshMessages();
            }
        }
        // commitAllowingStateLoss lets a switch made after the state was saved, for example one
        // coming from onNewIntent, go through instead of throwing.
        transaction.commitAllowingStateLoss();
        tabs[index].setSelected(true);
        currentTab = index;
    }

    /** 聊天未读条数 */
    public int getUnreadMessageCount() {
        // Stays 0 while the chat is not logged in. Otherwise it sums every loaded conversation, so
        // conversations with 3 and 2 unread give 5.
        int count = 0;
        if (ChatManager.getInstance(this).isLoggedIn()) {
            for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    public void onEventMainThread(EventUpdateMainActivityUI event) {
        // Before the mine tab has been created or attached, the event is dropped.
        MineFragment mine = (MineFragment) fragments[TAB_MINE];
        if (mine != null && mine.isAdded()) {
            mine.loadOrderCount();
            mine.showMessageUnread();
            String group = SharedPrefs.getAssistant(this);
            // With no assistant group saved, the VIP mark shows 0; otherwise it shows that group
            // conversation's unread count.
            mine.showVipUnread(TextUtils.isEmpty(group) ? 0 : EMChatManager.getInstance().getConversation(group).getUnreadMsgCount());
        }
    }

    /**
     * A new group message refreshes the assistant tab while it is shown, as VIPActivity does for its
     * chat; a hidden tab keeps it unread (the mine tab's VIP mark counts it) till it is shown again.
     */
    @Override
    public void onEvent(final EMNotifierEvent event) {
        if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
            // onEvent may be called off the main thread, so the check and the fragment refresh are
            // posted to the UI thread.
            runOnUiThread(() -> {
                // Only group messages refresh the tab, and only while the assistant tab is
                // current, which also means its fragment already exists.
                if (currentTab == TAB_ASSISTANT && ((EMMessage) event.getData()).getChatType() == EMMessage.ChatType.GroupChat) {
                    ((GroupChatFragment) fragments[TAB_ASSISTANT]).refreshMessages();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only for new messages, and only from here until onStop removes the listener.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The clicked view's index in tabs is also its fragment index.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
