/*
 * Shows the comments on one share, named by the "extra_id" intent extra, in pages of 20 with
 * pull-to-refresh and loading on scroll. loadComments requests a page at startRow. updateUI then
 * replaces or extends the comments list the adapter is bound to, and sets hasMore from the size of
 * that page. Tapping a comment offers to delete it when the current user wrote it, and otherwise
 * opens ShareCommentPopup to reply to its author. The action view opens the popup with no reply
 * target. A successful comment creation or removal reloads from the first page.
 */
package com.valvarel.ui.main;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Comment;
import com.valvarel.model.User;
import com.valvarel.model.result.CommentListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ShareCommentPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BuyShareCommentActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;
    /**
     * Backing list handed to the adapter. onItemBind casts entries by position, so it must hold
     * only Comment objects in display order.
     */
    private List<Object> comments = new ArrayList<>();
    private TextView actionView;

    private LoadMoreScrollListener scrollListener;

    private int shareId;
    private int startRow = 0;

    /**
     * Set from the size of the last page. It is false until the first page arrives, so load-more
     * cannot start earlier.
     */
    private boolean hasMore;

    private ShareCommentPopup replyPopup;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("所有评论");
        setContentView(R.layout.activity_buy_share_comment);
        shareId = getIntent().getIntExtra("extra_id", -1);
        // Without a share id there is nothing to load, so the screen closes, and return skips the
        // rest of setup.
        if (shareId == -1) {
            finish();
            return;
        }
        actionView = (TextView) findViewById(R.id.txt_action);
        actionView.setOnClickListener(this);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
                R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        // Built before any data arrives, so the scroll listener and updateUI can rely on it from
        // the start.
        adapter = new HeaderRecyclerAdapter(comments, R.layout.item_buy_share_comment, new int[]{
                R.id.circle_pic, R.id.txt_nickname, R.id.txt_time, R.id.txt_comment,
                R.id.ll_content, R.id.ll_bottom_line}, this);
        recyclerView.setAdapter(adapter);
        scrollListener = new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int showPos) {
                if (!adapter.hasLoadingItem() && hasMore) {
                    // The next page starts at the position the listener reports rather than at a
                    // stored count.
                    startRow = showPos;
                    adapter.addLoadingItem();
                    loadComments();
                }
            }
        };
        recyclerView.setOnScrollListener(scrollListener);
        // The progress shown here is dismissed at the top of updateUI, whatever the task.
        showProgress(-1);
        onRefresh();
    }

    private void loadComments() {
        EasyMap easyMap = new EasyMap();
        easyMap.put("share_id", shareId);
        // updateUI uses this same 20 as the threshold for hasMore.
        easyMap.put("page_size", 20);
        easyMap.put("start_row", startRow);
        RequestManager.getInstance(this).sendRequest(HostSet.FIND_ALL_SHARE_COMMENTS, CommentListResult.class,
                this, easyMap);
    }

    private void showReplyPopup(int replyToUserId, String replyUserName) {
        replyPopup = new ShareCommentPopup(this, shareId, replyToUserId, replyUserName);
        replyPopup.showAtLocation(swipeRefresh, Gravity.TOP, 0, 0);
        replyPopup.showKeyboard();
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        loadComments();
    }

    @Override
    public void updateUI(Object caller, int taskCode, int type) {
        dismissProgress();
        if (HostSet.FIND_ALL_SHARE_COMMENTS.getCode() == taskCode) {
            // Stops the spinner whether the page came from a refresh or from load-more.
            swipeRefresh.setRefreshing(false);
            if (type == 1) {
                CommentListResult result = (CommentListResult) caller;
                // An offset of 0 means a refresh, so the old list is replaced rather than
                // extended.
                if (startRow == 0) {
                    comments.clear();
                }
                comments.addAll(result.commentList);
                // Called on both paths so a loading item added by onLoadMore does not stay in the
                // list.
                adapter.removeLoadingItem();
                // Example: 45 comments arrive as 20, 20 and 5, and the short third page ends
                // loading. With exactly 40, the third request returns 0 comments and ends loading
                // the same way.
                if (result.commentList.size() < 20) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
                adapter.notifyDataSetChanged();
            } else {
                adapter.removeLoadingItem();
                adapter.notifyDataSetChanged();
                showTips((String) caller);
            }
        }
        // On success the reply popup is closed and the list is reloaded from offset 0. The spinner
        // shows until that reload's response arrives.
        if (HostSet.CREATE_SHARE_COMMENT.getCode() == taskCode) {
            String msg;
            if (type == 1) {
                if (replyPopup != null && replyPopup.isShowing()) {
                    replyPopup.dismiss();
                }
                swipeRefresh.setRefreshing(true);
                onRefresh();
                msg = "评论成功";
            } else {
                msg = (String) caller;
            }
            showTips(msg);
        }
        // Result of the removal sent from the confirm dialog in onItemBind. Success reloads from
        // offset 0.
        if (HostSet.REMOVE_SHARE_COMMENT.getCode() == taskCode) {
            if (type == 1) {
                dismissProgress();
                showTips("删除评论成功");
                onRefresh();
            } else {
                showTips((String) caller);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_action) {
            // -1 with an empty name means no reply target. Item taps pass the comment author
            // instead.
            showReplyPopup(-1, "");
        }
    }

    @Override
    public void onItemBind(final HeaderRecyclerAdapter.ItemHolder holder, Object data, int position) {
        // Reads from comments by position rather than using data, so positions must line up with
        // the list.
        final Comment comment = (Comment) comments.get(position);
        ImageLoader.getInstance().displayImage(comment.headPic, holder.images.get(0), ViewUtils.defaultOptions);
        String nickname = comment.nickname;
        // The current user's own name is shown as 我. When there is a reply target, the line reads
        // "A 回复 B", with B replaced by 我 when the reply is addressed to the current user.
        if (SharedPrefs.getUser(this) != null && SharedPrefs.getUser(this).getId() == comment.userId) {
            nickname = "我";
        }

        if (TextUtils.isEmpty(comment.replyToUserNickname)) {
            holder.texts.get(0).setText(nickname);
        } else {
            String reply;
            if (SharedPrefs.getUser(this) != null && comment.replyToUserId == SharedPrefs.getUser(this).getId()) {
                reply = nickname + " 回复 我";
            } else {
                reply = nickname + " 回复 " + comment.replyToUserNickname;
            }
            holder.texts.get(0).setText(reply);
        }
        holder.texts.get(1).setVisibility(View.VISIBLE);
        holder.texts.get(1).setText(CommonUtils.getTimeAgo(comment.createTime));
        holder.texts.get(2).setText(comment.content);

        holder.others.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = getCurrentUser();
                // Taps do nothing when no user is logged in.
                if (user == null) {
                    return;
                }
                // The current user's own comments offer deletion after a confirmation. Other
                // people's comments open a reply to their author.
                if (comment.userId == user.getId()) {
                    final TextAlertDialog dialog = new TextAlertDialog(BuyShareCommentActivity.this);
                    dialog.build().setContent("确定删除这条评论吗？").setSureText("确定");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.getDialog().dismiss();
                            showProgress(-1);
                            // The comment id is the whole request payload. The result returns to
                            // updateUI under REMOVE_SHARE_COMMENT.
                            RequestManager.getInstance(BuyShareCommentActivity.this)
                                    .sendRequest(HostSet.REMOVE_SHARE_COMMENT, EasyMap.class,
                                            BuyShareCommentActivity.this, comment.id);
                        }
                    });
                    dialog.show();
                } else {
                    showReplyPopup(comment.userId, comment.nickname);
                }
            }
        });
    }
}
