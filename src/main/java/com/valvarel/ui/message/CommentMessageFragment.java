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
import com.valvarel.ui.product.CommentActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.MenuPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentMessageFragment extends BaseFragment implements
        View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener,
        CustomSwipeRefreshLayout.OnPullRefreshListener, MenuPopup.MenuClickListener {

    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    private View emptyView;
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
    private int clickedPosition;

    /**
     * 搜索消息
     */
    private void requestMessages() {
        EasyMap body = new EasyMap();
        body.chainPut("index", index)
                .chainPut("anchor_id", anchorId)
                .chainPut("start_row", startRow)
                .chainPut("page_size", pageSize)
                .chainPut("message_type", 3);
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
        ImageLoader.getInstance().displayImage(msg.head_pic, holder.images.get(0),
                ViewUtils.roundedOptions);
        ImageLoader.getInstance().displayImage(msg.first_pic, holder.images.get(1),
                ViewUtils.defaultOptions);
        if (!(msg.reply_user_id + "").matches("|0|null")) {
            holder.texts.get(0).setText(msg.nickname + "回复了你");
        } else {
            holder.texts.get(0).setText(msg.nickname + "评论了你");
        }
        holder.texts.get(1).setText(
                CommonUtils.formatDate(msg.getCreate_time(), "yyyy-MM-dd HH:mm"));
        holder.texts.get(2).setText(msg.content);
        if (msg.status == 1) {
            holder.texts.get(3).setVisibility(View.VISIBLE);
        } else {
            holder.texts.get(3).setVisibility(View.GONE);
        }
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_msg, container,
                false);

        emptyView = contentView.findViewById(R.id.nothing);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.msg_recycler);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) contentView
                .findViewById(R.id.msg_swipe);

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

        requestMessages();

        return contentView;
    }

    @Override
    public void onClick(View view) {
        clickedPosition = (Integer)view.getTag();
        CustomMessage msg = (CustomMessage) messages.get(clickedPosition);

        go(new Intent(getActivity(), JumpActivity.class).putExtra(
                JumpActivity.TARGET_KEY, msg.target_url));
    }

    @Override
    public void onMenuClick(MenuPopup.MenuItem menu) {
        CustomMessage msg = (CustomMessage) messages.get(clickedPosition);

        if (menu.id == 0) {
            go(new Intent(getActivity(), GrouponDetailNewActivity.class).putExtra("post_id", msg.object_id)
            .putExtra("user_id", msg.owner_id));
        } else {
            go(new Intent(getActivity(), CommentActivity.class).putExtra("ITEM_ID", msg.object_id)
                    .putExtra("USER_ID", msg.owner_id)
                    .putExtra("reply_id", msg.sponsor_id)
                    .putExtra("reply_name", msg.nickname));
        }
    }

    @Override
    public void updateUI(Object data, int requestID, int type) {
        if (requestID == HostSet.FIND_MESSAGE.getCode() && type != 1) {
            // A failed page drops its loading item, so scrolling can ask for it again.
            if (adapter != null && adapter.hasLoadingItem()) {
                adapter.removeLoadingItem();
            }
            showTips(data.toString());
        } else if (requestID == HostSet.FIND_MESSAGE.getCode()) {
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
                        R.layout.item_msg_comment, new int[]{
                        R.id.msg_comment_head, R.id.msg_comment_pic,
                        R.id.msg_comment_title, R.id.msg_comment_time,
                        R.id.msg_comment_content, R.id.msg_comment_unread},
                        this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            RequestManager.getInstance(getActivity()).request(HostSet.SET_MSG_READ,
                    null, this, new Object[]{new EasyMap().chainPut("message_type", 3)});
        } else if (requestID == HostSet.SET_MSG_READ.getCode()) {
            if (type == 1) {
                AppConfig.retryCount = 0;
            }
        }

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
