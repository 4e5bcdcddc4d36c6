/*
 * Shows a paged feed of topics for one topic id. Each row is a resized cover image followed by one
 * view per goods item and a trailing "more" view. A load starts from the "id" argument in mainCode
 * or from setTopicId, and loadTopics sends the current pageOffset and pageSize. The scroll
 * listener advances pageOffset and adds a loading placeholder while totalCount allows more.
 * updateUI drops topics with no goods, then replaces the list when the offset is 0 and appends to
 * it otherwise. On failure it rolls back a pending page step.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Order;
import com.valvarel.model.result.DiscoveryResult;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 发现 - 专题列表
 *
 */
public class TopicFeedFragment extends BaseFragment
        implements View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener, CustomSwipeRefreshLayout.OnPullRefreshListener {

    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private HeaderRecyclerAdapter adapter;
    private int pageOffset = 0;  // 参数起始位置
    private int pageSize = 10;  // 请求数量
    /**
     * The server's total from the last successful reply; it is the upper bound the scroll listener
     * checks before asking for another page.
     */
    private int totalCount = 0;
    /**
     * Passed to the adapter when it is built and then changed in place before each
     * notifyDataSetChanged.
     */
    private List<Object> items = new ArrayList<>();
    private int topicId = 0;

    private void loadTopics() {
        // Sends the paging window plus the topic id; updateUI handles the reply.
        RequestManager.getInstance(getActivity()).request(HostSet.FIND_DISCOVER_TOPICS, DiscoveryResult.class, this, EasyMap.callListParam(pageOffset, pageSize).chainPut("id", topicId));
    }

    @Override
    public void onPullRefresh() {
        // Resetting the offset to 0 makes updateUI replace the list instead of appending to it.
        pageOffset = 0;
        loadTopics();
    }

    @Override
    public void onPullStateChanged(boolean pulling) {

    }

    @Override
    public void onLoadMore(int index) {

    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int position) {
        final FindOrdersResult result = (FindOrdersResult) data;

        // 图片点击监听器
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(result.getTopic().getTargetUrl())) {
                    go(new Intent(getActivity(), JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, result.getTopic().getTargetUrl()));
                } else {
                    go(new Intent(getActivity(), TopicActivity.class).putExtra("topic_id", result.getTopic().getId()));
                }
            }
        };

        // 专题封面
        final int type = result.getTopic().getObjectType();
        int screenWidth = ViewUtils.getScreenSize(getActivity()).x;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.images.get(0).getLayoutParams();
        params.width = screenWidth;
        // The cover fills the screen width at a 75:37 ratio with integer division: 1080 px wide
        // gives 1080*37/75 = 532 px high.
        params.height = screenWidth * 37 / 75;
        holder.images.get(0).setLayoutParams(params);
        // The image URL is built for the exact width and height just set on the view.
        ImageLoader.getInstance().displayImage(CommonUtils.buildImageUrl(result.getTopic().getPicUrl(), params.width, params.height, 1), holder.images.get(0), ViewUtils.defaultOptions);
        holder.images.get(0).setOnClickListener(clickListener);

        // 商品列表
        LinearLayout orderList = (LinearLayout) holder.others.get(0);
        // The holder is recycled, so old goods views must be removed or they would pile up on
        // every rebind.
        orderList.removeAllViews();
        for (Order order : result.getOrders()) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.view_discover_sub_goods, null);
            ImageView picture = (ImageView) itemView.findViewById(R.id.discover_sub_goods_picture);
            View title = itemView.findViewById(R.id.discover_sub_goods_title);
            TextView price = (TextView) itemView.findViewById(R.id.discover_sub_goods_price);
            TextView priceX = (TextView) itemView.findViewById(R.id.discover_sub_goods_pricex);
            View subGoodsNew = itemView.findViewById(R.id.discover_sub_goods_new);
            title.setVisibility(View.GONE);
            if (type == 6) {
                ImageLoader.getInstance().displayImage(order.getFirstPic(), picture, ViewUtils.defaultOptions);
            } else {
                ImageLoader.getInstance().displayImage(order.getFirstPic(), picture, ViewUtils.defaultOptions);
            }
            // The (int) casts drop any fractional part before formatting.
            price.setText(CommonUtils.formatPriceYuanInt((int) order.getPrice()));
            priceX.setText(CommonUtils.formatPriceYuanInt((int) order.getExPrice()));
            // setFlags replaces every paint flag, which is why anti-aliasing is switched back on
            // right after.
            priceX.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  // 中划线
            priceX.getPaint().setAntiAlias(true);  // 抗锯齿

            // getIsNew can be null, and checking it first keeps the comparison from unboxing a
            // null.
            if (order.getIsNew() != null && order.getIsNew() == 1) {
                subGoodsNew.setVisibility(View.VISIBLE);
            } else {
                subGoodsNew.setVisibility(View.GONE);
            }

            // 跳转商品
            View subGoods = itemView.findViewById(R.id.discover_sub_goods);
            // The tag carries the product id, owner id, type, topic id and topic name, which
            // onClick needs to pick and fill the target screen.
            subGoods.setTag(EasyMap.call().chainPut("pid", order.getId()).chainPut("uid", order.getUserId()).chainPut("type", type).chainPut("tid", result.getTopic().getId()).chainPut("name", result.getTopic().getName()));
            subGoods.setOnClickListener(this);
            orderList.addView(itemView);
        }

        // 更多
        View subMore = getActivity().getLayoutInflater().inflate(R.layout.view_discover_sub_more, null);
        subMore.findViewById(R.id.discover_sub_more).setOnClickListener(clickListener);
        orderList.addView(subMore);
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
        // A new id starts a load only before the first successful reply. After the adapter exists,
        // the id is stored and takes effect on the next pull refresh.
        if (adapter == null) {
            onPullRefresh();
        }
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_sub, container, false);

        emptyView = view.findViewById(R.id.nothing);
        loadingView = view.findViewById(R.id.loading);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.discover_sub_swipe);
        recyclerView = (RecyclerView) view.findViewById(R.id.discover_sub_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeRefreshLayout.setOnPullRefreshListener(this);

        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            protected void onLoadMore(int lastvisibleItem) {
                // Loads the next page only when no placeholder is pending and more items remain.
                // With size 10 and a total of 25, pages load at offsets 10 and 20, then 20+10 < 25
                // fails and paging stops.
                if (!adapter.hasLoadingItem() && (pageOffset + pageSize) < totalCount) {
                    pageOffset += pageSize;
                    adapter.addLoadingItem();
                    loadTopics();
                }
            }
        });

        Bundle data = getArguments();
        if (data != null) {
            // A missing "id" reads as 0. Without arguments no load starts here, and setTopicId has
            // to start it.
            topicId = data.getInt("id");
            onPullRefresh();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.discover_sub_more:
            case R.id.discover_sub_picture:
                intent = new Intent(getActivity(), TopicActivity.class).putExtra("topic_id", (int) view.getTag());
                break;
            case R.id.discover_sub_goods:
                final EasyMap item = (EasyMap) view.getTag();
                // Type 6 opens the group-buy detail with post and user ids. Other types open the
                // goods page with a referral list holding one "tid_name" entry, for example "7_X"
                // for topic 7.
                if (item.getInt("type", 0) == 6) {
                    // 跳转拼团详情
                    intent = new Intent(getActivity(), GrouponDetailNewActivity.class)
                            .putExtra("post_id", item.getInt("pid", 0))
                            .putExtra("user_id", item.getInt("uid", 0));
                } else {
                    intent = new Intent(getActivity(), GoodsActivity.class)
                            .putExtra("extra_goods_id", item.getInt("pid", 0))
                            .putExtra("extra_refer", "PageTopicList");
                    ArrayList refers = new ArrayList();
                    refers.add(item.getInt("tid", 0) + "_" + item.getString("name"));
                    intent.putExtra("extra_key", refers);
                }
                break;
            default:
                // Views with other ids open nothing.
                return;
        }
        go(intent);
    }

    @Override
    public void updateUI(Object data, int requestCode, int errorCode) {
        if (requestCode == HostSet.FIND_DISCOVER_TOPICS.getCode()) {
            if (errorCode == 1) {
                DiscoveryResult discoveryResult = (DiscoveryResult) data;
                totalCount = discoveryResult.getPager().getTotal();

                // 删除没有相关商品的专题
                Iterator<FindOrdersResult> iterator = discoveryResult.getList().iterator();
                while (iterator.hasNext()) {
                    FindOrdersResult result = iterator.next();
                    if (result == null || result.getOrders().size() == 0) {
                        iterator.remove();
                    }
                }

                // The first page replaces the list. Later pages first drop the placeholder the
                // scroll listener added, then append the new rows.
                if (pageOffset == 0) {
                    items.clear();
                } else {
                    adapter.removeLoadingItem();
                }
                items.addAll(discoveryResult.getList());
                // The empty view reflects the whole list, not just this page.
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                if (adapter == null) {
                    adapter = new HeaderRecyclerAdapter(items, R.layout.item_discover_sub, new int[]{R.id.discover_sub_picture, R.id.discover_sub_scroll}, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A failed later page removes its placeholder and steps the offset back, so the
                // next scroll asks for the same page again.
                if (pageOffset > 0 && adapter != null && adapter.hasLoadingItem()) {
                    adapter.removeLoadingItem();
                    pageOffset -= pageSize;
                }
                showTips(data.toString());
            }
        }

        // Runs for every reply, whatever its request code, so the first-load indicator and the
        // pull spinner always stop.
        loadingView.setVisibility((View.GONE));
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
