/*
 * Shows the signed-in user's own buy-share posts as a paged list under a header with their post
 * count and points, and lets them open, edit or delete each post. loadMyShares requests 10 rows
 * starting at startRow. Pull refresh resets startRow to 0, and a scroll listener moves it to the
 * number of items already held. updateUI then either clears and refills shareItems or appends to
 * it. When the server reports zero posts, the list is hidden and a web page fragment is shown
 * instead. Each row's options button opens a popup; its edit and delete entries carry the post id
 * in their tags and route back to onClick.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.kotlin.activities.PublishActivity;
import com.valvarel.model.ShareIndexItem;
import com.valvarel.model.User;
import com.valvarel.model.result.BuyShareIndexMyResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.WebFragment;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyBuyShareFragment extends BaseFragment implements View.OnClickListener,
        HeaderRecyclerAdapter.OnRecyclerItemBindListener, CustomSwipeRefreshLayout.OnPullRefreshListener {

    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HeaderRecyclerAdapter adapter;

    private FrameLayout fragmentContainer;
    /**
     * Created and added at most once, the first time a reply reports zero posts; later empty
     * replies only show it again.
     */
    private WebFragment emptyFragment;

    private TextView shareCountText;
    private TextView pointCountText;

    /**
     * Replaced each time an options button is tapped. onClick acts on edit or delete only while
     * this popup is still showing.
     */
    private PopupWindow actionPopup;

    /**
     * Backs the adapter directly, so any change here must be followed by a notify call on the
     * adapter.
     */
    private List<Object> shareItems = new ArrayList<Object>();

    /**
     * Set when the scroll listener requests a page. Cleared when a reply with items arrives or a
     * request fails, so scrolling cannot send a second page request while one is outstanding.
     */
    private boolean loadingMore = false;
    private int startRow = 0;  // 分页起始行
    /**
     * Server total from the latest list reply, lowered locally on delete. onItemBind compares
     * positions with it to find the last row.
     */
    private int totalCount;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_buy_share, null);
        fragmentContainer = (FrameLayout) view.findViewById(R.id.fragment);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout.setOnPullRefreshListener(this);
        // The first load goes through pull refresh so it starts at row 0; nothing is requested
        // when there is no user.
        onPullRefresh();
        return view;
    }

    private void loadMyShares() {
        User user = getUser();
        if (user != null) {
            // The page size is fixed at 10; start_row is the offset of the first row requested.
            EasyMap map = EasyMap.call().chainPut("start_row", startRow).chainPut("page_size", 10);
            RequestManager.getInstance(mActivity)
                    .request(HostSet.FIND_MY_SHARES, BuyShareIndexMyResult.class, this, new Object[]{map});
        }
    }

    @Override
    public void onPullRefresh() {
        User user = getUser();
        if (user != null) {
            startRow = 0;
            loadMyShares();
        }
    }

    @Override
    public void onClick(final View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_all:
                // The row's tag holds the post id that onItemBind set.
                intent = new Intent(mActivity, BuyShareDetailActivity.class);
                intent.putExtra("extra_id", (int) v.getTag());
                go(intent);
                break;
            case R.id.txt_delete:
                if (actionPopup != null && actionPopup.isShowing()) {
                    actionPopup.dismiss();

                    final TextAlertDialog alertDialog = new TextAlertDialog(mActivity);
                    alertDialog.build().setContent("确定删除这条晒单吗？").setSureText("确定");
                    alertDialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.getDialog().dismiss();
                            dismissProgress();
                            // the share id is carried by the delete option, not by the confirm button
                            int id = (int) v.getTag();

                            // The post is removed from the local list, and the count lowered,
                            // before the delete request is sent, without waiting for its reply.
                            // The break ends the loop right after the removal, so iteration does
                            // not continue over the changed list.
                            for (Object shareItem : shareItems) {
                                if (((ShareIndexItem) shareItem).buyShare.id == id) {
                                    shareItems.remove(shareItem);
                                    totalCount--; // 总数
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }

                            RequestManager.getInstance(getActivity())
                                    .request(HostSet.REMOVE_SHARE, EasyMap.class, MyBuyShareFragment.this,
                                            new Object[]{EasyMap.call().chainPut("id", id)});
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.txt_edit:
                if (actionPopup != null && actionPopup.isShowing()){
                    actionPopup.dismiss();
                    // Passes the post id so the publish screen opens that post.
                    intent = new Intent(getActivity(), PublishActivity.class);
                    intent.putExtra("id", (int) v.getTag());
                    go(intent);
                }
                break;
        }
    }

    @Override
    public void updateUI(Object obj, int requestId, int errorCode) {
        if (requestId == HostSet.FIND_MY_SHARES.getCode()) {
            dismissProgress();

            if (errorCode == 1) {

                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                BuyShareIndexMyResult result = (BuyShareIndexMyResult) obj;

                // Each successful reply overwrites totalCount, including any local decrements made
                // by deletes.
                totalCount = result.pager.getTotal();

                // Zero posts swaps the list for the empty-state page; any other total shows the
                // list.
                if (totalCount == 0) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    fragmentContainer.setVisibility(View.VISIBLE);

                    if (emptyFragment == null) {
                        emptyFragment = new WebFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "http://m.shop.example/find/none.html");
                        emptyFragment.setArguments(bundle);
                        getChildFragmentManager().beginTransaction().add(R.id.fragment, emptyFragment)
                                .commit();
                    }
                    // On later zero-count replies only this show transaction takes effect, because
                    // the fragment was already added.
                    getChildFragmentManager().beginTransaction().show(emptyFragment).commit();
                } else {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    // The adapter, header and scroll listener are set up only on the first
                    // non-empty reply, so the header counts reflect that reply.
                    if (adapter == null) {
                        adapter = new HeaderRecyclerAdapter(shareItems, R.layout.item_buy_share_my, new int[]{
                                R.id.ll_all, R.id.rl_pic, R.id.image_headpic, R.id.image_selected,
                                R.id.image_action, R.id.txt_type, R.id.txt_des, R.id.txt_goods,
                                R.id.txt_comment_count, R.id.txt_zan_count, R.id.txt_view_count, R.id.txt_time
                        }, this);

                        adapter.setHeaderView(buildHeaderView(result));
                        recyclerView.setAdapter(adapter);
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                // Asks for the next page when the last item is fully visible while
                                // scrolling down. startRow becomes the number of items held, so
                                // with 10 loaded the next request starts at row 10.
                                if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dy > 0 &&
                                        !loadingMore) {
                                    loadingMore = true;
                                    startRow = shareItems.size();
                                    loadMyShares();
                                }
                            }
                        });
                    }

                    // An empty page leaves loadingMore set, so further scrolling sends no new
                    // request. Otherwise startRow 0 marks a first load or refresh, which replaces
                    // the old items instead of appending.
                    if (result.indexItemList.size() > 0) {
                        loadingMore = false; // 加载完成
                        if (startRow == 0) shareItems.clear();
                        shareItems.addAll(result.indexItemList);
                        adapter.notifyDataSetChanged();
                    }
                }

            } else {
                loadingMore = false;
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                // On failure, the reply object's string form is shown as a tip.
                showTips(obj.toString());
            }
        }
    }

    @Override
    public void onPullStateChanged(boolean isAppBarLayoutOffset) {

    }

    @Override
    public void onLoadMore(int lastVisibleItemPosition) {

    }

    private View buildHeaderView(BuyShareIndexMyResult result) {

        // Inflated without a parent, so its layout params are set explicitly below: full activity
        // width and 80dp high.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.item_buy_share_my_header, null);

        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(mActivity),
                ViewUtils.dpToPx(mActivity, 80.0F)));

        User user = getUser();

        // The avatar is loaded only when a user is signed in; otherwise the view is left as
        // inflated.
        if (user != null) {
            ImageView headView = (ImageView) headerView.findViewById(R.id.circle_pic);

            ImageLoader.getInstance().displayImage(
                    user.getHeadUrl(), headView, ViewUtils.defaultOptions);
        }

        shareCountText = (TextView) headerView.findViewById(R.id.txt_share_count);
        // Font tags give the label and the number different colors. The post count is the pager
        // total of the reply that built the header.
        shareCountText.setText(Html.fromHtml("<font color='#9b9b9b'>发布</font>" +
                "<font color='#4a4a4a'>" + result.pager.getTotal() + "</font>"));

        pointCountText = (TextView) headerView.findViewById(R.id.txt_point_count);
        pointCountText.setText(Html.fromHtml("<font color='#9b9b9b'>获得</font>" +
                "<font color='#4a4a4a'>" + result.shareScoreTotal + "</font>" +
                "<font color='#9b9b9b'>积分</font>"));

        return headerView;
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object t, int position) {

        // Reads from shareItems by position rather than from t, so position must index shareItems.
        final ShareIndexItem shareItem = (ShareIndexItem) shareItems.get(position);

        // Tagging the view with the post id lets onClick read it back when it opens the detail
        // screen.
        holder.others.get(0).setTag(shareItem.buyShare.id);
        holder.others.get(0).setOnClickListener(this); // 查看详情

        // Position is compared with the server total, not the loaded count, so the 150dp margin
        // appears only once the final page is loaded. With totalCount 25, only position 24 gets
        // it.
        if (position == totalCount - 1) { // 列表最后一条数据的bottom边距
            ((LinearLayout.LayoutParams) holder.others.get(0).getLayoutParams()).bottomMargin =
                    ViewUtils.dpToPx(mActivity, 150.0F);
        } else { // 其余数据无bottom边距
            ((LinearLayout.LayoutParams) holder.others.get(0).getLayoutParams()).bottomMargin = 0;
        }

        // The picture area is a square 10dp narrower than the screen. On a 1080px-wide screen at
        // 3x density, that is 1080 - 30 = 1050px per side.
        int width = ViewUtils.getActivityScreenWidth(mActivity) - ViewUtils.dpToPx(mActivity, 10.0F);

        // 设置图片RelativeLayout两边剩余空间均等并正方形
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) holder.others.get(1).getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        holder.others.get(1).setLayoutParams(layoutParams);

        ImageLoader.getInstance().displayImage(shareItem.buyShare.firstPic, holder.images.get(0), ViewUtils.defaultOptions);

        if (shareItem.buyShare.recommendLevel == 2) { // 对号（精华）
            holder.images.get(1).setVisibility(View.VISIBLE);
        } else {
            holder.images.get(1).setVisibility(View.GONE);
        }

        if (shareItem.buyShare.type == 1) { // 晒单推荐
            holder.texts.get(0).setVisibility(View.VISIBLE);
            holder.texts.get(0).setText("晒单推荐");
            holder.texts.get(0).setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_type_left_line_orange,
                    0, 0, 0);
        } else {
            holder.texts.get(0).setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(shareItem.buyShare.description)) {
            holder.texts.get(1).setVisibility(View.GONE);
        } else {
            holder.texts.get(1).setVisibility(View.VISIBLE);
            holder.texts.get(1).setText(shareItem.buyShare.description);
        }

        if (shareItem.buyShare.productCount > 0) {
            holder.texts.get(2).setVisibility(View.VISIBLE);
            holder.texts.get(2).setText(shareItem.buyShare.productCount + "件关联商品");
        } else {
            holder.texts.get(2).setVisibility(View.GONE);
        }

        // The comment, like and view counts all pass through formatCountWan. The like icon
        // switches to the red variant when the user has liked the post.
        holder.texts.get(3).setText(CommonUtils.formatCountWan(shareItem.commentCount));
        holder.texts.get(4).setText(CommonUtils.formatCountWan(shareItem.likeCount));
        if (shareItem.isLike) {
            holder.texts.get(4).setCompoundDrawablesWithIntrinsicBounds(R.drawable.zan_red, 0, 0, 0);
        } else {
            holder.texts.get(4).setCompoundDrawablesWithIntrinsicBounds(R.drawable.zan, 0, 0, 0);
        }
        holder.texts.get(5).setText(CommonUtils.formatCountWan(shareItem.viewCount));
        holder.texts.get(6).setText(CommonUtils.formatDate(shareItem.buyShare.updateTime,
                "MM-dd HH:mm"));

        holder.images.get(2).setOnClickListener(new View.OnClickListener() { // 编辑/删除选项框
            @Override
            public void onClick(View v) {
                // A fresh options layout is inflated on each tap, and both entries are tagged with
                // this row's post id, which onClick reads back.
                View view = mActivity.getLayoutInflater().inflate(R.layout.share_action, null);
                view.findViewById(R.id.txt_edit).setTag(shareItem.buyShare.id);
                view.findViewById(R.id.txt_edit).setOnClickListener(MyBuyShareFragment.this);
                view.findViewById(R.id.txt_delete).setTag(shareItem.buyShare.id);
                view.findViewById(R.id.txt_delete).setOnClickListener(MyBuyShareFragment.this);
                // The popup is focusable and closes on outside touches. A background drawable is
                // set because older platform versions dismiss on outside touch only when one is
                // present. The popup is shifted 30dp left and 15dp up from the button.
                actionPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                actionPopup.setOutsideTouchable(true);
                actionPopup.setBackgroundDrawable(new BitmapDrawable());
                actionPopup.showAsDropDown(v, -ViewUtils.dpToPx(mActivity, 30.0F), -ViewUtils.dpToPx(mActivity, 15.0F));
            }
        });
    }
}
