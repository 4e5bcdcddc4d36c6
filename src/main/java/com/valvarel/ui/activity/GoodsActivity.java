/*
 * Shows one product's detail screen. The goods id from the launching Intent drives two parallel
 * requests: one for the product, through a different endpoint depending on whether a user is
 * logged in, and one for its specs and goods. updateUI routes each response by its request code.
 * The product response builds a two-page vertical pager and sets the bottom buttons' enabled state
 * and labels, while the specs response can later mark the product sold out. Most bottom-bar clicks
 * require a login and use the loaded productResult and specsResult. Favourite state and
 * add-to-cart success reach the onEventMainThread handlers, which swap the favourite icon and play
 * a fly-to-cart animation.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.ShareInfo;
import com.valvarel.model.event.AddCartSuccess;
import com.valvarel.model.event.EventFav;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.model.result.ProductSpecsAndGoodsResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.fragment.BaseFragment;
import com.valvarel.ui.fragment.ProductCommentFragment;
import com.valvarel.ui.fragment.ProductDetailFragment;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.ShareHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CircleImageView;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.SpecsSelectPopup;
import com.valvarel.view.VerticalViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 商品详情Activity
 */
public class GoodsActivity extends BaseActivity {
	private VerticalViewPager viewPager;
	private ProductPagerAdapter pagerAdapter;
	private TextView buyButton, favButton, addCartButton, cartButton;
	/**
	 * Null until the specs response succeeds. While it is null, the add-to-cart and buy clicks
	 * send the specs request again instead of opening the selection popup.
	 */
	public ProductSpecsAndGoodsResult specsResult;
	ProductDetailFragment detailFragment;
	ProductCommentFragment commentFragment;
	/**
	 * Read from extra_goods_id, with -1 marking a missing id; mainCode finishes the screen on -1.
	 */
	private int goodsId;
	/**
	 * Null until the product response succeeds. The share and service clicks check it, and
	 * updateButtons and the pager fragments read it.
	 */
	private GetProductResult productResult;
	private ShareHelper shareHelper;
	/**
	 * Starts empty and is filled field by field only when the product response carries shareInfo,
	 * so the share click never passes null.
	 */
	private ShareInfo shareInfo = new ShareInfo();
	CircleImageView productPic;

	/**
	 * Hides the guide overlay when UserManager reports it was already shown and shows it
	 * otherwise. Click listeners are set in both cases, and the image listener also receives the
	 * overlay view.
	 */
	private void setupGuide() {
		View view = findViewById(R.id.goods_guide);
		ImageView imageView = (ImageView) findViewById(R.id.goods_y2);
		if (UserManager.hasShownGoodsGuide(this)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		view.setOnClickListener(new GuideClickListener(this));
		imageView.setOnClickListener(new GuideImageClickListener(this, view));
	}

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		EventBus.getDefault().a(this);
		hideActionbar();
		// Must come before setupGuide and initViews, whose findViewById calls need the inflated
		// layout.
		setContentView(R.layout.activity_goods_detail);
		setupGuide();
		goodsId = getIntent().getIntExtra("extra_goods_id", -1);
		// Without an id there is nothing to request, so the screen shows a tip and closes before
		// any view or listener is set up.
		if (goodsId == -1) {
			showTips("商品信息错误");
			finish();
			return;
		}
		initViews();
		shareHelper = new ShareHelper(this);
		buyButton.setOnClickListener(this);
		// The product and specs requests below go out together, and each of their responses calls
		// dismissProgress.
		showProgress(-1);
		loadData();
		RequestSender.getInstance(this).sendRequest(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this,
				EasyMap.call().chainPut("id", goodsId));
		// Opens AskActivity straight away on top of this screen for the same goods id, while the
		// requests above are still pending.
		if (getIntent().getBooleanExtra("extra_is_jump_to_ask", false)) {
			go(new Intent(this, AskActivity.class).putExtra("id", goodsId));
		}
	}

	// 是否有在售且有库存的商品
	private boolean hasAvailableGoods(ProductSpecsAndGoodsResult result) {
		// Becomes true as soon as one goods entry has onlineStatus 1 and either no stock value or
		// stock above zero, so a null stock counts as available. Example: entries (status 0, stock
		// 5) and (status 1, stock 0) give false, and adding (status 1, stock null) gives true. A
		// null result or an empty list gives false.
		boolean hasAvailableGoods = false;
		if (result != null && result.productGoodsList != null && result.productGoodsList.size() > 0) {
			for (ProductGoods goods : result.productGoodsList) {
				if (goods.onlineStatus == 1 && (goods.stock == null || goods.stock > 0)) {
					hasAvailableGoods = true;
					break;
				}
			}
		}
		return hasAvailableGoods;
	}

	private void initViews() {
		viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(new GoodsPageChangeListener(this));
		buyButton = (TextView) findViewById(R.id.txt_buy);
		addCartButton = (TextView) findViewById(R.id.txt_add_cart);
		cartButton = (TextView) findViewById(R.id.txt_cart);
		findViewById(R.id.image_back).setOnClickListener(this);
		favButton = (TextView) findViewById(R.id.txt_fav);
		productPic = (CircleImageView) findViewById(R.id.circle_pic);
	}

	/**
	 * Runs after each successful product response. Add-to-cart is re-enabled first, then three
	 * checks may disable buying: new-user-only when there is no current user or isBuy is 1,
	 * VIP-only when there is no current user or level is 1, and status 2 for an offline product.
	 * The checks run in that order, so the last matching label wins; an offline VIP-only product
	 * shows 已下线.
	 */
	private void updateButtons() {
		ImageLoader.getInstance().displayImage(productResult.product.firstPic, productPic, DisplayUtil.IMAGE_OPTIONS);
		findViewById(R.id.image_share).setOnClickListener(this);
		findViewById(R.id.txt_service).setOnClickListener(this);
		buyButton.setOnClickListener(this);
		favButton.setOnClickListener(this);
		addCartButton.setOnClickListener(this);
		addCartButton.setEnabled(true);
		cartButton.setOnClickListener(this);
		if (productResult.saleRule.onlyNew == 1 && (productResult.currentUser == null || productResult.currentUser.isBuy == 1)) {
			buyButton.setEnabled(false);
			buyButton.setText("新用户专享");
			addCartButton.setEnabled(false);
		}
		if (productResult.saleRule.onlyVip == 1 && (productResult.currentUser == null || productResult.currentUser.level == 1)) {
			buyButton.setEnabled(false);
			buyButton.setText("VIP专享");
			addCartButton.setEnabled(false);
		}
		// 下架
		if (productResult.product.status == 2) {
			buyButton.setEnabled(false);
			buyButton.setText("已下线");
			addCartButton.setEnabled(false);
		}

		// EventFav is built as true only for a current user with favorite 1, so anonymous viewers
		// get the not-favourited state.
		if (productResult.currentUser != null && productResult.currentUser.favorite == 1) {

			EventBus.getDefault().c(new EventFav(true));
		} else {
			EventBus.getDefault().c(new EventFav(false));
		}
	}

	/**
	 * Logged-in users are served through GET_PRODUCT and anonymous ones through
	 * GET_PRODUCT_DETAIL. Both requests are tracked under PageProductDetail with the optional
	 * extra_refer and extra_key values, which stay null when the Intent lacks them. Also called
	 * again after a successful login started from the buy button.
	 */
	private void loadData() {
		EasyMap params = EasyMap.call().chainPut("id", goodsId);
		String refer = null;
		if (getIntent().hasExtra("extra_refer")) {
			refer = getIntent().getStringExtra("extra_refer");
		}
		ArrayList<String> extraKeys = null;
		if (getIntent().hasExtra("extra_key")) {
			extraKeys = getIntent().getStringArrayListExtra("extra_key");
		}
		if (getUser() != null) {
			RequestSender.getInstance(this).sendTrackedRequest(HostSet.GET_PRODUCT, GetProductResult.class, this, params, refer, "PageProductDetail", extraKeys);
		} else {
			RequestSender.getInstance(this).sendTrackedRequest(HostSet.GET_PRODUCT_DETAIL, GetProductResult.class, this, params, refer, "PageProductDetail", extraKeys);
		}

		// The address and id lists are fetched only for logged-in users whose cache file under the
		// cache root reads back as null, and updateUI writes each response to the same path. The
		// two try blocks are separate, so a failure reading one cache does not skip the other
		// fetch.
		try {
			if (getUser() != null) {
				String path = CacheUtil.getCacheRoot() + "/.com.first/address.cache";
				Object obj = CacheUtil.readObject(path);
				if (obj == null) {
					RequestSender.getInstance(this).sendRequest(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (getUser() != null) {
				String path = CacheUtil.getCacheRoot() + "/.com.first/id.cache";
				Object obj = CacheUtil.readObject(path);
				if (obj == null) {
					RequestSender.getInstance(this).sendRequest(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new EasyMap());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1024 is the request code the buy click uses for LoginActivity. After a successful login
		// the product is reloaded, so the logged-in endpoint returns currentUser data.
		if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
			loadData();
		}
	}

	@Override
	public void updateUI(Object result, int why, int resultCode) {
		if (why == HostSet.GET_PRODUCT.getCode() || why == HostSet.GET_PRODUCT_DETAIL.getCode()) {
			dismissProgress();
			if (resultCode == 1) {
				productResult = (GetProductResult) result;
				// Share fields are overwritten only when present, so a response without shareInfo
				// keeps the previous values.
				if (productResult.shareInfo != null) {
					shareInfo.setTitle(productResult.shareInfo.title);
					shareInfo.setDescription(productResult.shareInfo.description);
					shareInfo.setShareUrl(productResult.shareInfo.shareUrl);
					shareInfo.setPicUrl(productResult.shareInfo.picUrl);
				}
				// The adapter is created on the first product response only; later responses, such
				// as the reload after login, just notify the existing one.
				if (pagerAdapter == null) {
					pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
					viewPager.setAdapter(pagerAdapter);
				} else {
					pagerAdapter.notifyDataSetChanged();
				}
				updateButtons();
			} else {
				showTips(result.toString());
			}
		}
		if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == why) {
			if (resultCode == 1) {
				// Only successful responses are cached, and the list is stored under address.cache
				// for loadData to find on later visits.
				UserAddressInfosResult hzInfos = (UserAddressInfosResult) result;
				try {
					String path = CacheUtil.getCacheRoot() + "/.com.first/address.cache";
					CacheUtil.saveObject(hzInfos.list, path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (HostSet.FIND_USER_ID_INFO.getCode() == why) {
			if (1 == resultCode) {
				FindUserIDResult results = (FindUserIDResult) result;
				// An empty or null id list is not written, so the next visit requests it again.
				if (results.idNumberList != null && results.idNumberList.size() > 0) {
					try {
						String path = CacheUtil.getCacheRoot() + "/.com.first/id.cache";
						CacheUtil.saveObject(results.idNumberList, path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (HostSet.CREATE_ITEM_FAVORITE.getCode() == why) {
				if (resultCode == 1) {
					// Keeping favorite in step with the server lets the next favourite click
					// choose remove instead of create.
					productResult.currentUser.favorite = 1;
					EventBus.getDefault().c(new EventFav(true));
				} else {
					showTips(result.toString());
				}
			}
			if (HostSet.REMOVE_ITEM_FAVORITE.getCode() == why) {
				if (resultCode == 1) {
					productResult.currentUser.favorite = 0;
					EventBus.getDefault().c(new EventFav(false));
				} else {
					showTips(result.toString());
				}
			}
			// Also dismisses the progress shown in mainCode. A failed specs response leaves the
			// buttons unchanged and specsResult null.
			if (HostSet.FIND_PRODUCT_SPECS_AND_GOODS.getCode() == why) {
				dismissProgress();
				if (resultCode == 1) {
					specsResult = (ProductSpecsAndGoodsResult) result;
					// When no goods entry is available, the buy button is disabled with 已抢光;
					// whichever of this and updateButtons runs last sets the label.
					if (!hasAvailableGoods(specsResult)) {
						buyButton.setEnabled(false);
						buyButton.setText("已抢光");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.image_share:
			// Sharing needs the product response and a logged-in user; without a login, a prompt
			// popup is shown centred over the bottom bar instead.
			if (productResult != null) {
				if (UserManager.getLoginUser(this) == null) {
					new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
					return;
				}
				shareHelper.share(shareInfo, findViewById(R.id.rl_bottom));
			} else {
				showTips("获取分享地址失败！");
			}
			break;
		case R.id.txt_service:
			if (productResult != null && productResult.serviceUser != null) {
				if (UserManager.getLoginUser(this) == null) {
					new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
					return;
				}
				// Opens the chat with the product's service user and passes the product's id,
				// title, first picture and formatted price as a track message.
				Intent serviceChatIntent = new Intent(this, ChatActivity.class);
				// 动态跟传的字段
				serviceChatIntent.putExtra("head", productResult.serviceUser.headPic);
				serviceChatIntent.putExtra("chatName", productResult.serviceUser.id + "");
				serviceChatIntent.putExtra("nickName", productResult.serviceUser.nickname);
				serviceChatIntent.putExtra("order_id", productResult.product.id);
				serviceChatIntent.putExtra("order_title", productResult.product.title);
				serviceChatIntent.putExtra("order_pic", productResult.product.firstPic);
				serviceChatIntent.putExtra("order_price", "￥" + PriceFormatter.formatPrice(productResult.product.price));
				serviceChatIntent.putExtra("message_type", "track");
				serviceChatIntent.putExtra("item_url", productResult.url);
				serviceChatIntent.putExtra("queueName", "shouqian");
				go(serviceChatIntent);
			} else {
				showTips("联系客服失败!");
			}
			break;
		case R.id.txt_fav:
			if (UserManager.getLoginUser(this) == null) {
				new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
				return;
			}
			if (productResult != null) {
				EasyMap params = new EasyMap();
				params.put("item_id", productResult.product.id);
				params.put("type", 10);
				// Sends remove when the current user already has the item as a favourite and
				// create otherwise, with item_id and type 10. The response handlers then flip
				// currentUser.favorite.
				if (productResult.currentUser.favorite == 1) {
					RequestSender.getInstance(this).sendRequest(HostSet.REMOVE_ITEM_FAVORITE, EasyMap.class, this, params);

				} else {
					RequestSender.getInstance(this).sendRequest(HostSet.CREATE_ITEM_FAVORITE, EasyMap.class, this, params);
				}
			}
			break;
		case R.id.txt_cart:
			if (UserManager.getLoginUser(this) == null) {
				new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
				return;
			}
			go(CartActivity.class);
			break;
		case R.id.txt_add_cart:
			if (UserManager.getLoginUser(this) == null) {
				new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
				return;
			}
			// With specs loaded, add-to-cart first checks availability and then opens
			// SpecsSelectPopup in mode 1. Without specs it only re-requests them, so the user has
			// to tap again once they arrive.
			if (specsResult != null) {
				if (!hasAvailableGoods(specsResult)) {
					showTips("已抢光");
				} else {
					new SpecsSelectPopup(this, productResult, specsResult, 1).showAtLocation(findViewById(R.id.rl_bottom), Gravity.BOTTOM, 0, 0);
				}
			} else {
				RequestSender.getInstance(this).sendRequest(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this,
						EasyMap.call().chainPut("id", goodsId));
			}
			break;
		case R.id.txt_buy:
			// Unlike the other buttons, buy starts LoginActivity for a result with request code
			// 1024 instead of showing the login popup, so onActivityResult can reload the product.
			if (getUser() == null) {
				startActivityForResult(new Intent(this, LoginActivity.class).putExtra("is_need_go_mainactiity", false), 1024);
				return;
			}

			if (specsResult != null) {
				// Opens SpecsSelectPopup in mode 2. Availability is not checked here, because the
				// specs response disables this button when nothing is available.
				new SpecsSelectPopup(this, productResult, specsResult, 2).showAtLocation(findViewById(R.id.rl_bottom), Gravity.BOTTOM, 0, 0);
			} else {
				RequestSender.getInstance(this).sendRequest(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this,
						EasyMap.call().chainPut("id", goodsId));
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().b(this);
	}

	public void onEventMainThread(AddCartSuccess events) {
		playAddCartAnimation();
	}

	/**
	 * 动画添加购物车*
	 */
	private void playAddCartAnimation() {
		// Makes the product picture visible, then runs four animations together over 1000 ms:
		// alpha from 1 to 0.3, an endlessly repeating spin around its centre, a shrink to zero and
		// a move toward the cart button.
		Toast.makeText(this, "成功添加到购物车", Toast.LENGTH_SHORT).show();
		productPic.setVisibility(View.VISIBLE);
		AnimationSet aset = new AnimationSet(this, null);
		aset.setDuration(1000);

		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.3f);
		aset.addAnimation(aa);
		aa.setDuration(1000);

		RotateAnimation myrotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,

		Animation.RELATIVE_TO_SELF, 0.5f);
		myrotate.setDuration(100); // 持续播放动画

		myrotate.setRepeatCount(Animation.INFINITE);
		aset.addAnimation(myrotate);

		ScaleAnimation sc = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.5f, 0.5f);
		sc.setDuration(1000);
		aset.addAnimation(sc);

		aset.setAnimationListener(new AddCartAnimationListener(this));
		// Get the location of the button on the screen
		int[] locationInMainscreen = new int[2];
		int[] buttonLocationInMainscreen = new int[2];
		// Sets a fixed start point, horizontally centred for an 80dp wide picture and 150dp from
		// the top. Example: if dip2px gives 240 and 450 on a 1080 px wide screen, start x is (1080
		// - 240) / 2 = 420 and start y is 450.
		buttonLocationInMainscreen[0] = (DisplayUtil.getScreenWidth(this) - DisplayUtil.dip2px(this, 80)) / 2;
		buttonLocationInMainscreen[1] = DisplayUtil.dip2px(this, 150);
		cartButton.getLocationOnScreen(locationInMainscreen);
		// Vertical travel is the cart's screen y minus the start y plus the cart width, and
		// horizontal travel is half the x difference. With the cart at (60, 1800) and 200 px wide,
		// this gives 1800 - 450 + 200 = 1550 down and (60 - 420) / 2 = -180 sideways. The
		// TranslateAnimation takes zOrderY as its x delta and zOrderX as its y delta.
		int zOrderX = locationInMainscreen[1] - buttonLocationInMainscreen[1] + cartButton.getWidth();
		int zOrderY = (locationInMainscreen[0] - buttonLocationInMainscreen[0]) / 2;
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.ABSOLUTE, zOrderY, Animation.RELATIVE_TO_SELF, 0.0F, Animation.ABSOLUTE, zOrderX);
		localTranslateAnimation.setDuration(1000L);
		aset.addAnimation(localTranslateAnimation);
		productPic.startAnimation(aset);

	}

	public void onEventMainThread(EventFav events) {

		if (events.isFav) {
			Drawable shouc = getResources().getDrawable(R.drawable.shoucang_bn);
			// setBounds is needed because setCompoundDrawables draws with the drawable's own
			// bounds; the icon goes above the text.
			shouc.setBounds(0, 0, shouc.getMinimumWidth(), shouc.getMinimumHeight());
			favButton.setCompoundDrawables(null, shouc, null, null);
		} else {
			Drawable noshoucd = getResources().getDrawable(R.drawable.details_shouchang_n);
			noshoucd.setBounds(0, 0, noshoucd.getMinimumWidth(), noshoucd.getMinimumHeight());
			favButton.setCompoundDrawables(null, noshoucd, null, null);
		}
	}

	/**
	 * Provides two pages stacked in the vertical pager: position 0 is the product detail and any
	 * other position is the comments. Each fragment gets productResult serialized under result,
	 * and the new instance is also kept in detailFragment or commentFragment.
	 */
	public class ProductPagerAdapter extends FragmentPagerAdapter {

		public ProductPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment;
			if (position == 0) {
				detailFragment = new ProductDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("result", productResult);
				detailFragment.setArguments(bundle);
				fragment = detailFragment;
			} else {
				commentFragment = new ProductCommentFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("result", productResult);
				commentFragment.setArguments(bundle);
				fragment = commentFragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

}
