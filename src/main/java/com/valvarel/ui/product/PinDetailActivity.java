/*
 * Shows one group-buy post. On start it reads the post and user ids from the launching intent and
 * requests the post, using a different endpoint depending on whether a user is stored. It then
 * fills the square header image, texts, prices and a list of item pictures from the reply.
 * updateUI is the single callback for every request here and routes each reply by its endpoint
 * code. Pulling to refresh repeats the same load. The two submit buttons open the order screen
 * with the loaded result, and a post with status 2 or 3 gets an end label in place of the buttons.
 */
package com.valvarel.ui.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.GalleryActivity;
import com.valvarel.ui.purchase.SubmitOrderActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ObservableScrollView;
import com.valvarel.view.LoginPromptPopup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼产品详情
 */
public class PinDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	@SuppressWarnings("unused")
	private TextView titleView, descriptionView, moreDescriptionView,
			estimatePriceView, postagePriceView;

	/**
	 * Both come from the post_id and user_id intent extras in mainCode and are sent by loadGroupon
	 * as the id and user_id request parameters.
	 */
	private int postId, userId;

	private TextView grouponPriceView;

	private TextView normalPriceView;

	private TextView endView;

	/**
	 * Latest successful group-buy reply; it is null until the first one arrives, and both submit
	 * buttons hand it as-is to the order screen.
	 */
	private GrouponResult grouponResult;

	private LinearLayout picsLayout;

	private ImageView firstPicView;

	/**
	 * Gallery URL list: index 0 is the post's first picture and index i + 1 is item picture i,
	 * which is why item picture views are tagged i + 1.
	 */
	private ArrayList<String> picUrls = new ArrayList<String>();

	private TextView orderCountView;

	private TextView referPriceView;
	
	private ObservableScrollView scrollView;
	
	private SwipeRefreshLayout swipeLayout;

	/**
	 * Reloads the post. When no address list is cached on disk and a user is signed in, it also
	 * fetches the address list so that updateUI can write it to the cache file; once that file
	 * holds an object, later calls skip the fetch.
	 */
	private void loadAddressInfos() {
		// Sent before the cache read, so an exception while reading the cache file cannot stop the
		// post from loading.
		loadGroupon();
		try {
			String cache = getFilesDir()
					+ "/.com.first/address.cache";
			Object addressInfos = FileUtils.readObjectFromPath(cache);
			if (addressInfos == null && getCurrentUser() != null) {
				EasyMap params = new EasyMap();
				RequestManager.getInstance(this).request(
						HostSet.FIND_USER_ADDRESS_INFOS,
						UserAddressInfosResult.class, this, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the item-picture section from scratch and hides the whole section when the list is
	 * empty. Each picture is fetched asynchronously and sized to the loaded bitmap, and tapping it
	 * opens the gallery at that picture's own index.
	 */
	private void addPicViews(List<ItemPic> pics) {

		if (pics.size() == 0) {

			this.findViewById(R.id.ll_all_detail).setVisibility(View.GONE);

		} else {

			this.findViewById(R.id.ll_all_detail).setVisibility(View.VISIBLE);

		}

		// Cleared first so that a refresh does not append a second copy of every picture.
		picsLayout.removeAllViews();

		for (int i = 0; i < pics.size(); ++i) {
			final ItemPic pic = pics.get(i);
			final View view = LayoutInflater.from(this).inflate(
					R.layout.view_groupon_detail_item, null);
			final ImageView picView = (ImageView) view
					.findViewById(R.id.image_item);

			// Offset by one because picUrls[0] is the first picture; for example, the third item
			// (i = 2) opens the gallery at position 3.
			picView.setTag(i + 1);

			picView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(v.getTag().toString())) {
						int item = (Integer) v.getTag();
						go(new Intent(PinDetailActivity.this, GalleryActivity.class)
						.putStringArrayListExtra("extra_url_list", picUrls)
						.putExtra("extra_position", item));						
					}
				}
			});
			TextView desView = (TextView) view
					.findViewById(R.id.txt_item_des);
			// Items without a description show only the picture.
			if (TextUtils.isEmpty(pic.description)) {
				desView.setVisibility(View.GONE);
			} else {
				desView.setText(pic.description);
			}
			// Loaded as a bitmap rather than displayed directly so onLoadingComplete can size
			// picView to fit the image; a failed load leaves the view empty.
			ImageLoader.getInstance().loadImage(pic.picUrl,
					ViewUtils.defaultOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							ViewUtils.setImageFitWidth(
									PinDetailActivity.this, picView,
									loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			picsLayout.addView(view);
		}
	}

	/**
	 * Chooses GET_GROUPON when a user is stored in SharedPrefs and GET_GROUPON_DETAIL otherwise,
	 * with the same parameters. Both replies are parsed as GrouponResult and handled by one branch
	 * of updateUI, which also dismisses the progress shown here.
	 */
	private void loadGroupon() {
		showProgress(-1);
		EasyMap params = new EasyMap();
		params.put("id", postId);
		params.put("user_id", userId);
		if (SharedPrefs.getUser(this) != null) {
			RequestManager.getInstance(this).request(
					HostSet.GET_GROUPON, GrouponResult.class, this,
					params);
		} else {
			RequestManager.getInstance(this).request(
					HostSet.GET_GROUPON_DETAIL,
					GrouponResult.class, this, params);
		}
	}
	
	/**
	 * Does nothing until a successful reply has been stored.
	 */
	private void bindGrouponData() {
		if (grouponResult != null) {
			Post post = grouponResult.post;
			// Rebuilt on every bind so its order matches the item picture views created by
			// addPicViews.
			picUrls.clear();
			picUrls.add(post.firstPic);
			for (ItemPic pic : grouponResult.post.itemPics) {
				picUrls.add(pic.picUrl);
			}

			ImageLoader.getInstance().displayImage(
					post.firstPic, firstPicView,
					ViewUtils.defaultOptions);
			// The header picture opens the gallery at position 0, its slot in picUrls.
			firstPicView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					go(new Intent(PinDetailActivity.this,
							GalleryActivity.class)
					.putStringArrayListExtra(
							"extra_url_list",
							picUrls)
					.putExtra(
							"extra_position",
							0));
				}
			});

			orderCountView.setText("已拼" + post.orderCount + "件");
			titleView.setText(post.title);
			descriptionView.setText(post.description);
			PostExtData pExtData = post.postExtData;
			estimatePriceView.setText("￥" + CommonUtils.formatPrice(pExtData.estimatePrice));
			postagePriceView.setText("￥" + CommonUtils.formatPrice(pExtData.internationalPostage));
			// A reference price of zero or less shows a fixed label instead of a price.
			if (pExtData.referPrice > 0) {
				String price = "￥" + CommonUtils.formatPrice(pExtData.referPrice);
				referPriceView.setText(price);
			} else {
				referPriceView.setText("国内无售");
			}
			// Both per-item prices include international postage. With grouponPrice 100 and
			// postage 20, the sum 120 goes to formatPrice; the normal price adds postage to
			// estimatePrice the same way.
			grouponPriceView.setText("￥"  + CommonUtils.formatPrice(pExtData.grouponPrice + pExtData.internationalPostage) + "/件");
			normalPriceView.setText("￥" + CommonUtils.formatPrice(pExtData.estimatePrice + pExtData.internationalPostage) + "/件");
			addPicViews(grouponResult.post.itemPics);
			// Status 2 or 3 hides the submit area; nothing in this class shows it again once
			// hidden.
			if (grouponResult.post.status == 2
					|| grouponResult.post.status == 3) {
				showEndButton();
			}
		}
	}

	/**
	 * Builds the screen and starts the first load. The intent must carry both post_id and user_id,
	 * otherwise a tip is shown and the activity is finished.
	 */
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		hideActionbar();
		setContentView(R.layout.activity_pin_detail);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("post_id")
				&& intent.hasExtra("user_id")) {
			postId = intent.getIntExtra("post_id", 0);
			userId = intent.getIntExtra("user_id", 0);
		} else {
			showTips("请传入参数");
			finish();
		}
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
				R.color.swipe_c, R.color.swipe_d);
		swipeLayout.setOnRefreshListener(this);
		
		firstPicView = (ImageView) findViewById(R.id.image_first_pic);
		android.view.ViewGroup.LayoutParams params = firstPicView
				.getLayoutParams();
		// Makes the header picture square, with width and height both equal to the screen width.
		params.width = ViewUtils.getScreenSize((Context) this).x;
		params.height = params.width;
		firstPicView.setLayoutParams(params);

		orderCountView = (TextView) findViewById(R.id.txt_order_count);
		titleView = (TextView) findViewById(R.id.txt_title);
		descriptionView = (TextView) findViewById(R.id.txt_des);
		moreDescriptionView = (TextView) findViewById(R.id.txt_more_des);
		moreDescriptionView.setOnClickListener(this);
		estimatePriceView = (TextView) findViewById(R.id.txt_estimate_price);
		postagePriceView = (TextView) findViewById(R.id.txt_postage_price);
		referPriceView = (TextView) this.findViewById(R.id.txt_refer_price_shuoming);
		picsLayout = (LinearLayout) findViewById(R.id.ll_pics);
		grouponPriceView = (TextView) findViewById(R.id.txt_groupon_price);
		normalPriceView = (TextView) findViewById(R.id.txt_normal_price);
		
		scrollView = (ObservableScrollView) this.findViewById(R.id.scrollContent);
		scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
					int oldx, int oldy) {
				
				// The top bar is shown only while the content is at its top (y = 0) and hidden as
				// soon as it scrolls down.
				if (y > 0) {
					findViewById(R.id.rl_bar).setVisibility(View.GONE);
				} else {
					findViewById(R.id.rl_bar).setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.ll_groupon_submit).setOnClickListener(this);
		findViewById(R.id.ll_normal_submit).setOnClickListener(this);
		endView = (TextView) findViewById(R.id.txt_end);
		findViewById(R.id.image_back).setOnClickListener(this);

		loadAddressInfos();
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == code) {
			// Only a successful address reply is written to the cache file that loadAddressInfos
			// checks, so after a failure the next load asks again.
			if (status == 1) {
				UserAddressInfosResult addressInfosResult = (UserAddressInfosResult) result;
				try {
					String cache = getFilesDir()
							+ "/.com.first/address.cache";
					FileUtils.writeObjectToFile(addressInfosResult.list,
							cache);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (HostSet.GET_GROUPON.getCode() == code ||
				HostSet.GET_GROUPON_DETAIL.getCode() == code) {
			// Progress and the refresh spinner are cleared whether or not the request succeeded,
			// so neither stays on screen after an error.
			dismissProgress();
			if (swipeLayout.isRefreshing()) {
				swipeLayout.setRefreshing(false);
			}
			if (1 == status) {
				grouponResult = (GrouponResult) result;
				bindGrouponData();
			} else {
				showTips(result.toString());
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Runs the base handler first for every clicked view.
		super.onClick(view);
		int id = view.getId();
		if (id == R.id.image_back) {
			finish();
			return;
		} else if (id == R.id.ll_groupon_submit) {
			// Ordering requires a stored user; without one, a login prompt is centred over the
			// bottom bar and nothing else happens.
			if (SharedPrefs.getUser(this) == null) {
				LoginPromptPopup menuPopup = new LoginPromptPopup(
						this);
				menuPopup.showAtLocation(
						(View) findViewById(R.id.rl_bottom),
						Gravity.CENTER, 0, 0);
				return;
			}
			Intent intent = new Intent(this, SubmitOrderActivity.class);
			intent.putExtra("param_count_array", new int[] { 1 });
			intent.putExtra("param_groupon_detail", grouponResult);
			// The two submit buttons differ only in this item type, 4 here and 1 for the normal
			// button; both send a count array holding a single 1.
			intent.putExtra("param_item_type", 4);
			startActivity(intent);
			return;
		} else if (id == R.id.ll_normal_submit) {
			if (SharedPrefs.getUser(this) == null) {
				LoginPromptPopup menuPopup = new LoginPromptPopup(
						this);
				menuPopup.showAtLocation(
						(View) findViewById(R.id.rl_bottom),
						Gravity.CENTER, 0, 0);
				return;
			}
			Intent intent = new Intent(this, SubmitOrderActivity.class);
			intent.putExtra("param_count_array", new int[] { 1 });
			intent.putExtra("param_groupon_detail", grouponResult);
			intent.putExtra("param_item_type", 1);
			startActivity(intent);
			return;
		} else if (id == R.id.txt_end) {
			finish();
		}
	}
	
	/**
	 * Swaps the submit area for the end label, which finishes the activity when tapped.
	 */
	private void showEndButton() {
		findViewById(R.id.pf_submit).setVisibility(View.GONE);
		endView.setVisibility(View.VISIBLE);
		endView.setOnClickListener(this);
	}

	/**
	 * Pull-to-refresh reruns the full load; updateUI stops the spinner when the post reply
	 * arrives.
	 */
	@Override
	public void onRefresh() {
		loadAddressInfos();		
	}


}
