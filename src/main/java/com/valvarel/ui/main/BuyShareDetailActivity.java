/*
 * Shows one share's detail, loaded by the "extra_id" intent extra. A footer shows comment, like
 * and view counts, and there is a share-link action and a scroll-to-top image. onRefresh fetches
 * the share. The first success builds BuyShareDetailAdapter and adds a scroll listener, and later
 * successes only replace the adapter's data. That listener pages in recommended products when the
 * list end is reached, and shows the top image once the user is past the first few items. Liking,
 * commenting and sharing need a logged-in user, and a comment created or removed reloads the whole
 * share.
 */
package com.valvarel.ui.main;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.BuyShareDetailAdapter;
import com.valvarel.model.result.GetShareResult;
import com.valvarel.model.result.ShareResult;
import com.valvarel.model.result.TopicListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ShareManager;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ShareCommentPopup;

public class BuyShareDetailActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private int shareId;
    /**
     * Latest loaded share. It is null until the first GET_SHARE success, which is also when the
     * footer listeners that read it are attached.
     */
    private GetShareResult shareResult;
    private BuyShareDetailAdapter adapter;
    private TextView commentCountView, likeCountView, viewCountView;
    private ImageView topImage;

    private ShareCommentPopup replyPopup;

    private ShareManager shareDialog;

    private LinearLayoutManager layoutManager;

    /**
     * True while a recommended-products page is in flight. It is cleared only when a non-empty
     * page arrives, so an empty page ends further loading.
     */
    private boolean loadingMore = false;
    /**
     * Offset for recommended products. It is taken from the adapter's total count on load-more and
     * reset to 0 after each share reload.
     */
    private int startRow = 0;

    /**
     * Read from "extra_anchor". A value of 1 asks for a single scroll past the share content after
     * the load, and then it is reset to 0.
     */
    private int anchorPosition = 0;

    /**
     * Reads shareResult, so it may only run after a share has loaded.
     */
    private void updateLikeIcon() {
        if (shareResult.isLike) {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zan_red, 0, 0, 0);
        } else {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zan, 0, 0, 0);
        }
    }

    private void loadRecommendProducts() {
        EasyMap easyMap = EasyMap.call().chainPut("share_id", shareId)
                .chainPut("start_row", startRow)
                .chainPut("page_size", 20);
        RequestManager.getInstance(this).sendRequest(HostSet.RECOMMEND_PRODUCTS_FOR_SHARE, TopicListResult.class, this, easyMap);
    }

    public void showReplyPopup(int replyToUserId, String replyUserName) {
        replyPopup = new ShareCommentPopup(this, shareId, replyToUserId, replyUserName);
        replyPopup.showAtLocation(swipeRefresh, Gravity.TOP, 0, 0);
        replyPopup.showKeyboard();
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("晒单详情");
        shareDialog = new ShareManager(this);
        // The right-hand action bar image is routed to this activity's onClick.
        setRightImg(R.drawable.zhuan_icon_n).setOnClickListener(this);
        setContentView(R.layout.activity_buy_share_detail);
        shareId = getIntent().getIntExtra("extra_id", -1);
        anchorPosition = getIntent().getIntExtra("extra_anchor", 0);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
                R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        commentCountView = (TextView) findViewById(R.id.txt_comment_count);
        likeCountView = (TextView) findViewById(R.id.txt_zan_count);
        viewCountView = (TextView) findViewById(R.id.txt_view_count);
        topImage = (ImageView) findViewById(R.id.image_top);
        topImage.setOnClickListener(this);
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_right_img:
                // Sharing needs a logged-in user, and otherwise the login prompt appears. The link
                // request's response arrives as FIND_SHARE_URL, which dismisses the progress.
                if (SharedPrefs.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(swipeRefresh, Gravity.CENTER, 0, 0);
                } else {
                    showProgress(-1);
                    RequestManager.getInstance(this).sendRequest(HostSet.FIND_SHARE_URL, ShareResult.class, this,
                            EasyMap.call().chainPut("object_id", shareId).chainPut("source", 5));
                }
                break;
            case R.id.txt_comment_count:
                // This case can only be reached after a share loads, because updateUI is where
                // this view gets its click listener.
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation(swipeRefresh, Gravity.BOTTOM, 0, 0);
                } else {
                    showReplyPopup(-1, "");
                }
                break;
            case R.id.txt_zan_count:
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation(swipeRefresh, Gravity.BOTTOM, 0, 0);
                } else {
                    // Sends a cancel or a create based on the current flag. It then flips the flag
                    // and the icon at once, before any response, and leaves the like count text
                    // unchanged.
                    EasyMap easyMap = EasyMap.call().chainPut("share_id", shareResult.buyShare.id);
                    if (shareResult.isLike) {
                        RequestManager.getInstance(this)
                                .sendRequest(HostSet.CANCEL_SHARE_LIKE, EasyMap.class, this, easyMap);
                    } else {
                        RequestManager.getInstance(this)
                                .sendRequest(HostSet.CREATE_SHARE_LIKE, EasyMap.class, this, easyMap);
                    }
                    shareResult.isLike = !shareResult.isLike;
                    updateLikeIcon();
                }
                break;
            case R.id.image_top:
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the whole share. Pull-to-refresh and the comment create and remove results also
        // call it.
        EasyMap easyMap = EasyMap.call()
                .chainPut("id", shareId);
        RequestManager.getInstance(this)
                .sendRequest(HostSet.GET_SHARE, GetShareResult.class, this, easyMap);
    }

    @Override
    public void updateUI(Object caller, int taskCode, int type) {
        if (taskCode == HostSet.GET_SHARE.getCode()) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            if (type == 1) {
                shareResult = (GetShareResult) caller;
                // The adapter and scroll listener are created only once, so repeated refreshes do
                // not stack listeners.
                if (adapter == null) {
                    adapter = new BuyShareDetailAdapter(this, shareResult);
                    recyclerView.setAdapter(adapter);
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Fires only when the last item is fully visible and the user scrolls
                            // down (dy > 0). loadingMore keeps a second request from starting
                            // before the first one is answered.
                            if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                                if (dy > 0) {
                                    if (!loadingMore) {
                                        loadingMore = true;
                                        // The adapter's total count becomes the next start_row.
                                        startRow = adapter.getTotalCount();
                                        loadRecommendProducts();
                                    }
                                }
                            }
                            // The top image appears once the first visible position passes 6 and
                            // hides otherwise. The isShown checks skip repeated visibility
                            // changes.
                            if (layoutManager.findFirstVisibleItemPosition() > 6) {
                                if (topImage.isShown()) return;
                                topImage.setVisibility(View.VISIBLE);
                            } else {
                                if (!topImage.isShown()) return;
                                topImage.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    adapter.setData(shareResult);
                    adapter.notifyDataSetChanged();
                }
                if (anchorPosition == 1) {
                    // Scrolls to the position at content size + 1, for example position 4 when
                    // there are 3 content entries. anchorPosition is then reset so a later refresh
                    // does not jump again.
                    recyclerView.scrollToPosition(shareResult.shareContentList.size() + 1);
                    anchorPosition = 0;
                }
                commentCountView.setText(CommonUtils.formatCountWan(shareResult.commentCount));
                commentCountView.setOnClickListener(this);
                likeCountView.setText(CommonUtils.formatCountWan(shareResult.likeCount));
                likeCountView.setOnClickListener(this);
                updateLikeIcon();
                viewCountView.setText(CommonUtils.formatCountWan(shareResult.viewCount));
                // Reset so the next load-more takes its offset from the adapter again.
                startRow = 0;
            } else {
                showTips(caller.toString());
            }
        }

        // Only successful pages are handled. A non-empty page is appended and allows the next
        // load-more.
        if (taskCode == HostSet.RECOMMEND_PRODUCTS_FOR_SHARE.getCode()
                && type == 1) {
            TopicListResult result = (TopicListResult) caller;
            if (result.getList().size() > 0) {
                loadingMore = false;
                adapter.appendTopics(result.getList());
            }
        }


        // On success the reply popup is closed and the share is reloaded with the spinner showing.
        // Otherwise the error message from caller is shown.
        if (HostSet.CREATE_SHARE_COMMENT.getCode() == taskCode) {
            dismissProgress();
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
        // Removal result. Success reloads the share so its comments and counts follow.
        if (HostSet.REMOVE_SHARE_COMMENT.getCode() == taskCode) {
            if (type == 1) {
                dismissProgress();
                showTips("删除评论成功");
                onRefresh();
            } else {
                showTips((String) caller);
            }
        }

        // Response to the share-link request from the right action bar image. Success opens the
        // share menu anchored on the swipe layout.
        if (taskCode == HostSet.FIND_SHARE_URL.getCode()) {
            dismissProgress();
            if (type == 1) {
                ShareResult result = (ShareResult) caller;
                shareDialog.showShareMenu(result.shareInfo, swipeRefresh);
            } else {
                showTips("获取分享链接失败");
            }
        }
    }
}
