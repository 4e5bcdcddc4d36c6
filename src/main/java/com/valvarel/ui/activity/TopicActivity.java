/*
 * Shows one topic as a pull-to-refresh list: a header with the topic picture and description,
 * two-column rows of orders, and a closing footer with recommended entries. Startup requests the
 * topic's recommendations, and updateUI calls loadTopics whatever that reply is, so the
 * recommendations are stored before the first order page is bound. Each FIND_TOPICS reply
 * refreshes the title, header, share data and topicType. It also turns the orders into Order[2]
 * rows in items and appends an empty EasyMap as a footer marker once the last page is reached.
 * bindItem draws both kinds of row, and onClick routes row taps by topicType.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Order;
import com.valvarel.model.Topic;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.model.result.ShareResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.ShareHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.LoginPromptPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.ItemBinder {

	/**
	 * Rows requested per FIND_TOPICS call; also used with startRow to decide when the last page
	 * has arrived.
	 */
	private int                pageSize   = 50;
	/**
	 * Backing list handed by reference to ItemAdapter: holds Order[2] rows and, after the last
	 * page, one EasyMap footer marker that bindItem recognises by its type.
	 */
	private List<Object>       items      = new ArrayList<Object>();
	private RecyclerView       recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Sent as update_time with each topics request and replaced by the value in every successful
	 * reply; empty until the first reply.
	 */
	private String             updateTime = "";

	private Platform.ShareParams shareParams;
	private View                 headerView, footView, guideView;
	/**
	 * topicType comes from the topic in each reply; 6 switches rows to first pictures and titles
	 * and makes taps open the groupon detail screen.
	 */
	private int            topicId, topicType;
	private Bitmap         shareBitmap;
	private TextView       titleView, backView;
	private ImageView      shareView, guideSureView;
	private EasyMap        recommendData;
	private ShareHelper    shareHelper;

	/**
	 * Returns an ImageView for one recommendation map; its pic_url is requested through
	 * PriceFormatter.buildImageUrl and taps go to ItemClickListener with the same map.
	 */
	private View buildRecommendView(EasyMap map) {
		ImageView img = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.width = DisplayUtil.getScreenSize((Context) this).x;
		// Height is half the width: a 1080 px screen gives 1080*35/70 = 540 px, matching the
		// 700x350 image requested below.
		lp.height = lp.width * 35 / 70;
		img.setLayoutParams(lp);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// image scale factor from the screen density, at least 1
		int density = (int) (getResources().getDisplayMetrics().density / 2 + 0.5);
		// For example density 3.0 gives (int)(1.5+0.5) = 2, and density 0.75 gives (int)(0.875) =
		// 0, which this line raises to 1.
		if (density <= 0) density = 1;
		String picUrl = PriceFormatter.buildImageUrl(map.getString("pic_url"), 700, 350, density);
		ImageLoader.getInstance().displayImage(picUrl, img, DisplayUtil.imageOptions);
		img.setOnClickListener(new ItemClickListener(this, map));
		return img;
	}

	/**
	 * Offset of the first row to fetch; 0 means a fresh load that clears items, any other value
	 * means a further page appended to them. onRefresh resets it to 0.
	 */
	int startRow = 0;

	/**
	 * Total order count reported by the pager of the last successful reply.
	 */
	int            totalCount;
	ItemAdapter    adapter;
	List<Order>    orders;

	/**
	 * Requests one page of the topic's orders; the reply arrives in updateUI under FIND_TOPICS.
	 * Called after the recommendation reply and again on each refresh.
	 */
	final void loadTopics() {
		EasyMap m = new EasyMap();
		m.chainPut("id", topicId).chainPut("update_time", updateTime).chainPut("start_row", startRow).chainPut("page_size", pageSize);
		RequestSender.getInstance(TopicActivity.this).send(HostSet.FIND_TOPICS, FindOrdersResult.class, TopicActivity.this, m);
	}

	/**
	 * Fills the header with the topic picture, given a height of half the screen width, and the
	 * topic description.
	 */
	private void bindHeader(Topic topic) {
		ImageView img = (ImageView) headerView.findViewById(R.id.topic_header_pic);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
		lp.height = DisplayUtil.getScreenSize((Context) TopicActivity.this).x * 35 / 70;
		img.setLayoutParams(lp);
		ImageLoader.getInstance().displayImage(topic.getPicUrl(), img, DisplayUtil.imageOptions);
		((TextView) headerView.findViewById(R.id.topic_header_content)).setText(topic.getDesc());
	}

	/**
	 * Pairs the reply's orders into two-slot rows appended to items: five orders give [0,1], [2,3]
	 * and [4,null], and bindItem hides the right cell when the second slot is null. An empty order
	 * list adds nothing.
	 */
	private void fillOrders(FindOrdersResult result) {
		orders = result.getOrders();
		for (int i = 0; i < orders.size(); i += 2) {
			Order[] array = new Order[2];
			array[0] = orders.get(i);
			if (i + 1 < orders.size()) array[1] = orders.get(i + 1);
			items.add(array);
		}
	}

	@Override
	protected void mainCode(Bundle extra) {
		setContentView(R.layout.activity_topic);
		shareHelper = new ShareHelper(TopicActivity.this);
		titleView = ((TextView) findViewById(R.id.topic_title));
		backView = ((TextView) findViewById(R.id.topic_back));
		shareView = (ImageView) findViewById(R.id.topic_share);
		guideView = findViewById(R.id.topic_guide);
		guideSureView = (ImageView) findViewById(R.id.topic_guide_sure);
		shareView.setOnClickListener(this);
		backView.setOnClickListener(this);
		guideSureView.setOnClickListener(this);
		// The guide overlay stays visible until its confirm button stores the shown flag through
		// UserManager.
		if (UserManager.isTopicGuideShown(this)) {
			guideView.setVisibility(View.GONE);
		} else {
			guideView.setVisibility(View.VISIBLE);
		}
		guideView.setOnClickListener(new GuideClickListener(this));
		shareBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share);
		// Defaults to 0 when the intent carries no topic_id.
		topicId = getIntent().getIntExtra("topic_id", 0);
		recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
		swipeRefresh.setOnRefreshListener(TopicActivity.this);
		// Inflated against the RecyclerView so its layout params fit, but not attached; the header
		// is handed to the adapter when it is created.
		headerView = getLayoutInflater().inflate(R.layout.view_topic_header, recyclerView, false);
		footView = getLayoutInflater().inflate(R.layout.view_topic_foot, recyclerView, false);
		recyclerView.addOnScrollListener(new ScrollListener(TopicActivity.this));
		RequestSender.getInstance(TopicActivity.this).send(HostSet.FIND_TOPIC_RECOMMEND, EasyMap.class, TopicActivity.this, EasyMap.call().chainPut("id", topicId));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topic_back:
			finish();
			break;
		case R.id.topic_share:
			// Sharing needs a signed-in user; otherwise a login prompt is shown centred over the
			// list.
			if (UserManager.getUser(TopicActivity.this) == null) {
				LoginPromptPopup loginPromptPopup = new LoginPromptPopup(TopicActivity.this);
				loginPromptPopup.showAtLocation(swipeRefresh, Gravity.CENTER, 0, 0);
			} else {
				// The reply to this request is handled in updateUI, which dismisses the progress
				// and hands the share info to ShareHelper.
				showProgress(-1);
				RequestSender.getInstance(TopicActivity.this).send(HostSet.FIND_SHARE_URL, ShareResult.class, TopicActivity.this,
						EasyMap.call().chainPut("object_id", topicId).chainPut("source", 3));
			}
			break;
		case R.id.topic_guide_sure:
			UserManager.setTopicGuideShown(TopicActivity.this, true);
			guideView.setVisibility(View.GONE);
			break;
		default:
			int ids[] = (int[]) v.getTag();
			Intent goods = new Intent();
			// Type 6 topics open the groupon detail with both the id and the user id; other topics
			// open the goods page with the topic id as the only entry of extra_key.
			if (topicType == 6) {
				goods.setClass(this, GrouponDetailNewActivity.class);
				goods.putExtra("post_id", ids[0]);
				goods.putExtra("user_id", ids[1]);
			} else {
				goods.setClass(this, GoodsActivity.class);
				goods.putExtra("extra_goods_id", ids[0]);
				goods.putExtra("extra_refer", "PageTopicList");
				ArrayList<String> extra = new ArrayList<String>();
				extra.add("" + topicId);
				goods.putExtra("extra_key", extra);
			}
			go(goods);
			break;
		}
	}

	@Override
	public void onRefresh() {
		startRow = 0;
		loadTopics();
	}

	@Override
	public void updateUI(Object result, int requestCode, int resultCode) {
		dismissProgress();
		if (requestCode == HostSet.FIND_SHARE_URL.getCode() && resultCode == 1) {
			ShareResult shareResult = (ShareResult) result;
			shareHelper.share(shareResult.shareInfo, swipeRefresh);
		}
		// The topics request follows the recommendation reply whether it succeeded or not, so a
		// failed recommendation still loads the list, only without recommendation banners.
		if (requestCode == HostSet.FIND_TOPIC_RECOMMEND.getCode()) {
			if (resultCode == 1) {
				recommendData = (EasyMap) result;
			} else {
				showTips(result.toString());
			}
			loadTopics();
		}
		if (requestCode == HostSet.FIND_TOPICS.getCode()) {
			if (resultCode == 1) {
				FindOrdersResult findOrdersResult = (FindOrdersResult) result;
				shareParams = new Platform.ShareParams();
				shareParams.setTitle(findOrdersResult.getShareTitle());
				shareParams.setUrl(findOrdersResult.getShareUrl());
				shareParams.setImageData(shareBitmap);
				shareParams.setShareType(4);
				updateTime = findOrdersResult.getUpdateTime();
				topicType = findOrdersResult.getTopic().getObjectType();
				titleView.setText(findOrdersResult.getTopic().getName());
				bindHeader(findOrdersResult.getTopic());
				totalCount = findOrdersResult.getPager().getTotal();
				// A first page replaces the rows; a later page first lets the adapter prepare for
				// the appended rows.
				if (startRow == 0) {
					items.clear();
				} else {
					adapter.prepareNextPage();
				}
				fillOrders(findOrdersResult);
				if (items.size() > 0) {
					// Appends the footer marker once the fetched rows reach the total: with
					// startRow 0, pageSize 50 and a total of 37, 0+50 >= 37 holds and the footer
					// follows the rows. With no rows at all, no footer is added.
					if (startRow + pageSize >= totalCount) {
						items.add(EasyMap.call());
					}
				}
				// The adapter is created on the first successful page with the header and the id
				// list for its holders; later pages only refresh it over the same items list.
				if (adapter == null) {
					adapter = new ItemAdapter(items, R.layout.item_category_select, new int[] { R.id.category_select_left_title,
							R.id.category_select_left_location, R.id.category_select_left_price, R.id.category_select_right_title,
							R.id.category_select_right_location, R.id.category_select_right_price, R.id.category_select_left_price_x,
							R.id.category_select_right_price_x, R.id.category_select_left_pic, R.id.category_select_right_pic,
							R.id.category_select_left, R.id.category_select_right, R.id.topic_area, R.id.topic_foot,
							R.id.topic_foot_pic,
							R.id.category_select_left_over, R.id.category_select_right_over,
							R.id.category_select_left_mark,
							R.id.category_select_right_mark }, this);
					adapter.setHeaderView(headerView);
					recyclerView.setAdapter(adapter);
				} else {
					adapter.refresh();
				}
			} else {
				showTips(result.toString());
			}
			// Stops the pull-to-refresh spinner after any topics reply, success or failure.
			if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void bindItem(ItemAdapter.ItemHolder holder, Object item, int position) {
		if (item instanceof EasyMap) {
			// 推荐
			if (recommendData != null && recommendData.getList("list") != null && recommendData.getList("list").size() > 0) {
				// With recommendations present, panel 3 is shown with one banner per entry in
				// panel 4 and panel 2 is hidden; otherwise both are hidden.
				holder.panels.get(3).setVisibility(View.VISIBLE);
				holder.panels.get(2).setVisibility(View.GONE);
				LinearLayout layout = (LinearLayout) holder.panels.get(4);
				// Clearing first stops a reused footer from stacking duplicate banners on each
				// rebind.
				layout.removeAllViews();
				for (EasyMap map : recommendData.getList("list")) {
					layout.addView(buildRecommendView(map));
				}
			} else {
				holder.panels.get(3).setVisibility(View.GONE);
				holder.panels.get(2).setVisibility(View.GONE);
			}
		} else {
			holder.panels.get(2).setVisibility(View.VISIBLE);
			holder.panels.get(3).setVisibility(View.GONE);
			// Cell picture height, e.g. on a 1080 px screen (1080-48-20)/2 = 506 px, applied to
			// both picture views through the same params object.
			int length = (DisplayUtil.getScreenSize((Context) this).x - 48 - 20) / 2;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.images.get(0).getLayoutParams();
			lp.height = length;
			holder.images.get(0).setLayoutParams(lp);
			holder.images.get(1).setLayoutParams(lp);
			Order[] orders = (Order[]) item;
			if (orders[0] != null) {
				// Type 6 uses the first picture and the title; other topics use the index picture
				// and the name.
				ImageLoader.getInstance().displayImage((topicType == 6 ? orders[0].getFirstPic() : orders[0].getIndexPic()), holder.images.get(0), DisplayUtil.imageOptions);
				if (topicType == 6) {
					holder.texts.get(0).setText(orders[0].getTitle());
				} else {
					holder.texts.get(0).setText(orders[0].getName());
				}
				holder.texts.get(1).setText(orders[0].getSource());
				holder.texts.get(2).setText(PriceFormatter.formatPrice((int) orders[0].getPrice()));
				// The tag carries the ids that onClick reads when the cell is tapped.
				holder.panels.get(0).setTag(new int[] { orders[0].getId(), orders[0].getUserId() });
				holder.panels.get(0).setOnClickListener(this);
				holder.texts.get(6).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
				holder.texts.get(6).getPaint().setAntiAlias(true); // 去锯齿
				// A zero ex-price shows a fixed label instead of a formatted price; prices are
				// truncated to int before formatting.
				if ((int) orders[0].getExPrice() == 0) {
					holder.texts.get(6).setText("国内无售");
				} else {
					holder.texts.get(6).setText(PriceFormatter.formatPrice((int) orders[0].getExPrice()));
				}
				// Status 2 shows the overlay image on the cell; the mark image appears only when a
				// mark picture URL is present.
				if (orders[0].getProductStatus() == 2) {
					holder.images.get(2).setVisibility(View.VISIBLE);
				} else {
					holder.images.get(2).setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(orders[0].getMarkPic())) {
					holder.images.get(4).setVisibility(View.GONE);
				} else {
					holder.images.get(4).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(orders[0].getMarkPic(), holder.images.get(4), DisplayUtil.imageOptions);
				}
			}
			if (orders[1] != null) {
				holder.panels.get(1).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage((topicType == 6 ? orders[1].getFirstPic() : orders[1].getIndexPic()), holder.images.get(1), DisplayUtil.imageOptions);
				if (topicType == 6) {
					holder.texts.get(3).setText(orders[1].getTitle());
				} else {
					holder.texts.get(3).setText(orders[1].getName());
				}
				holder.texts.get(4).setText(orders[1].getSource());
				holder.texts.get(5).setText(PriceFormatter.formatPrice((int) orders[1].getPrice()));
				holder.panels.get(1).setTag(new int[] { orders[1].getId(), orders[1].getUserId() });
				holder.panels.get(1).setOnClickListener(this);
				holder.texts.get(7).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
				holder.texts.get(7).getPaint().setAntiAlias(true); // 去锯齿
				if ((int) orders[1].getExPrice() == 0) {
					holder.texts.get(7).setText("国内无售");
				} else {
					holder.texts.get(7).setText(PriceFormatter.formatPrice((int) orders[1].getExPrice()));
				}
				if (orders[1].getProductStatus() == 2) {
					holder.images.get(3).setVisibility(View.VISIBLE);
				} else {
					holder.images.get(3).setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(orders[1].getMarkPic())) {
					holder.images.get(5).setVisibility(View.GONE);
				} else {
					holder.images.get(5).setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(orders[1].getMarkPic(), holder.images.get(5), DisplayUtil.imageOptions);
				}
			} else {
				// Hides the right cell for an odd last order, so a recycled holder shows no stale
				// data.
				holder.panels.get(1).setVisibility(View.GONE);
			}
		}

	}

}
