package com.valvarel.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.DividerDecoration2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 会话列表 Fragment
 */
@SuppressWarnings("unchecked")
public class ConversationFragment extends BaseFragment implements View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener, CustomSwipeRefreshLayout.OnPullRefreshListener {

    private RecyclerView recyclerView;
    private CustomSwipeRefreshLayout swipeLayout;
    private HeaderRecyclerAdapter adapter;
    private View emptyView;
    private EasyMap userInfo;
    private List<Object> conversations = new ArrayList<>();

    private void initViews(View rootView) {
        emptyView = rootView.findViewById(R.id.nothing);
        swipeLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.msg_swipe);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.msg_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration2(getActivity(), R.drawable.div_message));

        swipeLayout.setOnPullRefreshListener(this);
    }

    /**
     * 加载好友头像和昵称
     */
    private void loadUsers(Object result) {
        // Nickname is stored under the user id and the avatar under id + "pic", e.g. "9501" and
        // "9501pic". This map is rebuilt on every lookup response.
        userInfo = new EasyMap();
        for (EasyMap user : ((EasyMap) result).getList("users")) {
            userInfo.put(user.getString("id"), user.getString("nickname"));
            userInfo.put(user.getString("id") + "pic", user.getString("head_pic"));
        }
    }

    /**
     * Orders conversations newest first: the last messages are read as (second, first), so a later
     * time in `first` sorts it ahead. Every conversation passed in must have a last message.
     */
    private void sortConversations(List<Object> conversations) {
        Collections.sort(conversations, new Comparator<Object>() {
            @Override
            public int compare(Object first, Object second) {
                EMMessage conversation1LastMsg = ((EMConversation) second).getLastMessage();
                EMMessage conversation2LastMsg = ((EMConversation) first).getLastMessage();
                if (conversation1LastMsg.getMsgTime() == conversation2LastMsg.getMsgTime()) return 0;
                else if (conversation1LastMsg.getMsgTime() > conversation2LastMsg.getMsgTime())
                    return 1;
                else return -1;
            }
        });
    }

    /**
     * 加载所有的环信会话列表
     */
    private void loadConversations() {
        Hashtable<String, EMConversation> conversationList = EMChatManager.getInstance().getAllConversations();
        EasyLog.logDebug("conversation num is " + conversationList.size());
        if (conversationList.size() > 0) {
            StringBuilder userIds = new StringBuilder();
            // The list is cleared only when the SDK reports at least one conversation. With none,
            // the previous entries stay in the list, though the empty view below still depends on
            // its size.
            conversations.clear();
            for (EMConversation conversation : conversationList.values()) {
                // Keeps only conversations whose user name parses as a number in 9500 to 9999
                // inclusive and that hold at least one message. A non-numeric user name throws
                // NumberFormatException here.
                if (Long.valueOf(conversation.getUserName()) < 10000L && Long.valueOf(conversation.getUserName()) >= 9500L && conversation.getAllMessages().size() > 0) {
                    conversations.add(conversation);
                    userIds.append(conversation.getUserName()).append(",");
                }
            }
            sortConversations(conversations);
            if (userIds.length() > 0) {
                EasyMap params = new EasyMap();
                // Drops the trailing comma, e.g. "9501,9502," becomes "9501,9502".
                params.put("ids", userIds.substring(0, userIds.length() - 1));
                RequestManager.getInstance(getActivity()).request(HostSet.FIND_EM_USERS, EasyMap.class, this, params);
            } else if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
        } else if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }

        if (conversations.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadMore(int totalItemCount) {

    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder itemHolder, Object model, int position) {
        EMConversation conversation = (EMConversation) model;
        itemHolder.itemView.setOnClickListener(this);
        itemHolder.texts.get(1).setVisibility(View.VISIBLE);
        // Before the first user lookup returns, no click tags are set. onClick would then fail on
        // the missing tag, and onClick also reads userInfo.
        if (userInfo != null) {
            // Appends a "@100w_100h" suffix to the avatar URL.
            ImageLoader.getInstance().displayImage(userInfo.getString(conversation.getUserName() + "pic") + "@100w_100h", itemHolder.images.get(0), ViewUtils.roundedOptions);
            itemHolder.itemView.setTag(R.id.tag_chat_id, conversation.getUserName());
            itemHolder.itemView.setTag(R.id.tag_chat_pic, userInfo.getString(conversation.getUserName() + "pic"));
            itemHolder.itemView.setOnClickListener(this);
            itemHolder.texts.get(0).setText(userInfo.getString(conversation.getUserName()));
        }
        //消息内容
        if (conversation.getLastMessage().getBody() instanceof TextMessageBody) {
            itemHolder.texts.get(1).setText(((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());
        } else if (conversation.getLastMessage().getBody() instanceof ImageMessageBody) {
            itemHolder.texts.get(1).setText("[图片]");
        }
        //消息时间戳
        itemHolder.texts.get(2).setText(DateUtils.getTimestampString(new Date(conversation.getLastMessage().getMsgTime())));
        //是否有未读消息
        if (conversation.getUnreadMsgCount() > 0) {
            itemHolder.texts.get(3).setText(String.valueOf(conversation.getUnreadMsgCount()));
            itemHolder.texts.get(3).setVisibility(View.VISIBLE);
        } else {
            itemHolder.texts.get(3).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshing(boolean isRefreshing) {

    }

    public void refresh() {
        loadConversations();
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_msg, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("head", view.getTag(R.id.tag_chat_pic).toString());
        intent.putExtra("chatName", view.getTag(R.id.tag_chat_id).toString());
        // The nickname is looked up again from the current userInfo, not from a view tag.
        intent.putExtra("nickName", userInfo.getString(view.getTag(R.id.tag_chat_id).toString()));
        go(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void updateUI(Object result, int requestCode, int status) {
        if (requestCode == HostSet.FIND_EM_USERS.getCode()) {
            loadUsers(result);
            // The adapter is created only after the first user lookup, so rows never bind without
            // userInfo. Later responses just notify the adapter about the shared list.
            if (adapter == null) {
                adapter = new HeaderRecyclerAdapter(conversations, R.layout.item_message, new int[]{R.id.message_head, R.id.message_username, R.id.message_content, R.id.message_time, R.id.message_unread}, this);
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
        // Any response, including ones for other request codes, ends the refresh spinner.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }
}
