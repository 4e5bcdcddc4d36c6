/*
 * The "mine" profile screen: it shows the login state, avatar, nickname and VIP badge, and fills
 * in points, reminder, favourite, brand, coupon and unpaid-order counts. Each count comes from a
 * RequestManager request that passes this fragment as the callback, and every reply returns
 * through updateUI, which picks its branch by the action code. Data is reloaded when the view is
 * built, on pull-to-refresh, on an EventUpdateMainActivityUI event and, for the user header and
 * order count, on every onResume. Almost every tap first checks getUser() and shows a
 * LoginPromptPopup anchored to the avatar when nobody is logged in.
 */
package com.valvarel.ui.mine;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.model.result.GetUserScoreInfoResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.message.MyMessageActivity;
import com.valvarel.ui.purchase.FollowsActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.valvarel.view.CustomSwipeRefreshLayout;
import com.valvarel.view.CustomSwipeRefreshLayout.OnPullRefreshListener;
import com.valvarel.view.LoginPromptPopup;

import de.greenrobot.event.EventBus;

/**
 * 我的
 * */
public class MineFragment extends BaseFragment implements OnClickListener, OnPullRefreshListener{
	/**
	 * Bound in mainCode. Every method below writes to these views, so each one relies on mainCode
	 * having run first.
	 */
	private TextView  unreadTxt,titleName,messageUnread,vipUnread,voucherEndCount,pointText,saleCount,favCount,brandCount;
	private ImageView signImage,voucherNewImage;
	private CircleImageView headImage;
	private View vipArea,vipLine;
	private CustomSwipeRefreshLayout swipeRefresh;
	
	/**
	 * A positive count renders grey text with the count highlighted, e.g. 3 gives "有3张优惠即将过期".
	 * Zero or a negative count clears the line.
	 */
	private void showVoucherEndCount(int count) {
		if (count>0) {//现金卷
			voucherEndCount.setText(Html.fromHtml("<font color='#666666'>有</font><font color='#ff624a'>"+count+"张</font><font color='#666666'>优惠即将过期</font>"));
			
		} else {
			voucherEndCount.setText("");
		}
	}

	/** 加载积分，优惠券等的数量 */
	private void loadCounts() {
		if (getUser() != null) {//登陆了
			RequestManager.getInstance(mActivity).request(HostSet.GET_USER_SCORE_INFO, GetUserScoreInfoResult.class, this, new EasyMap());
			RequestManager.getInstance(mActivity).request(HostSet.FIND_COUNTS, EasyMap.class, this, EasyMap.call());
		} else {//没登录
			swipeRefresh.setRefreshing(false);
			pointText.setVisibility(View.GONE);
			saleCount.setText(String.valueOf(0));
			favCount.setText(String.valueOf(0));
			brandCount.setText(String.valueOf(0));
		}
	}

	/**刷新用户信息*/
	private void refreshUserInfo() {
		User user = getUser();
		if (user != null) {//登陆了
			ViewUtils.displayImage(user.getHeadUrl(), headImage);
			titleName.setText(user.getNickName());
			// The name only opens login while logged out. Clearing the listener here makes a tap
			// on it do nothing once a user exists.
			titleName.setOnClickListener(null);
			if(user.isVip()){
				titleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wode_vipicon,0,0,0);
			}else{
				titleName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			vipArea.setVisibility(View.VISIBLE);
			vipLine.setVisibility(View.VISIBLE);
			loadOrderCount();
		} else {//没登录
			titleName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			vipArea.setVisibility(View.VISIBLE);
			vipLine.setVisibility(View.VISIBLE);
			unreadTxt.setVisibility(View.GONE);
			pointText.setVisibility(View.GONE);
			// Resets the tag under image_tag_id to an empty string before the placeholder avatar
			// is put in place.
			headImage.setTag(R.id.image_tag_id, "");
			headImage.setImageResource(R.drawable.my_body_login_n);
			titleName.setText("点击登录或注册");
			titleName.setOnClickListener(this);
		}
	}

	/** 签到 */
	private void signIn() {
		RequestManager.getInstance(mActivity).request(HostSet.GET_SCORE_BY_SIGN, EasyMap.class, this, new EasyMap());
	}
	
	private void hideVoucherNew() {
		voucherNewImage.setVisibility(View.GONE);
	}

	/**
	 * Shows the "new" badge unless the stored string equals today's date string, ignoring case.
	 * That value is written when the voucher entry is tapped, so a dismissed badge stays hidden
	 * for the rest of that day. The stored value must be non-null here, because equalsIgnoreCase
	 * is called on it.
	 */
	private void showVoucherNewIfNeeded() {
		String savedDate = SharedPrefs.getExpiredCashCouponCount(getActivity());
		String currentDate = CommonUtils.getCurrentDateString();
		boolean canShowNew = !savedDate.equalsIgnoreCase(currentDate);
		if (canShowNew) {
			voucherNewImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Required by OnPullRefreshListener; pull progress is not used.
	 */
	@Override
	public void onPullProgress(int progress) {
		
	}

	/**
	 * Required by OnPullRefreshListener; state changes are not used.
	 */
	@Override
	public void onRefreshStateChanged(boolean refreshing) {
		
	}

	/**
	 * A pull reloads only points and counts, not the coupons or the order badge.
	 */
	@Override
	public void onPullRefresh() {
		loadCounts();
	}
	
	/** 加载优惠券数量 */
	public void loadExpiredCoupons() {
		User user = getUser();
		if (user != null) {
			RequestManager.getInstance(getActivity()).request(HostSet.GET_EXPIRED_CASH_COUPON_COUNT, EasyMap.class, this, EasyMap.call());
		} else {
			hideVoucherNew();
			showVoucherEndCount(0);
		}
	}
	
	/** 显示vip会员未读条数 */
	public void showVipUnread(int vipUnreadCount) {
		// Shows the count badge only for positive values; zero or less hides it.
		if (vipUnreadCount>0) {
			vipUnread.setVisibility(View.VISIBLE);
			vipUnread.setText(String.valueOf(vipUnreadCount));
		} else {
			vipUnread.setVisibility(View.GONE);
		}
	}
	
	/** 刷新购买订单 */
	public void loadOrderCount() {
		if (getUser() != null) {
			RequestManager.getInstance(getActivity()).request(HostSet.FIND_MY_ORDERS_COUNT, EasyMap.class, this, EasyMap.call());
		} else {
			unreadTxt.setVisibility(View.GONE);
		}
	}

	/** 显示消息未读 */
	public void showMessageUnread() {
		// The host activity must be a MainActivity, or this cast throws. The badge shows the
		// activity's count plus three AppConfig counters, e.g. 2 + 0 + 1 + 0 shows "3".
		MainActivity activity = ((MainActivity) getActivity());
		int count = activity.getUnreadMessageCount() + AppConfig.retryCount + AppConfig.unreadCount + AppConfig.pendingCount;
		if (count > 0) {
			messageUnread.setVisibility(View.VISIBLE);
			messageUnread.setText(String.valueOf(count));
		} else {
			messageUnread.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All views are found and their listeners attached before the two loads at the end, since
		// both loads write to these views either at once or in updateUI.
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		swipeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipeRefresh.setOnPullRefreshListener(this);
		messageUnread = (TextView) view.findViewById(R.id.message_unread);
		vipUnread = (TextView) view.findViewById(R.id.vip_unread);
		vipLine = view.findViewById(R.id.mine_vip_line);
		titleName = (TextView) view.findViewById(R.id.mine_name);
		headImage = (CircleImageView) view.findViewById(R.id.mine_head);
		headImage.setOnClickListener(this);//几个点击事件 
		view.findViewById(R.id.mine_voucher).setOnClickListener(this);
		voucherEndCount = (TextView) view.findViewById(R.id.txt_voucher_end_count);
		voucherNewImage = (ImageView) view.findViewById(R.id.image_voucher_new);
		view.findViewById(R.id.mine_setting).setOnClickListener(this);
		view.findViewById(R.id.image_message).setOnClickListener(this);
		vipArea = view.findViewById(R.id.mine_vip_area);
		vipArea.setOnClickListener(this);
		view.findViewById(R.id.mine_invite).setOnClickListener(this);
		view.findViewById(R.id.mine_call).setOnClickListener(this);
		
		view.findViewById(R.id.rl_unpay).setOnClickListener(this);//待付款
		view.findViewById(R.id.ll_order_doing).setOnClickListener(this);//进行中
		view.findViewById(R.id.ll_order_done).setOnClickListener(this);//已完成
		view.findViewById(R.id.ll_order_all).setOnClickListener(this);//全部订单
		unreadTxt = (TextView) view.findViewById(R.id.txt_unread);
		unreadTxt.setVisibility(View.GONE);
		
		pointText = (TextView) view.findViewById(R.id.txt_point);
		pointText.setOnClickListener(this);
		
		saleCount = (TextView) view.findViewById(R.id.txt_sale_count);
		view.findViewById(R.id.ll_sale).setOnClickListener(this);
		
		favCount = (TextView) view.findViewById(R.id.txt_fav_count);//关注
		view.findViewById(R.id.ll_fav).setOnClickListener(this);
		
		brandCount = (TextView) view.findViewById(R.id.txt_brand_count);//品牌
		view.findViewById(R.id.ll_brand).setOnClickListener(this);
		
		view.findViewById(R.id.mine_buy).setOnClickListener(this);
		
		signImage = (ImageView) view.findViewById(R.id.image_qiandao);
		signImage.setOnClickListener(this);
		
		loadExpiredCoupons();//获取优惠券的数量
		loadCounts();//积分，优惠券等的数量
		return view;
	}

	@Override
	public void onClick(View view) {
		// Most cases share one pattern: with no user, show the login prompt under the avatar;
		// otherwise open the target.
		switch (view.getId()) {
		case R.id.txt_point://积分
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(PointActivity.class);
			}
			break;
		case R.id.ll_brand://品牌
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(SubscribeActivity.class);
			}
			break;
		case R.id.ll_fav://关注
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(CollectActivity.class);
			}
			break;
		case R.id.ll_sale:
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(SaleNoticeListActivity.class);
			}
			break;
		// The order entries all open FollowsActivity and differ only in extra_index: unpaid is 0,
		// in progress 1, done 2, and all orders 3.
		case R.id.ll_order_all://全部
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(new Intent(getActivity(), FollowsActivity.class).putExtra("extra_index", 3));
			}
			break;
		case R.id.ll_order_done://已完成
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(new Intent(getActivity(), FollowsActivity.class).putExtra("extra_index", 2));
			}
			break;
		case R.id.ll_order_doing://进行中
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(new Intent(getActivity(), FollowsActivity.class).putExtra("extra_index", 1));
			}
			break;
		case R.id.rl_unpay://待付款
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(new Intent(getActivity(), FollowsActivity.class).putExtra("extra_index", 0));
			}
			break;
		// Customer service opens a web page in WebActivity and needs no login.
		case R.id.mine_call://客服
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("url", "http://m.shop.example/support/index.html");
			go(intent);	
			break;
		case R.id.image_qiandao://签到
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				signIn();
			}
			break;
		case R.id.mine_invite:
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(InviteActivity.class);
			}
			break;
		case R.id.mine_buy://想购清单
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				go(WantBuyActivity.class);
			}
			break;
		// This case dials a fixed number with ACTION_DIAL and has no login check.
		case R.id.alert_sure://确定
				go(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + 123456)));
			break;
		case R.id.mine_voucher:
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				// Opening the vouchers while the badge is visible saves today's date, so
				// showVoucherNewIfNeeded keeps it hidden until the date string changes.
				if (voucherNewImage.isShown()) {
					SharedPrefs.setExpiredCashCouponCount(getActivity(), CommonUtils
					.getCurrentDateString());
					hideVoucherNew();
				}
				// 现金卷
				go(DiscountActivity.class);//优惠券
			}
			break;
		case R.id.image_message://消息
			if(getUser() == null){
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			}else{
				go(MyMessageActivity.class);
			}
			break;
		case R.id.mine_setting://设置
			if(getUser() == null){
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			}else{
				go(SettingActivity.class);
			}
			break;
		// This case only fires while logged out, since refreshUserInfo removes the listener
		// otherwise.
		case R.id.mine_name://去登陆
			if(getUser() == null){
				go(LoginActivity.class);
			}
			break;
		case R.id.mine_vip_area://vip会员页
			if (getUser() == null) {
				LoginPromptPopup pop = new LoginPromptPopup(getActivity());
				pop.showAtLocation(headImage, Gravity.BOTTOM, 0, 0);
			} else {
				// The VIP page opens through startActivity directly, passing the page address as
				// the "url" extra.
				Intent intentVip = new Intent(getActivity(),WebActivity.class);
				intentVip.putExtra("url", "http://m.shop.example/profile/myVip.html");
				startActivity(intentVip);
			}
			
			break;
		case R.id.mine_head://点击头像
			if(getUser() != null){
				// A logged-in user opens the avatar editor with the current head URL as "data" and
				// "ext" set to true.
				go(new Intent(getActivity(), UpdateHeaderActivity.class).putExtra("data", getUser().getHeadUrl()).putExtra("ext", true));
			}else{
				go(LoginActivity.class);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registration lasts from onCreate to onDestroy, longer than the view. The handler
		// below writes to views, so it depends on mainCode having run.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls this on the main thread because of the onEventMainThread name. It reloads the
	 * coupons and counts.
	 */
	public void onEventMainThread(EventUpdateMainActivityUI event) {
		loadExpiredCoupons();
		loadCounts();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
	}

	@Override
	public void updateUI(Object returnObj, int action, int resultCode) {
		// A failed order-count reply is ignored, so the badge keeps its last state.
		if(action == HostSet.FIND_MY_ORDERS_COUNT.getCode() && resultCode == 1){
			int unread = ((EasyMap)returnObj).getMap("count").getInt("wait_pay_count", 0);//未付款
			if(unread > 0){
				unreadTxt.setVisibility(View.VISIBLE);
				unreadTxt.setText(""+unread);
			}else{
				unreadTxt.setVisibility(View.GONE);
			}
		}
		if(action == HostSet.GET_EXPIRED_CASH_COUPON_COUNT.getCode()) {
			if (resultCode == 1) {
				int count = ((EasyMap)returnObj).getInt("count", 0);
				showVoucherEndCount(count);
				// The badge is checked only after a successful reply; a failed reply clears both
				// the badge and the expiry line.
				showVoucherNewIfNeeded();
			} else {
				hideVoucherNew();
				showVoucherEndCount(0);
			}
		}
		if(action == HostSet.FIND_COUNTS.getCode()){
			// The spinner stops whether the reply succeeded or failed.
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			if(resultCode == 1){
				EasyMap map = (EasyMap)returnObj;
				pointText.setVisibility(View.VISIBLE);
				// Missing keys default to 0, e.g. total_score 120 shows "120积分".
				pointText.setText(String.valueOf(map.getInt("total_score", 0)) + "积分");
				saleCount.setText(String.valueOf(map.getInt("price_remind_count", 0)));//特卖提醒
				favCount.setText(String.valueOf(map.getInt("favorite_product_count", 0)));//关注商品
				brandCount.setText(String.valueOf(map.getInt("subscribe_brand_count", 0)));//品牌
				
			}else{
				showTips(returnObj.toString());
			}
		}
		
		if (action == HostSet.GET_USER_SCORE_INFO.getCode() && resultCode == 1) {
			GetUserScoreInfoResult result = ((GetUserScoreInfoResult)returnObj);
			// signFlag decides whether the sign button is shown. A failed reply leaves it
			// unchanged.
			if (result.signFlag == true) {//已经签到
				signImage.setVisibility(View.GONE);
				signImage.setImageResource(R.drawable.mine_signed);
			} else {//没签到
				signImage.setVisibility(View.VISIBLE);
				signImage.setImageResource(R.drawable.wode_qiandao);
			}
		}
		
		if (action == HostSet.GET_SCORE_BY_SIGN.getCode()) {
			dismissProgress();
			if (resultCode == 1) {
				// After a successful sign-in the counts are requested again so the new points
				// total appears. The button then slides 600 px to the right over 1000 ms.
				RequestManager.getInstance(mActivity).request(HostSet.FIND_COUNTS, EasyMap.class, this, EasyMap.call());
				signImage.setImageResource(R.drawable.mine_signed);
				ObjectAnimator animator = ObjectAnimator.ofFloat(signImage, "translationX", 0f,600f);
				animator.setDuration(1000);
				animator.start();
			} else {
				showTips(returnObj.toString());
			}
		}
	}
}
