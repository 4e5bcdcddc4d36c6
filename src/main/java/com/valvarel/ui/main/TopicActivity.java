/*
 * Shows one topic: a header picture and description, a paged two-column grid of orders, an
 * optional footer of recommended topics, a share action and a one-time guide overlay. mainCode
 * first requests the recommendation list. Its response in updateUI starts the first page request
 * through loadTopics. Each page response fills the shared items list, creates the adapter once or
 * refreshes it, then asks for sale activities for that page's ids, and their response writes
 * discount tips into the rows. startRow, orders and totalCount are shared by the scroll listener,
 * pull-to-refresh and the response handler to page forward and to undo a failed step.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.adapter.LoadMoreScrollListener;
import com.valvarel.model.Order;
import com.valvarel.model.Topic;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.model.result.FindProductSaleActivityResult;
import com.valvarel.model.result.ShareResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ShareManager;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.LoginPromptPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener,CustomSwipeRefreshLayout.OnPullRefreshListener  {
	private CustomSwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private HeaderRecyclerAdapter adapter;

	private View headerView;

	private TextView titleView;
	private ImageView shareView;
	private TextView backView;

	private Platform.ShareParams shareParams;
	private Bitmap shareBitmap;

	/**
	 * startRow is the offset of the current page's first order and is sent as start_row.
	 * totalCount comes from each page's pager. topicType is the topic's object type; 6 selects the
	 * groupon detail screen and the first picture instead of the index picture.
	 */
	private int startRow = 0, pageSize = 50, totalCount = 0, topicType;
	/**
	 * Each Order[2] entry is one grid row. One trailing EasyMap entry, added after the last page,
	 * marks the footer row. The adapter is built on this same list, so it is mutated in place and
	 * never reassigned.
	 */
	private List<Object> items = new ArrayList<>();
	/**
	 * Holds only the most recent page. Its size advances startRow in onLoadMore and rewinds it
	 * when a page request fails.
	 */
	private List<Order> orders;
	private int topicId;
	/**
	 * Starts empty and is replaced by each successful page response, so the next request carries
	 * the server's last update time.
	 */
	private String updateTime = "";
	private ShareManager shareHelper;



	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setContentView(R.layout.activity_topic);

		shareHelper = new ShareManager(this);
		titleView = (TextView) findViewById(R.id.topic_title);
		backView = (TextView) findViewById(R.id.topic_back);
		shareView = (ImageView) findViewById(R.id.topic_share);
		guideView = findViewById(R.id.topic_guide);
		guideSureView = (ImageView) findViewById(R.id.topic_guide_sure);

		shareView.setOnClickListener(this);
		backView.setOnClickListener(this);
		guideSureView.setOnClickListener(this);

		if (SharedPrefs.isTopicGuideShown(TopicActivity.this))
			guideView.setVisibility(View.GONE);
		else
			guideView.setVisibility(View.VISIBLE);
		// Swallow clicks so they don't reach the views under the guide overlay
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		
		shareBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share);
		// Defaults to 0 when the launching intent has no topic_id extra.
		topicId = getIntent().getIntExtra("topic_id", 0);

		recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
		swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.common_swipe);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		swipeRefreshLayout.setOnPullRefreshListener(this);

		headerView = getLayoutInflater().inflate(R.layout.view_topic_header, recyclerView, false);
		footView = getLayoutInflater().inflate(R.layout.view_topic_foot, recyclerView, false);

		recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
			@Override
			protected void onLoadMore(int newState) {
				// orders is null until the first page arrives, and a loading item means a request
				// is already pending. Together these checks allow only one page request in flight.
				if (orders != null && !adapter.hasLoadingItem()) {
					// Example: startRow 0, 50 orders loaded, total 120 gives 50 < 120, so startRow
					// becomes 50 and the next page is requested. At startRow 100 with 20 orders,
					// 120 < 120 is false and loading stops.
					if (startRow + orders.size() < totalCount) {
						startRow = startRow + orders.size();
						adapter.addLoadingItem();
						loadTopics();
					}
				}
			}
		});

		// The recommendation list is fetched first; its response starts the first page request, so
		// recommendData, if the request succeeded, is already set when the footer row is bound.
		RequestManager.getInstance(this).request(HostSet.FIND_TOPIC_RECOMMEND, EasyMap.class, TopicActivity.this,
				new Object[]{EasyMap.call().chainPut("id", topicId)});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.topic_share:
				// Guests only see a login prompt; no share request is sent.
				if (SharedPrefs.getUser(this) == null){
					LoginPromptPopup loginPromptPopup = new LoginPromptPopup(this);
					loginPromptPopup.showAtLocation(swipeRefreshLayout, Gravity.CENTER, 0, 0);
					return;
				}
				// Closed by the dismissProgress call at the top of updateUI, which runs for every
				// response.
				showProgress(-1);
				RequestManager.getInstance(this).request(HostSet.FIND_SHARE_URL, ShareResult.class, this,
						new Object[]{EasyMap.call().chainPut("object_id", topicId).chainPut("source", 3)});
				break;

			case R.id.topic_back:
				finish();
				break;

			case R.id.topic_guide_sure:
				SharedPrefs.setTopicGuideShown(TopicActivity.this, true);
				guideView.setVisibility(View.GONE);
				break;

			default:
				// Grid cells get an {id, userId} tag in onItemBind and this activity as their
				// click listener, so they fall through to this branch.
				int[] ids = (int[]) view.getTag();
				Intent intent = new Intent();
				if (topicType == 6) {
					intent.setClass(this, GrouponDetailNewActivity.class);
					intent.putExtra("post_id", ids[0]);
					intent.putExtra("user_id", ids[1]);
				} else {
					intent.setClass(this, GoodsActivity.class);
					intent.putExtra("extra_goods_id", ids[0]);
					intent.putExtra("extra_refer", "PageTopicList");
					List<String> keys = new ArrayList<String>();
					// topic is set by the first successful page response, and grid cells exist
					// only after that, so the name is available here.
					keys.add(topicId+"_" + topic.getName());
					intent.putExtra("extra_key", (java.io.Serializable) keys);
				}
				go(intent);
				break;
		}
	}

	@Override
	public void updateUI(Object bean, int httpRequestId, int returnCode) {

		// Runs for every request id, including responses that never showed progress.
		dismissProgress();
		if (httpRequestId == HostSet.FIND_SHARE_URL.getCode()) {
			if (returnCode == 1) {
				ShareResult shareResult = (ShareResult) bean;
				shareHelper.showShareMenu(shareResult.shareInfo,swipeRefreshLayout);
			}
		}

		// Recommendation data is only stored when returnCode is 1; the first topic page is
		// requested either way.
		if (httpRequestId == HostSet.FIND_TOPIC_RECOMMEND.getCode()) {
			// On failure recommendData stays null, and the footer row then hides its banner area.
			if (returnCode == 1) {
				recommendData = (EasyMap) bean;
			} else {
				showTips(bean.toString());
			}
			loadTopics();
		}
		if (httpRequestId == HostSet.FIND_TOPICS.getCode()) {
			if (returnCode == 1) {
				FindOrdersResult result = (FindOrdersResult) bean;

				shareParams = new Platform.ShareParams();
				shareParams.setTitle(result.getShareTitle());
				shareParams.setUrl(result.getShareUrl());
				shareParams.setImageData(shareBitmap);
				shareParams.setShareType(Platform.SHARE_WEBPAGE);
				updateTime = result.getUpdateTime();
				// Each page response overwrites topic, the type, the title and the header, so a
				// refresh picks up changes.
				topic = result.getTopic();

				topicType = result.getTopic().getObjectType();

				titleView.setText(result.getTopic().getName());
				bindHeader(result.getTopic());

				totalCount = result.getPager().getTotal();
				// startRow 0 means the first page or a pull-to-refresh, so old rows are dropped
				// only now, when new data has arrived. Later pages first remove the placeholder
				// added in onLoadMore.
				if (startRow == 0)
					items.clear();
				else
					adapter.removeLoadingItem();
				addOrders(result);
				// Last page reached: append the footer item
				if (items.size() > 0 && startRow + pageSize >= totalCount)
					items.add(EasyMap.call());
				// The adapter is created on the first successful page only. Later pages and
				// refreshes reuse it because it shares the items list.
				if (adapter == null) {
					adapter = new HeaderRecyclerAdapter(items, R.layout.item_category_select,
							new int[]{R.id.category_select_left_title, R.id.category_select_left_location,
									R.id.category_select_left_price,
									R.id.category_select_right_title, R.id.category_select_right_location,
									R.id.category_select_right_price,
									R.id.category_select_left_price_x, R.id.category_select_right_price_x,
									R.id.category_select_left_pic,R.id.category_select_right_pic,
									R.id.category_select_left, R.id.category_select_right,
									R.id.topic_area, R.id.topic_foot, R.id.topic_foot_pic,
									R.id.category_select_left_over, R.id.category_select_right_over,
									R.id.category_select_left_mark, R.id.category_select_right_mark,
									R.id.txt_activity_left, R.id.txt_activity_right}, TopicActivity.this);
					adapter.setHeaderView(headerView);
					recyclerView.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();

				// Only this page's order ids are sent, so the discount lookup covers just the
				// newly added rows.
				List<Integer> goodsIds = new ArrayList<Integer>();
				for (Order order: result.getOrders()) {
					goodsIds.add(order.getId());
				}
				RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SALE_ACTIVITY, FindProductSaleActivityResult.class, this,
						goodsIds );
			} else {
				if (adapter != null && adapter.hasLoadingItem()) {
					adapter.removeLoadingItem();
					// Undoes the advance made in onLoadMore, using the previous page's size that
					// is still in orders. Example: 50 − 50 returns startRow to 0.
					if (startRow != 0)
						startRow = startRow - orders.size();
					adapter.notifyDataSetChanged();
				}
				showTips(bean.toString());
			}

			// Stops the pull-to-refresh spinner whether the page succeeded or failed.
			if (swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
		}
		// Each matching activity copies the discount tip of its first sale entry onto the first
		// order with the same id. The row scan stops at the first match.
		if (httpRequestId == HostSet.FIND_PRODUCT_SALE_ACTIVITY.getCode() && returnCode == 1) {
			FindProductSaleActivityResult result = ((FindProductSaleActivityResult)(bean));
			List<FindProductSaleActivityResult.ProductSaleActivity> list = result.productSaleActivityList;
			// An activity with an empty sale list is skipped; later activities are still applied.
			for (FindProductSaleActivityResult.ProductSaleActivity productSaleActivity : list) {
				if (CommonUtils.isListEmpty(productSaleActivity.productSaleList))
					continue;
				// Only Order[] rows are scanned; the EasyMap footer is skipped.
				for (Object item : items) {
					if (!(item instanceof Order[]))
						continue;
					Order[] array = (Order[]) item;
					boolean isFind = false;
					for (Order order : array) {
						if (order != null && order.getId() == productSaleActivity.id) {
							order.discountTip = productSaleActivity.productSaleList.get(0).discountTip;
							isFind = true;
							break;
						}
					}
					if (isFind) {
						break;
					}
				}
			}
			// This request is sent only after a successful page has created the adapter, so
			// adapter is set here.
			adapter.notifyDataSetChanged();
		}
	}

	private EasyMap recommendData;

	private Topic topic;

	/**
	 * Uses the current startRow and updateTime, so callers set startRow before calling it.
	 */
	private void loadTopics() {
		EasyMap map = new EasyMap();
		map.chainPut("id", topicId).chainPut("update_time", updateTime).chainPut("start_row", startRow).chainPut("page_size", pageSize);
		RequestManager.getInstance(this).request(HostSet.FIND_TOPICS, FindOrdersResult.class, TopicActivity.this,
				new Object[]{map});
	}

	// Groups the orders in pairs, one pair per row
	private void addOrders(FindOrdersResult result) {
		// Replaces the previous page, which onLoadMore and the failure path rely on for their
		// arithmetic.
		orders = result.getOrders();
		for (int i = 0; i < orders.size(); i = i + 2) {
			Order[] array = new Order[2];
			array[0] = orders.get(i);
			// An odd count leaves the last row's right slot null. Example: 5 orders give 3 rows,
			// the last being {order5, null}.
			if (i + 1 < orders.size())
				array[1] = orders.get(i + 1);
			items.add(array);
		}
	}

	@Override
	public void onRefresh() {
		// Items are not cleared here. The response handler clears them when startRow is 0, so the
		// old rows stay visible until new data arrives. updateTime keeps its last value.
		startRow = 0;
		loadTopics();
	}

	@Override
	public void onPullDistance(int distance) {

	}

	private View footView, guideView;
	private ImageView guideSureView;

	@Override
	public void onRefreshStateChanged(boolean refreshing) {

	}

	@Override
	public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object date, int position) {
		// The EasyMap marker is the footer row. It shows the banner container and hides the order
		// area, or hides both when there are no recommendations.
		if (date instanceof EasyMap) {
			if (recommendData != null && recommendData.getList("list") != null && recommendData.getList("list").size() > 0) {
				holder.others.get(3).setVisibility(View.VISIBLE);
				holder.others.get(2).setVisibility(View.GONE);
				LinearLayout bannerView = (LinearLayout) holder.others.get(4);
				// Holders are reused, so old banners are removed before the list is rebuilt;
				// otherwise they would pile up on each rebind.
				bannerView.removeAllViews();
				for (EasyMap easyMap : recommendData.getList("list")) {
					bannerView.addView(createBannerView(easyMap));
				}

			} else {
				holder.others.get(3).setVisibility(View.GONE);
				holder.others.get(2).setVisibility(View.GONE);
			}
		} else {
			holder.others.get(2).setVisibility(View.VISIBLE);
			holder.others.get(3).setVisibility(View.GONE);
			// Half of the screen width after subtracting 2 × 24 and 20 pixels. Example: 1080 wide
			// gives (1080 − 48 − 20) / 2 = 506, used as the picture height.
			int size = (ViewUtils.getScreenSize(this).x - 24 * 2 - 20) / 2 ;
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams)(holder.images.get(0).getLayoutParams()));
			layoutParams.height = size;
			holder.images.get(0).setLayoutParams(layoutParams);
			// Both pictures share one params object, so the left and right images get the same
			// height.
			holder.images.get(1).setLayoutParams(layoutParams);
			Order[] array = (Order[]) date;
			if (array[0] != null) {
				ImageLoader.getInstance().displayImage(topicType == 6 ? array[0].getFirstPic() : array[0].getIndexPic(), holder.images.get(0),
						ViewUtils.defaultOptions);
				String title = array[0].getTitle();
				if (!CommonUtils.isListEmpty(array[0].featureList))
					title = "<font color='ff624a'>" + array[0].featureList.get(0) + "|</font>" + title;
				holder.texts.get(0).setText(Html.fromHtml(title));
				holder.texts.get(1).setText(array[0].getSource());
				holder.texts.get(2).setText(CommonUtils.formatPriceYuan((int) array[0].getPrice()));
				holder.others.get(0).setTag(new int[]{array[0].getId(), array[0].getUserId()});
				holder.others.get(0).setOnClickListener(this);

				(holder.texts.get(6)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				(holder.texts.get(6)).getPaint().setAntiAlias(true);
				// The cast truncates the price, so any value below 1 counts as zero and hides the
				// struck-through price.
				if ((int) array[0].getExPrice() == 0) {
					holder.texts.get(6).setVisibility(View.GONE);
				} else {
					holder.texts.get(6).setVisibility(View.VISIBLE);
					holder.texts.get(6).setText(CommonUtils.formatPriceYuan((int) array[0].getExPrice()));
				}

				// Product status 2 shows the overlay picture; any other status hides it.
				if (array[0].getProductStatus() == 2)
					holder.images.get(2).setVisibility(View.VISIBLE);
				else
					holder.images.get(2).setVisibility(View.GONE);

				if (TextUtils.isEmpty(array[0].getMarkPic()))
					holder.images.get(4).setVisibility(View.GONE);
				else {
					holder.images.get(4).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(array[0].getMarkPic(), holder.images.get(4), ViewUtils.defaultOptions);
				}

				if (!TextUtils.isEmpty(array[0].discountTip)) {
					(holder.texts.get(8)).setVisibility(View.VISIBLE);
					holder.texts.get(8).setText(array[0].discountTip);
				} else {
					(holder.texts.get(8)).setVisibility(View.GONE);
				}

			}

			// A null right slot, from an odd last row, hides the whole right cell.
			if (array[1] != null) {
				holder.others.get(1).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(topicType == 6 ? array[1].getFirstPic() : array[1].getIndexPic(), holder.images.get(1),
						ViewUtils.defaultOptions);
				holder.texts.get(3).setText(array[1].getTitle());
				holder.texts.get(4).setText(array[1].getSource());
				holder.texts.get(5).setText(CommonUtils.formatPriceYuan((int) array[1].getPrice()));
				holder.others.get(1).setTag(new int[]{array[1].getId(), array[1].getUserId()});
				holder.others.get(1).setOnClickListener(this);

				(holder.texts.get(7)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				(holder.texts.get(7)).getPaint().setAntiAlias(true);
				if ((int) array[1].getExPrice() == 0) {
					holder.texts.get(7).setVisibility(View.GONE);
				} else {
					holder.texts.get(7).setVisibility(View.VISIBLE);
					holder.texts.get(7).setText(CommonUtils.formatPriceYuan((int) array[1].getExPrice()));
				}

				if (array[1].getProductStatus() == 2)
					holder.images.get(3).setVisibility(View.VISIBLE);
				else
					holder.images.get(3).setVisibility(View.GONE);

				if (TextUtils.isEmpty(array[1].getMarkPic()))
					holder.images.get(5).setVisibility(View.GONE);
				else {
					holder.images.get(5).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(array[1].getMarkPic(), holder.images.get(5), ViewUtils.defaultOptions);
				}

				if (!TextUtils.isEmpty(array[1].discountTip)) {
					(holder.texts.get(9)).setVisibility(View.VISIBLE);
					holder.texts.get(9).setText(array[1].discountTip);
				} else {
					(holder.texts.get(9)).setVisibility(View.GONE);
				}
			} else
				holder.others.get(1).setVisibility(View.GONE);
		}
	}

	private void bindHeader(Topic topic) {
		ImageView picView = (ImageView) headerView.findViewById(R.id.topic_header_pic);
		LinearLayout.LayoutParams topic_layout_params = (LinearLayout.LayoutParams) picView.getLayoutParams();
		// 35/70 makes the height half the screen width. Example: 1080 gives 540.
		int height = ViewUtils.getScreenSize(this).x * 35 / 70;
		topic_layout_params.height = height;
		picView.setLayoutParams(topic_layout_params);
		ImageLoader.getInstance().displayImage(topic.getPicUrl(), picView, ViewUtils.defaultOptions);
		TextView contentView = (TextView) headerView.findViewById(R.id.topic_header_content);
		contentView.setText(topic.getDesc());
	}





	private View createBannerView(EasyMap data) {
		ImageView bannerView = new ImageView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
		Point size = ViewUtils.getScreenSize(this);
		layoutParams.width = size.x;
		layoutParams.height = size.x * 35 / 70;
		bannerView.setLayoutParams(layoutParams);
		bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);


		// Halves the display density and rounds it, with a minimum of 1. Example: 3.0 gives 2, 1.0
		// gives 1, and 0.75 gives 0, which is raised to 1.
		float density = getResources().getDisplayMetrics().density / 2;
		int ratio = (int) (density + 0.5);
		if (ratio <= 0) {
			ratio = 1;
		}

		// Asks for a 700×350 image scaled by the ratio, which matches the view's 2:1 size.
		String pic = CommonUtils.buildImageUrl(data.getString("pic_url"), 700, 350, ratio);
		ImageLoader.getInstance().displayImage(pic, bannerView, ViewUtils.defaultOptions);

		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens another TopicActivity for the recommended topic's id, which is 0 when the
				// data has no id.
				go(new Intent(TopicActivity.this, TopicActivity.class)
						.putExtra("topic_id", data.getInt("id", 0)));

			}
		});
		return bannerView;
	}
}
