/*
 * Membership page. It hosts VipListFragment in its fragment container and handles server
 * callbacks, clicks and chat events for the membership views. A GET_USER_VIP_INFO success sets
 * isVip and redraws the status texts, while a FIND_GROUPS_BY_AUTHORITY success lays orders out two
 * per row. Clicks lead to the group list, to the membership purchase (or a login prompt when no
 * user is known), and to three VipSpecialActivity pages. The chat listener is registered in
 * onResume and removed in onStop, so it receives new-message events only between those calls.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.valvarel.R;
import com.valvarel.model.Order;
import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.ui.fragment.AssistantFragment;
import com.valvarel.ui.fragment.VipListFragment;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.LoginPromptPopup;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VIPActivity extends BaseActivity
		implements View.OnClickListener, EMEventListener, ObservableScrollViewCallbacks {

	private ObservableScrollView scrollView;
	private LinearLayout listContainer;
	private TextView actionText;
	private TextView statusText;
	private int selectedIndex = 0;
	private int pageSize = 4;
	private User currentUser;
	private boolean isVip = false;
	/**
	 * Stored even for non-members, but it is shown only when isVip is true.
	 */
	private int vipDays;
	com.weldevel.dialog.TipDialog dialog;
	AssistantFragment fragment;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setTitle("我的会员");
		setContentView(R.layout.view_fragment);
		fragment = new AssistantFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new VipListFragment()).commit();
	}

	@Override
	public void updateUI(Object data, int callbackCode, int state) {
		// Only successful responses are handled; any other state falls through with nothing
		// changed.
		if (ResultCode.SUCCESS == state) {
			dismissProgress();
			if (callbackCode == HostSet.GET_USER_VIP_INFO.getCode()) {
				EasyMap easyMap = (EasyMap) data;
				vipDays = easyMap.getInt("vip_days", 0);
				// Both conditions are required, so level 2 with 0 remaining days counts as a
				// non-member.
				if (easyMap.getInt("level", 0) == 2 && easyMap.getInt("vip_days", 0) > 0) {
					isVip = true;
				} else {
					isVip = false;
				}
				refreshVipStatus();
			} else if (callbackCode == HostSet.FIND_GROUPS_BY_AUTHORITY.getCode()) {
				List<Order> list = ((FindOrdersResult) data).getOrders();

				if (list == null || list.size() == 0) {
					listContainer.setVisibility(View.GONE);
				}
				if (list != null && list.size() > 0) {
					// Orders are paired into rows. With 5 orders, i=0 takes orders 0 and 1, i=2
					// takes 2 and 3, and i=4 takes order 4 alone. Rows are appended and never
					// cleared, so a repeated response adds them again.
					for (int i = 0; i < list.size(); i += 2) {
						// the last row holds a single order when the count is odd
						Order[] orders = i + 1 < list.size() ? new Order[] { list.get(i), list.get(i + 1) }
								: new Order[] { list.get(i) };
						View orderRow = buildOrderRow(orders);
						listContainer.addView(orderRow);
					}
				}
			}
		}
	}

	private void refreshVipStatus() {
		// Returns silently when the status views are not bound; the status is applied the next
		// time this runs with them present.
		if (actionText == null || statusText == null) {
			return;
		}
		if (isVip) {
			actionText.setText("会员续费");
			// The text is the label, a space and the day count. The label is 6 characters, so
			// offset 7 starts the spans right at the number, making only the number bold and 20dp.
			SpannableString spanString = new SpannableString("会员剩余天数 " + vipDays);
			StyleSpan span = new StyleSpan(android.graphics.Typeface.BOLD);
			// AbsoluteSizeSpan takes pixels here, hence the dp conversion.
			AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(DisplayUtil.dpToPx(this, 20));
			spanString.setSpan(span, 7, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(absoluteSizeSpan, 7, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			statusText.setText(spanString);
		} else {
			actionText.setText("开通会员");
			statusText.setText("您还未开通会员服务");
		}
	}

	/**
	 * Builds one row from one or two orders: child 0 of the inflated row is the left cell and
	 * child 1 the right.
	 */
	private View buildOrderRow(final Order[] orders) {
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.view_discover_row, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, DisplayUtil.dpToPx(this, 6), 0, 0);
		view.setLayoutParams(lp);
		ImageView iv_l = (ImageView) view.findViewById(R.id.discover_row_pic);
		ImageView iv_r = (ImageView) view.findViewById(R.id.discover_row_pic_r);
		TextView title_l = (TextView) view.findViewById(R.id.discover_row_title);
		TextView title_r = (TextView) view.findViewById(R.id.discover_row_title_r);
		TextView price_l = (TextView) view.findViewById(R.id.discover_row_price);
		TextView price_r = (TextView) view.findViewById(R.id.discover_row_price_r);
		TextView xprice_l = (TextView) view.findViewById(R.id.discover_row_price_x);
		TextView xprice_r = (TextView) view.findViewById(R.id.discover_row_price_x_r);
		ImageView tip_l = (ImageView) view.findViewById(R.id.discover_row_tip);
		ImageView tip_r = (ImageView) view.findViewById(R.id.discover_row_tip_r);
		// setFlags replaces all paint flags with strike-through only, so anti-aliasing has to be
		// switched back on afterwards.
		xprice_l.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		xprice_l.getPaint().setAntiAlias(true);
		xprice_r.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		xprice_r.getPaint().setAntiAlias(true);
		TextView from_l = (TextView) view.findViewById(R.id.discover_row_from);
		TextView from_r = (TextView) view.findViewById(R.id.discover_row_from_r);
		Point point = DisplayUtil.getScreenSize(this);
		// Half the screen width after subtracting 52px. For example, 1080px gives (1080 - 52) / 2
		// = 514. Only the height is set.
		int width = (point.x - 32 - 20) / 2;
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) iv_l.getLayoutParams();
		flp.height = width;
		iv_l.setLayoutParams(flp);
		// The same LayoutParams object goes to both images, so the right picture gets the
		// identical height.
		iv_r.setLayoutParams(flp);
		Order leftOrder = orders[0];
		ImageLoader.getInstance().displayImage(leftOrder.getFirstPic(), iv_l, DisplayUtil.displayOptions);
		title_l.setText(leftOrder.getTitle());
		// The price is cast to int before formatting, dropping any fractional part.
		price_l.setText("¥" + PriceFormatter.format((int) leftOrder.getPrice()));
		// The struck-through original price is blank unless it is positive.
		xprice_l.setText(leftOrder.getExPrice() > 0 ? "¥" + PriceFormatter.format((int) leftOrder.getExPrice()) : "");
		from_l.setText(leftOrder.getSource());
		// Status above 1 takes precedence over being out of stock; a null stock shows no tip. Rows
		// are freshly inflated, so the tips start in their layout state.
		if (leftOrder.getStatus() > 1) {
			tip_l.setImageResource(R.drawable.xiao_daoqi);
			tip_l.setVisibility(View.VISIBLE);
		} else if (leftOrder.getStock() != null && leftOrder.getStock() == 0) {
			tip_l.setImageResource(R.drawable.xiao_qiangguang);
			tip_l.setVisibility(View.VISIBLE);
		}
		view.getChildAt(0).setOnClickListener(new LeftOrderClickListener(this, leftOrder));
		if (1 < orders.length) {
			view.getChildAt(1).setVisibility(View.VISIBLE);
			Order rightOrder = orders[1];
			ImageLoader.getInstance().displayImage(rightOrder.getFirstPic(), iv_r, DisplayUtil.displayOptions);
			title_r.setText(rightOrder.getTitle());
			price_r.setText("¥" + PriceFormatter.format((int) rightOrder.getPrice()));
			xprice_r.setText(rightOrder.getExPrice() > 0 ? "¥" + PriceFormatter.format((int) rightOrder.getExPrice())
					: "");
			from_r.setText(rightOrder.getSource());
			if (rightOrder.getStatus() > 1) {
				tip_r.setImageResource(R.drawable.xiao_daoqi);
				tip_r.setVisibility(View.VISIBLE);
			} else if (rightOrder.getStock() != null && rightOrder.getStock() == 0) {
				tip_r.setImageResource(R.drawable.xiao_qiangguang);
				tip_r.setVisibility(View.VISIBLE);
			}
			view.getChildAt(1).setOnClickListener(new RightOrderClickListener(this, rightOrder));
		} else {
			// INVISIBLE keeps the right cell's space in the row, so a lone left order does not
			// stretch.
			view.getChildAt(1).setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.vip_more:
			go(new Intent(this, AuthorityGroupListActivity.class).putExtra("authority_attribute", "only_vip"));
			break;
		case R.id.vip_back:
			// Outstanding requests from this activity are cancelled before it closes.
			RequestSender.with(this).cancelAll();
			finish();
			break;
		case R.id.vip_open_btn:
			// Without a current user, a login prompt pops up at the bottom, anchored to
			// scrollView, instead of opening the purchase page.
			if (currentUser == null) {
				new LoginPromptPopup(this).showAtLocation(scrollView, Gravity.BOTTOM, 0, 0); // 显示PopupWindow
			} else {
				go(VIPPayActivity.class);
			}

			break;
		case R.id.txt_pro1:
			// extra_type 0, 1 and 2 choose which of the three special pages opens;
			// VIPPayActivity's footer uses the same mapping.
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 0));
			break;
		case R.id.txt_pro2:
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 1));
			break;
		case R.id.txt_pro3:
			go(new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 2));
			break;
		}
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Event-bus handler for payment success. With a user, the dialog is created once and reused,
	 * and message 1 goes to delayHandler after 2000 ms; without a user, only the status texts are
	 * redrawn.
	 */
	public void onEventMainThread(EventVipPaySuccess event) {
		if (currentUser != null) {
			if (dialog == null) {
				dialog = com.weldevel.dialog.TipDialog.create(this, 1).setMessage("入会成功.");
			}
			dialog.show();
			delayHandler.sendEmptyMessageDelayed(1, 2000);
		} else {
			refreshVipStatus();
		}
	}

	/**
	 * Built at construction with this activity; it receives the delayed message 1 sent after a
	 * payment success.
	 */
	public Handler delayHandler = new MyHandler(this);

	@Override
	protected void onStop() {
		// 在不想接受外部消息的时候比如界面进入后台的时候,不要忘了逆注册方法
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Only EventNewMessage is acted on; runOnUiThread runs the work at once if already on the
		// main thread and otherwise queues it there.
		switch (event.getEvent()) {
		case EventNewMessage:
			runOnUiThread(new NewMessageRunnable2(this, event));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注册消息监听EVENT_NEW_MESSAGE为新消息
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
	}

}
