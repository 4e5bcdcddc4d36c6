/*
 * Shows the user's submitted product links as a paged list, with a swipe action to delete a row
 * and a text field to send a new link. The initial load, a pull refresh and a successful link
 * submission all go through onPullRefresh. Reaching the end of the list requests the next page of
 * 20. Replies arrive in updateUI: a reply for row 0 replaces wantBuyItems, and a later page is
 * appended to it. The adapter, the swipe-menu handler and the scroll listener all read that one
 * list directly. Each row's look is chosen from the item's status code.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.valvarel.R;
import com.valvarel.model.Product;
import com.valvarel.model.WantBuyItem;
import com.valvarel.model.event.EventWantBuy;
import com.valvarel.model.result.FindUrlsResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.WantBuyStatusView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class WantBuyListFragment extends BaseFragment
  implements CustomSwipeRefreshLayout.OnPullRefreshListener
{

    /**
     * Its listener is this fragment, so a pull gesture calls onPullRefresh, and updateUI turns the
     * indicator off when a page reply arrives.
     */
    private CustomSwipeRefreshLayout refreshLayout;
    private SwipeMenuListView listView;
    private WantBuyAdapter adapter;
    /**
     * Offset sent as start_row. When a reply arrives, 0 means it replaces the list and any other
     * value means it is appended.
     */
    private int startRow = 0;
    /**
     * Guards against overlapping page requests. It is set when a load starts and reset when a
     * page comes back non-empty or the request fails, so an empty page stops any further
     * end-of-list loads until a refresh brings rows.
     */
    private boolean loadingMore = false;
    /**
     * Counts page requests; only the answer to the latest one is shown.
     */
    private int pageRequest = 0;
    private EditText urlEdit;

    /**
     * Backing list for the adapter. Row positions in the list view map one to one onto indexes
     * here, which the swipe-menu handler relies on when it removes by position.
     */
    private List<WantBuyItem> wantBuyItems = new ArrayList<>();

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_want_buy_list, null);
        urlEdit = (EditText) view.findViewById(R.id.edit_url);
        // Only the IME send action is handled. Returning true for it marks the action as consumed,
        // and any other action is left to the default handling.
        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String url = v.getText().toString().trim();
                    // The text is trimmed first, so input that is only spaces counts as empty and
                    // only shows a tip.
                    if(TextUtils.isEmpty(url)){
                        showTips("请输入海外网站商品链接");
                        return true;
                    }

                    // The reply comes back through this fragment's updateUI under the CREATE_URLS
                    // type.
                    RequestManager.getInstance(mActivity).request(HostSet.CREATE_URLS, EasyMap.class,
                            WantBuyListFragment.this, url);
                    return true;
                }
                return false;
            }
        });
        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setOnPullRefreshListener(WantBuyListFragment.this);
        listView = (SwipeMenuListView) view.findViewById(R.id.listView);
        adapter = new WantBuyAdapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With an empty list, 0 + 0 >= 0 would hold, so this check keeps an empty list
                // from triggering page loads.
                if (totalItemCount > 0) {
                    // True once the last row is on screen. For example, first 15, visible 6, total
                    // 20 gives 21 >= 20, so a load starts.
                    if ((firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        if (!loadingMore) {
                            loadingMore = true;
                            // The next page starts at the number of rows already held. With 20
                            // rows, start_row becomes 20.
                            startRow = wantBuyItems.size();
                            loadWantBuyList();
                        }
                    }
                }
            }
        });

        // The swipe menu is installed before the first load. showProgress is paired with the
        // dismissProgress call in updateUI when the first page arrives.
        initSwipeMenu();
        showProgress(-1);
        onPullRefresh();
        return view;
    }

    /**
     * Builds start_row and page_size (fixed at 20) and posts FIND_URLS_RESULT. The callback
     * wrapper forwards a reply to updateUI only if it answers the newest request.
     */
    private void loadWantBuyList() {
        EasyMap map = EasyMap.call()
                .chainPut("start_row", startRow)
                .chainPut("page_size", 20);

        // A scroll page still out when a refresh is sent would clear the refreshed list on
        // arrival, so an answer overtaken by a later request is dropped.
        final int request = ++pageRequest;
        RequestManager.getInstance(mActivity).request(HostSet.FIND_URLS_RESULT, FindUrlsResult.class,
                new ResponseHandler.UiCallback() {
                    @Override
                    public void updateUI(Object result, int type, int code) {
                        if (request == pageRequest) {
                            WantBuyListFragment.this.updateUI(result, type, code);
                        }
                    }
                }, map);
    }

    /**
     * Every row gets a single delete item of fixed width 60 dp, converted to pixels for the
     * current screen.
     */
    private void initSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mActivity);

                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(15);
                deleteItem.setTitleColor(getResources().getColor(R.color.white));
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.bg_pink)));
                deleteItem.setWidth(ViewUtils.dpToPx(mActivity, 60.0F));

                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The row is removed from the local list right after the DELETE_URL request is
                // sent, without waiting for its reply. That reply reaches updateUI, which has no
                // branch for that type.
                WantBuyItem item = wantBuyItems.get(position);
                RequestManager.getInstance(mActivity).request(HostSet.DELETE_URL, EasyMap.class,
                        WantBuyListFragment.this, item.url);
                wantBuyItems.remove(position);
                adapter.notifyDataSetChanged();
                return false;
            }
        });

    }

    /**
     * loadingMore is set here so end-of-list loads are held off until this page's reply is
     * handled.
     */
    @Override
    public void onPullRefresh() {
        startRow = 0;
        loadingMore = true;
        loadWantBuyList();
    }

    @Override
    public void updateUI(Object result, int type, int code) {
        // Progress and the pull indicator are cleared for both success and failure of a page
        // request.
        if (type == HostSet.FIND_URLS_RESULT.getCode()) {
            dismissProgress();
            if (refreshLayout.isPullRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            if (code == 1) {
                // startRow is read when the response arrives. Scroll loads are held off while a
                // refresh is pending and earlier answers are dropped, so it is still 0 when the
                // refresh reply comes.
                if(startRow == 0){
                    wantBuyItems.clear();
                }

                FindUrlsResult resultObject = (FindUrlsResult) result;
                if (!CommonUtils.isListEmpty(resultObject.dataList)) {
                    loadingMore = false;
                }
                wantBuyItems.addAll(resultObject.dataList);
                // An empty list after the merge, for example a refresh that returned no rows,
                // posts EventWantBuy(1) for EventBus subscribers.
                if (wantBuyItems.size() == 0) {
                    EventBus.getDefault().post(new EventWantBuy(1));
                }
                adapter.notifyDataSetChanged();
            } else {
                // On failure the guard is released, so scrolling to the end can retry the same
                // page.
                loadingMore = false;
            }
        }
        // A successful submission restarts from row 0, so the new link shows up in the list. On
        // failure the result object's text is shown as the tip.
        if(type == HostSet.CREATE_URLS.getCode()){
            if(code == 1){
                showTips("提交成功");
                onPullRefresh();
            } else {
                showTips(result.toString());
            }
        }
    }

    @Override
    public void onPullProgress(int fraction) {

    }

    @Override
    public void onRefreshStateChanged(final boolean refreshing) {

    }

    /**
     * Holds a row's child views, looked up once per inflated row and stored as the view's tag for
     * reuse.
     */
    private class WantBuyViewHolder{
        public TextView statusText;
        public TextView urlText;
        public ImageView subPic;
        public TextView titleText;
        public TextView priceText;
        public ImageView websiteIcon;
        public ImageView endImage;
        public View goodsRow;
        public WantBuyStatusView statusView;

        public WantBuyViewHolder(View view){
            goodsRow = view.findViewById(R.id.rl_goods);
            statusText = (TextView) view.findViewById(R.id.txt_status);
            urlText =  (TextView) view.findViewById(R.id.txt_url);
            subPic = (ImageView) view.findViewById(R.id.sub_pic);
            titleText = (TextView) view.findViewById(R.id.txt_title);
            priceText = (TextView) view.findViewById(R.id.txt_price);
            websiteIcon = (ImageView) view.findViewById(R.id.image_website);
            endImage = (ImageView) view.findViewById(R.id.image_end);
            statusView = (WantBuyStatusView) view.findViewById(R.id.status_view);
        }
    }

    /**
     * Reads wantBuyItems directly, so every change to that list must be followed by
     * notifyDataSetChanged. Item ids are just positions.
     */
    private class WantBuyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wantBuyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return wantBuyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = mActivity.getLayoutInflater().inflate(R.layout.want_buy_item, null);
                convertView.setTag(new WantBuyViewHolder(convertView));
            }

            WantBuyViewHolder holder = (WantBuyViewHolder) convertView.getTag();
            final WantBuyItem item = wantBuyItems.get(position);
            holder.urlText.setText(item.url);

            // Statuses 0 and 1 show the progress view. Status 1 with isInstorage 1 shows it
            // completed. Status 2 shows the product row and status 3 the failed state. Any other
            // status sets nothing, so a recycled row keeps its previous item's views.
            switch (item.status){
                case 0:
                    holder.statusText.setText("正在为您同步商品...");
                    holder.goodsRow.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.showSubmitted();
                    break;
                case 1:
                    holder.statusText.setText("正在为您同步商品...");
                    holder.goodsRow.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    if(item.isInstorage == 1){
                        holder.statusView.showCompleted();
                        break;
                    }
                    holder.statusView.showSubmitted();
                    break;
                case 2:
                    holder.statusText.setText("商品抓取成功");
                    holder.goodsRow.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.GONE);
                    // The product's image, text and click listener are set only when a product is
                    // present. Otherwise the row is shown with whatever a recycled view held
                    // before.
                    if(item.product != null){
                        final Product product = item.product;
                        ImageLoader.getInstance().displayImage(product.firstPic, holder.subPic,
                                ViewUtils.defaultOptions);
                        holder.titleText.setText(product.title);
                        holder.priceText.setText(CommonUtils.formatPriceYuan(product.price));
                        ImageLoader.getInstance().displayImage(product.supplierPic, holder.websiteIcon,
                                ViewUtils.defaultOptions);

                        // The end marker is hidden only when the product status is 1 and
                        // storageNumber is present and above 0. For example, storageNumber 0 or
                        // null shows it. The null test comes before the comparison so the boxed
                        // value is never unboxed when null.
                        if(product.status == 1 && item.storageNumber != null && item.storageNumber > 0){
                            holder.endImage.setVisibility(View.GONE);
                        } else {
                            holder.endImage.setVisibility(View.VISIBLE);
                        }

                        // Tapping the product row opens GoodsActivity with the product id under
                        // extra_goods_id.
                        holder.goodsRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                go(new Intent(mActivity, GoodsActivity.class)
                                        .putExtra("extra_goods_id", product.id));
                            }
                        });

                    }
                    break;
                case 3:
                    holder.statusText.setText("商品同步失败：无效链接");
                    holder.goodsRow.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.showFailed();
                    break;
            }

            return convertView;
        }
    }
}
