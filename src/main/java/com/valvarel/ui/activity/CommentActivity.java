/*
 * Lists the comments on one item, with pull-to-refresh and paged loading. A reply popup opens
 * either from a tapped comment or automatically when the screen is launched with reply_id and
 * reply_name extras. onRefresh resets the paging and calls loadComments. updateUI handles that
 * list reply and the replies for creating and removing comments, each of which re-runs onRefresh
 * on success. The automatic popup waits until the window gains focus, tracked by replyPending.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.EndlessScrollListener;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.adapter.ItemAdapter.ItemBinder;
import com.valvarel.model.Comment;
import com.valvarel.model.result.CommentListResult;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.ReplyPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		ItemBinder {

	private int itemId;
	private int sellerId;

	private TextView countView;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	ItemAdapter adapter;
	private EndlessScrollListener scrollListener;
	private List<Object> comments = new ArrayList<Object>();
	int startRow = 0;
	int pageNo = 1;
	boolean hasMore;
	private ReplyPopup dialog;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setTitle("全部评论");
		setContentView(R.layout.activity_comment);
		Intent intent = getIntent();
		// Both ids fall back to -1 when the extras are missing. They are sent unchanged in every
		// request and passed to ReplyPopup.
		itemId = intent.getIntExtra("ITEM_ID", -1);
		sellerId = intent.getIntExtra("USER_ID", -1);
		if(intent.hasExtra("reply_id") && intent.hasExtra("reply_name")) {
			// The popup is not opened here; onWindowFocusChanged opens it once the window has
			// focus.
			replyPending = true;
		}
		countView = (TextView) findViewById(R.id.txt_comment_count);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
		recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
				R.color.swipe_c, R.color.swipe_d);
		refreshLayout.setOnRefreshListener(this);
		// The adapter is built up front over the shared comments list, so updateUI only mutates
		// that list and notifies.
		adapter = new ItemAdapter(comments, R.layout.view_comment_item,
				new int[] { R.id.ll_comment, R.id.image_head,
						R.id.txt_nickname, R.id.txt_time, R.id.txt_comment },
				this);
		recyclerView.setAdapter(adapter);
		scrollListener = new CommentScrollListener(this);
		recyclerView.setOnScrollListener(scrollListener);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// startRow 0 together with pageNo 1 marks a fresh load, which makes updateUI clear the
		// list before appending.
		startRow = 0;
		pageNo = 1;
		loadComments();
	}

	final void loadComments() {
		EasyMap map = new EasyMap();
		map.put("item_id", itemId);
		map.put("seller_id", sellerId);
		// This page size must match the 20 that updateUI compares against when setting hasMore.
		map.put("page_size", 20);
		map.put("start_row", startRow);
		RequestSender.getInstance(this).send(HostSet.FIND_ITEM_COMMENTS,
				CommentListResult.class, this, map);
	}

	@Override
	public void bindItem(com.valvarel.adapter.ItemAdapter.ItemHolder holder,
			Object item, int pos) {
		final Comment comment = (Comment) comments.get(pos);
		ImageLoader.getInstance().displayImage(
				comment.buyerHeadPic,
				holder.imageViews.get(0),
				DisplayUtil.imageOptions);
		String nickname = comment.buyerNickname;
		// The current user's own comments show 我 as the nickname, and replies addressed to the
		// current user end in 回复 我. With no logged-in user, the stored nicknames are shown
		// unchanged.
		if (UserManager.getUser(this) != null
				&& UserManager.getUser(this).getId() == comment.buyerId) {
			nickname = "我";
		}
		if (TextUtils.isEmpty(comment.replyToUserNick)) {
			holder.textViews.get(0).setText(nickname);
		} else {
			if (UserManager.getUser(this) != null
					&& comment.replyToUserId == UserManager.getUser(this).getId()) {
				holder.textViews.get(0).setText(nickname + " 回复 我");
			} else {
				holder.textViews.get(0).setText(
						nickname + " 回复 " + comment.replyToUserNick);
			}
		}
		holder.textViews.get(1).setText(PriceFormatter.formatTime(comment.createTime));
		holder.textViews.get(2).setText(comment.content);
		// Every bind attaches a new ReplyClickListener carrying this row's comment.
		holder.views.get(0).setOnClickListener(new ReplyClickListener(this, comment));
	}

	private boolean replyPending = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus can be gained many times, so clearing replyPending makes the popup open at most
		// once per launch.
		if(hasFocus && replyPending) {
			Intent intent = getIntent();
			if(intent.hasExtra("reply_id") && intent.hasExtra("reply_name")) {
				showReplyDialog(intent.getIntExtra("reply_id", -1),intent.getStringExtra("reply_name"));
				replyPending = false;
			}
		}
	}

	final void showReplyDialog(int replyId, String replyName) {
		dialog = new ReplyPopup(this, itemId, sellerId, replyId, replyName);
		dialog.showAtLocation(findViewById(R.id.base_recycler), Gravity.TOP, 0,
				0);
		dialog.focusInput();
	}
	
	@Override
	public void updateUI(Object data, int tag, int code) {
		if (HostSet.FIND_ITEM_COMMENTS.getCode() == tag) {
			// The spinner is stopped whether the load succeeded or failed.
			refreshLayout.setRefreshing(false);
			if (code == 1) {
				CommentListResult clr = (CommentListResult) data;
					int total = clr.pager.getTotal();
					countView.setText("(共" + total + "条评论)");
					if (pageNo == 1) {
						comments.clear();
					}
					comments.addAll(clr.commentList);
					adapter.finishLoading();
					// A short page means no more rows. For example, if exactly 20 come back,
					// hasMore is true even when none remain, and the next load returns 0 rows and
					// sets it to false.
					if (clr.commentList.size() < 20) {
						hasMore = false;
					}
					else {
						hasMore = true;
					}
					adapter.notifyDataSetChanged();
				}
			else {
				showTips((String) data);
			}
		}

		if (HostSet.CREATE_ITEM_COMMENT.getCode() == tag) {
			dismissProgress();
			if (code == 1) {
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// After a successful post the popup closes and the list reloads from the first
				// page, with the spinner turned on by code because the user did not pull.
				refreshLayout.setRefreshing(true);
				onRefresh();
				showTips("评论成功");
			}
			else {
				showTips((String) data);
			}
		}
		if (HostSet.REMOVE_ITEM_COMMENT.getCode() == tag) {
			if (code == 1) {
				dismissProgress();
				showTips("删除评论成功");
				onRefresh();
			}
			else {
				showTips((String) data);
			}
		}
	}

}
