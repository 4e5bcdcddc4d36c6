package com.valvarel.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.model.result.UnreadMsgResult;
import com.valvarel.ui.fragment.MessageListFragment;
import com.valvarel.util.ResultCode;

public class MyMessageActivity extends BaseActivity{
	private MessageListFragment messageFragment;
	private UnreadMessageReceiver receiver;
	@Override
	protected void mainCode(Bundle saveInstanceState) {
		setContentView(R.layout.activity_my_message);
		setTitle("消息");
		messageFragment = new MessageListFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.my_message_container, messageFragment).commit();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ResultCode.UNREAD_MSG_ACTION);
		receiver = new UnreadMessageReceiver();
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void updateUI(Object result, int code, int resultCode) {
		
	}
	
	public class UnreadMessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(intent.getAction().equals(ResultCode.UNREAD_MSG_ACTION)){
				UnreadMsgResult result = (UnreadMsgResult)intent.getSerializableExtra("unread");
				ResultCode.sysNum = result.getSysNum();
				ResultCode.orderNum = result.getOrderNum();
				ResultCode.commentNum = result.getCommentNum();
				ResultCode.lastMsg = result.getLastMsg();
				messageFragment.refreshUnreadState();
			}
		}
	}
}
