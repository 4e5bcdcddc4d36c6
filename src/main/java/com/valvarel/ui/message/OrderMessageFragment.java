package com.valvarel.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.CustomMessage;
import com.valvarel.model.result.MessageResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class OrderMessageFragment extends BaseFragment implements
        View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener,
        CustomSwipeRefreshLayout.OnPullRefreshListener {

    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    // 起始行号
    private int startRow = 0;
    // 分页大小
    private int pageSize = 50;
    // 总记录条数
    private int total = 0;

    // 索引类型
    private int index = 0;
    // 记录ID
    private int anchorId = 0;

    private List<Object> messages = new ArrayList<Object>();
    private View emptyView;

    /**
     * 搜索消息
     */
    private void requestMessages() {
        EasyMap body = new EasyMap();
        body.chainPut("index", index)
                .chainPut("anchor_id", anchorId)
                .chainPut("start_row", startRow)
                .chainPut("page_size", pageSize)
                .chainPut("message_type", 6);
        RequestManager.getInstance(getActivity()).request(HostSet.FIND_MESSAGE,
                MessageResult.class, this, new Object[]{body});
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        requestMessages();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPullEnable(boolean enable) {

    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder,
                           Object curItem, int position) {
        CustomMessage msg = (CustomMessage) curItem;

        Object tag = holder.images.get(0).getTag();

        // reload the picture only when the bound url changed
        if (tag == null || !msg.first_pic.equalsIgnoreCase(tag.toString())) {
            ImageLoader.getInstance().displayImage(msg.first_pic, holder.images.get(0),
                    ViewUtils.defaultOptions);
        }
        holder.images.get(0).setTag(msg.first_pic);
        holder.texts.get(0).setText(msg.getContent());
        if (TextUtils.isEmpty(msg.title)) {
            holder.texts.get(4).setVisibility(View.GONE);
        } else {
            holder.texts.get(4).setText(msg.title);
            holder.texts.get(4).setVisibility(View.VISIBLE);
        }
        holder.texts.get(1).setText(
                CommonUtils.formatDate(msg.getCreate_time(), "yyyy-MM-dd HH:mm"));
        if (msg.status == 1) {
            holder.texts.get(2).setVisibility(View.VISIBLE);
        } else {
            holder.texts.get(2).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(msg.target_url)) {
            holder.texts.get(3).setVisibility(View.VISIBLE);
            holder.texts.get(3).setTag(msg);
            holder.texts.get(3).setOnClickListener(this);
        } else {
            holder.texts.get(3).setVisibility(View.GONE);
        }
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_msg, container,
                false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.msg_recycler);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) contentView
                .findViewById(R.id.msg_swipe);
        emptyView = contentView.findViewById(R.id.nothing);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeRefreshLayout.setOnPullRefreshListener(this);

        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {

            @Override
            protected void onLoadMore(int offset) {
                if (!adapter.hasLoadingItem() && offset < total) {
                    startRow = offset;
                    adapter.addLoadingItem();
                    requestMessages();
                }
            }
        });

        return contentView;
    }

    @Override
    public void onClick(View view) {
        CustomMessage msg = (CustomMessage) view.getTag();

        go(new Intent(getActivity(), JumpActivity.class).putExtra(
                JumpActivity.TARGET_KEY, msg.getTarget_url()));
    }

    @Override
    public void onResume() {
        super.onResume();

        startRow = 0;
        requestMessages();
    }

    @Override
    public void updateUI(Object data, int requestID, int type) {
        if (requestID == HostSet.FIND_MESSAGE.getCode()) {
            if (type == 1) {
                MessageResult mr = (MessageResult) data;
                total = mr.getPager().getTotal();

                if (startRow == 0) {
                    messages.clear();
                } else {
                    adapter.removeLoadingItem();
                }

                messages.addAll(mr.getList());

                if (messages.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(messages,
                            R.layout.item_msg_order, new int[]{
                            R.id.msg_order_pic, R.id.msg_order_content,
                            R.id.msg_order_time, R.id.msg_order_unread,
                            R.id.msg_order_more, R.id.msg_order_title},
                            this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                RequestManager.getInstance(getActivity()).request(HostSet.SET_MSG_READ,
                        null, this, new Object[]{new EasyMap().chainPut("message_type", 6)});
            } else {
                if (adapter != null && adapter.hasLoadingItem()) {
                    adapter.removeLoadingItem();
                }
                showTips(data.toString());
            }
        } else if (requestID == HostSet.SET_MSG_READ.getCode()) {
            if (type == 1) {
                if (AppConfig.unreadCount > 0) {
                    AppConfig.unreadCount--;
                }
            }
        }

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
