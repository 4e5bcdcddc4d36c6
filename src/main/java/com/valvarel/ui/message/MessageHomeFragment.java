package com.valvarel.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.AppConfig;
import com.valvarel.util.ChatManager;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.DividerDecoration2;
import com.valvarel.view.LoginPromptPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class MessageHomeFragment extends BaseFragment implements
        View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener,
        CustomSwipeRefreshLayout.OnPullRefreshListener {
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    private List<Object> items = new ArrayList<>();
    private String[] titles;
    private int selectedIndex = 0;
    private int[] icons;

    private EasyMap userInfo;

    public MessageHomeFragment() {
        // 系统通知, 订单消息, 评论, 客服
        titles = new String[]{"系统通知", "订单消息", "评论", "客服"};
        icons = new int[]{R.drawable.news_body_system_n,
                R.drawable.news_body_oeder_n, R.drawable.news_body_review_n,
                R.drawable.news_body_service_n};
    }

    private void initViews(View view) {
        swipeRefreshLayout = (CustomSwipeRefreshLayout) view
                .findViewById(R.id.message_swipe);
        recyclerView = (RecyclerView) view.findViewById(R.id.message_recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration2(getActivity(),
                R.drawable.div_message));
        swipeRefreshLayout.setOnPullRefreshListener(this);
    }

    private void updateUnreadCounts() {
        int[] counts = new int[]{AppConfig.pendingCount, AppConfig.unreadCount,
                AppConfig.retryCount, getUnreadCount()};

        for (int i = 0; i < counts.length; i++) {
            EasyMap map = (EasyMap) items.get(i);
            map.chainPut("unread", counts[i]);
            if (i==2 && AppConfig.currentMessage!=null) {
                map.chainPut("lastHead", AppConfig.currentMessage.getHead_pic());
                map.chainPut("lastContent", AppConfig.currentMessage.getNickname()+"回复了你的评论");
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void requestUnreadUsers() {
        List<String> conversations = EMChatManager.getInstance().getConversationsUnread();
        if (conversations.size() > 0) {
            // only the first customer service conversation (ids 9500..9999) is looked up
            for (String name : conversations) {
                if (Long.valueOf(name) < 10000 && Long.valueOf(name) >= 9500) {
                    EMConversation conversation = EMChatManager.getInstance()
                            .getConversation(name);
                    EasyMap params = new EasyMap();
                    params.put("ids", conversation.getUserName());
                    RequestManager.getInstance(getActivity()).request(HostSet.FIND_EM_USERS,
                            EasyMap.class, this, params);
                    return;
                }
            }
        }
    }

    private void buildCategories() {
        items.clear();

        for (int i = 0; i < titles.length; i++) {
            EasyMap category = new EasyMap();
            items.add(category.chainPut("title", titles[i]).chainPut("pic",
                    icons[i]));
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder,
                           Object curItem, int position) {
        holder.itemView.setTag(R.id.tag_chat_position, position);
        if (curItem instanceof EasyMap) {
            EasyMap map = (EasyMap) curItem;
            holder.images.get(0).setImageResource(
                    map.getInt("pic", R.mipmap.ic_launcher));
            holder.texts.get(0).setText(map.getString("title"));
            holder.texts.get(1).setVisibility(View.GONE);
            holder.itemView.setOnClickListener(this);
            holder.texts.get(2).setVisibility(View.GONE);
            if (map.getInt("unread", 0) > 0) {
                holder.texts.get(3).setText(map.getInt("unread", 0) > 99 ? "99+" : ""+map.getInt("unread", 0));
                holder.texts.get(3).setVisibility(View.VISIBLE);
            } else {
                holder.texts.get(3).setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(map.getString("lastHead")) || TextUtils.isEmpty(map.getString("lastContent"))) {
                holder.others.get(0).setVisibility(View.GONE);
            } else {
                holder.others.get(0).setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(map.getString("lastHead"), holder.images.get(1), ViewUtils.roundedOptions);
                holder.texts.get(4).setText(map.getString("lastContent"));
            }
        } else {
            EMConversation conversation = (EMConversation) curItem;
            holder.itemView.setOnClickListener(this);
            holder.texts.get(1).setVisibility(View.VISIBLE);

            if (userInfo != null) {
                ImageLoader.getInstance().displayImage(
                        userInfo.getString(conversation.getUserName() + "pic")
                                + "@100w_100h", holder.images.get(0),
                        ViewUtils.defaultOptions);
                holder.itemView.setTag(R.id.tag_chat_id, conversation.getUserName());
                holder.itemView.setTag(R.id.tag_chat_pic,
                        userInfo.getString(conversation.getUserName() + "pic"));
                holder.itemView.setOnClickListener(this);

                holder.texts.get(0).setText(
                        userInfo.getString(conversation.getUserName()));
            }

            MessageBody body = conversation.getLastMessage().getBody();

            if (body instanceof TextMessageBody) {
                holder.texts.get(1).setText(
                        ((TextMessageBody) body).getMessage());
            } else if (body instanceof ImageMessageBody) {
                holder.texts.get(1).setText("[图片]");
            }

            holder.texts.get(2).setText(
                    DateUtils.getTimestampString(new Date(conversation
                            .getLastMessage().getMsgTime())));

            if (conversation.getUnreadMsgCount() > 0) {
                holder.texts.get(3).setText(
                        String.valueOf(conversation.getUnreadMsgCount()));
                holder.texts.get(3).setVisibility(View.VISIBLE);
            } else {
                holder.texts.get(3).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onPullEnable(boolean enable) {

    }

    public void refresh() {
        buildCategories();

        if (adapter == null) {
            adapter = new HeaderRecyclerAdapter(items,
                    R.layout.item_message, new int[]{R.id.message_head,
                R.id.message_last_head, R.id.message_username, R.id.message_content,
                R.id.message_time, R.id.message_unread, R.id.message_last_content,R.id.message_last}, this);

            recyclerView.setAdapter(adapter);
        }

        updateUnreadCounts();

        if (ChatManager.getInstance(getActivity()).isLoggedIn()) {
            requestUnreadUsers();
        }

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public int getUnreadCount() {
        int count = 0;

        if (ChatManager.getInstance(getActivity()).isLoggedIn()) {
            Hashtable<String, EMConversation> conversations = EMChatManager
                    .getInstance().getAllConversations();

            if (conversations.size() > 0) {
                for (EMConversation conversation : conversations.values()) {
                    if (Long.valueOf(conversation.getUserName()) < 10000 && Long.valueOf(conversation.getUserName()) >= 9500) {
                        count += conversation.getUnreadMsgCount();
                    }
                }
            }
        }

        return count;
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_message,
                container, false);
        initViews(contentView);

        return contentView;
    }

    @Override
    public void onClick(View view) {
        if (getUser() == null) {
            if (getUser() == null) {
                new LoginPromptPopup(getActivity()).showAtLocation(swipeRefreshLayout,
                        Gravity.BOTTOM, 0, 0);
            }
            return;
        }

        int position = (Integer) view.getTag(R.id.tag_chat_position);

        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
                go(new Intent(getActivity(), MessageActivity.class).putExtra("type", position));
                break;
            default:
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("head", view.getTag(R.id.tag_chat_pic).toString());
                intent.putExtra("chatName",
                        view.getTag(R.id.tag_chat_id).toString());
                intent.putExtra("nickName",
                        userInfo.getString(view.getTag(R.id.tag_chat_id).toString()));
                go(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void updateUI(Object data, int requestID, int type) {
        if (requestID == HostSet.FIND_EM_USERS.getCode()) {

            EasyMap map = (EasyMap)data;
            List<EasyMap> datas = map.getList("users");

            for (EasyMap user : datas) {
                EasyMap msg = (EasyMap)items.get(3);
                msg.chainPut("lastHead", user.getString("head_pic"));
                msg.chainPut("lastContent", "来自"+user.getString("nickname")+"的消息");
            }

            adapter.notifyDataSetChanged();
        }

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
