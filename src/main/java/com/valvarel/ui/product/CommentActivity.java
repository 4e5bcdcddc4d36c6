/*
 * Shows the comments on one item in pages of 20, with pull refresh and scroll loading, and lets
 * the user delete their own comments or reply to others. The item comes from the ITEM_ID extra and
 * the seller from USER_ID. refreshMode tells updateUI whether a reply replaces the list (1) or is
 * appended (2). hasMore is set from whether a full page of 20 came back and gates further scroll
 * loads. When the activity is started with reply_id and reply_name extras, a reply popup opens
 * once the window gains focus. Successful posting or deletion of a comment reloads from row 0.
 */
package com.valvarel.ui.product;

import android.content.Intent;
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
import com.valvarel.model.CommentOld;
import com.valvarel.model.User;
import com.valvarel.model.result.CommentOldListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ItemCommentPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private LoadMoreScrollListener scrollListener;
    private HeaderRecyclerAdapter commentAdapter;
    private List<Object> comments = new ArrayList<>();
    /**
     * Sent with every list request and passed to each reply popup, together with sellerId.
     */
    private int itemId;
    private int sellerId;
    private int startRow = 0;
    // 下拉刷新：1，上拉加载：2
    private int refreshMode = 1;
    // 是否存在更多数据
    private boolean hasMore;
    /**
     * Kept so the CREATE_ITEM_COMMENT branch of updateUI can dismiss the current popup.
     */
    private ItemCommentPopup commentDialog;
    // 标记回复
    private boolean pendingReply = false;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView commentCountText;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("全部评论");
        setContentView(R.layout.activity_comment);

        Intent intent = getIntent();
        itemId = intent.getIntExtra("ITEM_ID", -1);
        sellerId = intent.getIntExtra("USER_ID", -1);
        // Both extras must be present, matching the check in onWindowFocusChanged that actually
        // shows the popup.
        if (intent.hasExtra("reply_id") && intent.hasExtra("reply_name")) {
            pendingReply = true;
        }
        commentCountText = (TextView) findViewById(R.id.txt_comment_count);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
                R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);

        // 初始化Adapter
        commentAdapter = new HeaderRecyclerAdapter(comments, R.layout.view_comment_item,
                new int[]{R.id.ll_comment, R.id.image_head, R.id.txt_nickname,
                        R.id.txt_time, R.id.txt_comment}, this);
        recyclerView.setAdapter(commentAdapter);
        scrollListener = new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int lastVisibleItemPosition) {
                // hasMore starts false, so nothing loads by scrolling until a first full page of
                // 20 has arrived.
                if (!commentAdapter.hasLoadingItem() && hasMore) {
                    // The listener passes the adapter's item count, so the next page starts
                    // after the comments already loaded.
                    startRow = lastVisibleItemPosition;
                    commentAdapter.addLoadingItem();
                    // Mode 2 makes updateUI append the page instead of clearing the list.
                    refreshMode = 2;
                    loadComments();
                }
            }
        };
        recyclerView.setOnScrollListener(scrollListener);

        onRefresh();
    }

    @Override
    public void onRefresh() {
        startRow = 0;
        refreshMode = 1;
        loadComments();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The popup is deferred until the window has focus. pendingReply is cleared after showing
        // it, so regaining focus later does not open it again.
        if (hasFocus && pendingReply) {
            Intent intent = getIntent();
            int replyId = -1;
            String replyUserName = "";
            if (intent.hasExtra("reply_id") && intent.hasExtra("reply_name")) {
                replyId = intent.getIntExtra("reply_id", -1);
                replyUserName = intent.getStringExtra("reply_name");
                showReplyDialog(replyId, replyUserName);
                pendingReply = false;
            }
        }
    }

    private void loadComments() {
        EasyMap easyMap = new EasyMap();
        easyMap.put("item_id", itemId);
        easyMap.put("seller_id", sellerId);
        // The page size must match the 20 used in updateUI to decide hasMore.
        easyMap.put("page_size", 20);
        easyMap.put("start_row", startRow);

        RequestManager.getInstance(this).request(HostSet.FIND_ITEM_COMMENTS,
                CommentOldListResult.class, this, easyMap);
    }

    @Override
    public void updateUI(Object result, int type, int code) {
        if (HostSet.FIND_ITEM_COMMENTS.getCode() == type) {
            // The indicator is stopped for both outcomes of a list request.
            refreshLayout.setRefreshing(false);
            if (code == 1) {
                CommentOldListResult commentListResult = (CommentOldListResult) result;
                // 更新评论数量
                int commentCount = commentListResult.pager.getTotal();
                // The header shows the pager's total, not the number of comments loaded so far.
                commentCountText.setText("(共" + commentCount + "条评论)");
                if (refreshMode == 1) {
                    comments.clear();
                }
                comments.addAll(commentListResult.commentOldList);
                // The loading row is removed after the new comments are appended, on every
                // success, including refreshes that never added one.
                commentAdapter.removeLoadingItem();
                // For example, 20 returned sets hasMore true, while 7 returned sets it false. If
                // the total is an exact multiple of 20, one more request is made, returns 0 and
                // stops further loads.
                if (commentListResult.commentOldList.size() < 20) {
                    // 没有更多数据了
                    hasMore = false;
                } else {
                    hasMore = true;
                }
                commentAdapter.notifyDataSetChanged();
            } else {
                // On failure hasMore is left as it was, so scrolling can try the same page again.
                commentAdapter.removeLoadingItem();
                commentAdapter.notifyDataSetChanged();
                showTips((String) result);
            }
        }

        if (HostSet.CREATE_ITEM_COMMENT.getCode() == type) {
            dismissProgress();
            String tips = "";
            if (code == 1) {
                tips = "评论成功";
                if (commentDialog != null && commentDialog.isShowing()) {
                    commentDialog.dismiss();
                }
                // The indicator is shown here because onRefresh only reloads the list.
                refreshLayout.setRefreshing(true);
                onRefresh();
            } else {
                tips = (String) result;
            }
            showTips(tips);
        }

        // The delete request is sent with showProgress, and this branch always dismisses that
        // progress.
        if (HostSet.REMOVE_ITEM_COMMENT.getCode() == type) {
            // The progress from the delete tap is dismissed on success and on failure.
            if (code == 1) {
                // 删除评论成功
                dismissProgress();
                showTips("删除评论成功");
                onRefresh();
            } else {
                dismissProgress();
                showTips((String) result);
            }
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object header, int position) {
        // position indexes comments. The current user is read from SharedPrefs on each bind.
        final CommentOld comment = (CommentOld) comments.get(position);
        // 设置头像
        ImageLoader.getInstance().displayImage(comment.buyerHeadPic,
                holder.images.get(0), ViewUtils.defaultOptions);
        // 处理显示
        String displayName = comment.buyerNickname;
        // A comment written by the current user shows the fixed "me" label instead of the
        // nickname.
        if (SharedPrefs.getUser(this) != null && SharedPrefs.getUser(this).getId() == comment.buyerId) {
            displayName = "我";
        }
        // Without a reply target, the line is just the name. With one, it reads "name 回复 target",
        // and the target is also replaced by the "me" label when it is the current user.
        if (TextUtils.isEmpty(comment.replyToUserNick)) {
            // 没有被回复人信息
            holder.texts.get(0).setText(displayName);
        } else {
            // 有回复人信息
            if (SharedPrefs.getUser(this) != null && comment.replyToUserId == SharedPrefs.getUser(this).getId()) {
                // 是自己
                holder.texts.get(0).setText(displayName + " 回复 " + "我");
            } else {
                // 不是自己
                holder.texts.get(0).setText(displayName + " 回复 " + comment.replyToUserNick);
            }
        }
        holder.texts.get(1).setText(CommonUtils.getTimeAgo(comment.createTime));
        holder.texts.get(2).setText(comment.content);
        // The first extra view is the comment block from the id array. Taps do nothing when no one
        // is logged in. Tapping one's own comment asks to delete it, and tapping anyone else's
        // opens a reply to that commenter.
        holder.others.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = SharedPrefs.getUser(CommentActivity.this);
                if (user == null) {
                    return;
                }

                if (comment.buyerId == user.getId()) {
                    // 可以点击删除
                    final TextAlertDialog alertDialog = new TextAlertDialog(CommentActivity.this);
                    alertDialog.build().setContent("确定删除这条评论吗？")
                            .setSureText("确定");
                    alertDialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm dialog is closed and progress is shown before
                            // REMOVE_ITEM_COMMENT is sent with the comment, item and seller ids.
                            // updateUI dismisses the progress.
                            alertDialog.getDialog().dismiss();
                            showProgress(-1);
                            EasyMap easyMap = new EasyMap();
                            easyMap.put("id", comment.id);
                            easyMap.put("item_id", comment.itemId);
                            easyMap.put("seller_id", comment.sellerId);
                            RequestManager.getInstance(CommentActivity.this)
                                    .request(HostSet.REMOVE_ITEM_COMMENT, EasyMap.class,
                                            CommentActivity.this, easyMap);
                        }
                    });
                    alertDialog.show();
                } else {
                    // 弹出窗口评论该条
                    showReplyDialog(comment.buyerId, comment.buyerNickname);
                }
            }
        });
    }

    /**
     * 弹出回复框
     */
    private void showReplyDialog(int userId, String userName) {
        // A new popup is created for every reply and stored in commentDialog, replacing any
        // earlier reference.
        commentDialog = new ItemCommentPopup(CommentActivity.this, itemId,
                sellerId, userId, userName);
        commentDialog.showAtLocation((View) findViewById(R.id.base_recycler), Gravity.TOP, 0, 0);
        // 显示键盘
        commentDialog.showKeyboard();
    }
}
