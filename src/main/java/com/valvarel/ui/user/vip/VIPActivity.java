/*
 * Hosts the chat fragment and keeps its VIP state in vipDays and isVip. mainCode registers for
 * EventBus and attaches the fragment, while onResume and onStop bracket chat-message listening so
 * that each new group message refreshes the fragment. A payment-success event shows a dialog and,
 * two seconds later through handler, asks the server for VIP info. That reply reaches updateUI and
 * then refreshMembershipView. updateUI also turns a list of orders into two-cell rows built by
 * buildOrderRow, and each cell opens its order's detail screen.
 */
package com.valvarel.ui.user.vip;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.valvarel.R;
import com.valvarel.model.Order;
import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.FindOrdersResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.message.GroupChatFragment;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Screen for the member's own VIP status; the content itself is the assistant chat
 * (GroupChatFragment, chatHandler) placed into R.id.fragment, and it also reacts to chat events
 * and EventVipPaySuccess.
 */
public class VIPActivity extends BaseActivity implements View.OnClickListener,EMEventListener,ObservableScrollViewCallbacks {

	private int unusedCounter = 0;
	private int pageLimit = 4;
	/**
	 * Days left as given by the last GET_USER_VIP_INFO reply; it is only shown when isVip is true.
	 */
	private int vipDays;
	/**
	 * True only when the reply has level 2 and a positive vip_days; it starts false.
	 */
	private boolean isVip = false;
	private User user;
	private LinearLayout orderContainer;
	private TextView membershipTitle;
	private TextView membershipDesc;
	private GroupChatFragment chatHandler;
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		// Read once here; onEventMainThread checks whether this is null to choose between the
		// dialog-and-refetch path and a plain redraw.
		user = getCurrentUser();
		EventBus.getDefault().register(this);
		setTitle("我的会员");
		setRightText("开通攻略").setOnClickListener(this);
		// The layout must be set before the transaction so that the R.id.fragment container exists
		// when the fragment is attached.
		setContentView(R.layout.view_fragment);
		chatHandler = new GroupChatFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, chatHandler).commit();

	}

	/**
	 * Created on the first payment-success event and reused for later ones.
	 */
	private com.weldevel.dialog.EasyDialog payDialog;
	// 关闭入会成功提示并重新获取会员信息
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 1 is handled; onEventMainThread posts it with a 2000 ms delay, so the
			// success dialog stays up for about two seconds before the refetch.
			if (msg.what == 1) {
				if (payDialog != null && payDialog.isShowing())
					payDialog.dismiss();
				// The reply comes back through updateUI under GET_USER_VIP_INFO, which sets isVip
				// and vipDays and redraws the membership text.
				RequestManager.getInstance(VIPActivity.this).request(HostSet.GET_USER_VIP_INFO, EasyMap.class, VIPActivity.this,
						new Object[] { new EasyMap() });
			}
		}
	};

	public void onEventMainThread(EventVipPaySuccess event) {
		if (user != null) {
			if (payDialog == null)
				payDialog = com.weldevel.dialog.EasyDialog.create(this, 1).setTitle("入会成功.");
			payDialog.show();
			handler.sendEmptyMessageDelayed(1, 2000);
		} else {
			// Without a user no refetch is made, so the view is redrawn from the current isVip and
			// vipDays.
			refreshMembershipView();
		}
	}

	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.txt_pro1:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 0);
			break;
		case R.id.txt_pro2:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 1);
			break;
		case R.id.txt_pro3:
			it = new Intent(this, VipSpecialActivity.class).putExtra("extra_type", 2);
			break;
		case R.id.actionbar_right:
			it = new Intent(VIPActivity.this, WebActivity.class).putExtra("url",
					"http://m.shop.example/vip-guide/index.html");
			break;
		default:
			// Unhandled ids return here, so go is never called with a null intent.
			return;
		}
		go(it);
	}

	@Override
	public void updateUI(Object obj, int requestCode, int errCode) {
		// Only errCode 1 is acted on; any other code is ignored and the progress indicator is left
		// as it is.
		if (errCode == 1) {
			dismissProgress();
			if (requestCode == HostSet.GET_USER_VIP_INFO.getCode()) {
				EasyMap info = (EasyMap) obj;
				vipDays = info.getInt("vip_days", 0);
				// Both conditions must hold: level 2 with vip_days 0 gives false, and so does
				// vip_days 30 at level 1.
				isVip = info.getInt("level", 0) == 2 && info.getInt("vip_days", 0) > 0;
				refreshMembershipView();
			} else if (requestCode == HostSet.FIND_GROUPS_BY_AUTHORITY.getCode()) {
				List<Order> orders = ((FindOrdersResult) obj).getOrders();
				if (orders == null || orders.size() == 0) {
					this.orderContainer.setVisibility(View.GONE);
				}
				if (orders != null && orders.size() > 0) {
					// Orders are taken two per row; with an odd count the last row gets an array
					// of length 1, so buildOrderRow leaves its second cell invisible.
					for (int i = 0; i < orders.size(); i += 2) {
						final Order o1 = orders.get(i);
						final Order[] row = i + 1 < orders.size() ? new Order[] { o1, orders.get(i + 1) }
								: new Order[] { o1 };
						// Rows are appended without clearing orderContainer, so a second reply
						// adds to the rows already shown.
						this.orderContainer.addView(this.buildOrderRow(row));
					}
				}
			}
		}
	}

	/**
	 * Touches membershipTitle and membershipDesc, and does nothing while either of them is not set.
	 */
	private void refreshMembershipView() {
		if (this.membershipTitle == null || this.membershipDesc == null)
			return;
		if (isVip) {
			this.membershipTitle.setText("会员续费");
			SpannableString spanText = new SpannableString("会员剩余天数 " + this.vipDays);
			// AbsoluteSizeSpan takes pixels here, so 20 dp is converted first.
			AbsoluteSizeSpan span = new AbsoluteSizeSpan(ViewUtils.dpToPx(this, 20));
			// Offset 7 is the six-character label plus its space, so both spans cover only the
			// number; with vipDays 15 the text has length 9 and the spans run from 7 to 9 over
			// "15".
			spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 7, spanText.length(),
					spanText.SPAN_INCLUSIVE_INCLUSIVE);
			spanText.setSpan(span, 7, spanText.length(), spanText.SPAN_INCLUSIVE_INCLUSIVE);
			this.membershipDesc.setText(spanText);
		} else {
			this.membershipTitle.setText("开通会员");
			this.membershipDesc.setText("您还未开通会员服务");
		}
	}

	/**
	 * Fills one inflated two-cell row. Child 0 always shows orders[0]. Child 1 shows orders[1]
	 * when the array has two entries and is made invisible otherwise, which keeps its space so the
	 * single cell stays at its width.
	 */
	private View buildOrderRow(final Order[] orders) {
		LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.view_discover_row, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int marginPx = ViewUtils.dpToPx(this, 6);
		layoutParams.setMargins(0, marginPx, 0, 0);
		line.setLayoutParams(layoutParams);

		ImageView pic1 = (ImageView) line.findViewById(R.id.discover_row_pic);
		ImageView pic2 = (ImageView) line.findViewById(R.id.discover_row_pic_r);
		TextView title1 = (TextView) line.findViewById(R.id.discover_row_title);
		TextView title2 = (TextView) line.findViewById(R.id.discover_row_title_r);
		TextView price1 = (TextView) line.findViewById(R.id.discover_row_price);
		TextView price2 = (TextView) line.findViewById(R.id.discover_row_price_r);
		TextView priceOld1 = (TextView) line.findViewById(R.id.discover_row_price_x);
		TextView priceOld2 = (TextView) line.findViewById(R.id.discover_row_price_x_r);
		final ImageView tip1 = (ImageView) line.findViewById(R.id.discover_row_tip);
		final ImageView tip2 = (ImageView) line.findViewById(R.id.discover_row_tip_r);
		// setFlags replaces all of the paint's flags with strike-through alone, which is why
		// anti-aliasing is switched back on right after.
		priceOld1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		priceOld1.getPaint().setAntiAlias(true);
		priceOld2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		priceOld2.getPaint().setAntiAlias(true);
		final TextView dealer1 = (TextView) line.findViewById(R.id.discover_row_from);
		final TextView dealer2 = (TextView) line.findViewById(R.id.discover_row_from_r);

		Point point = ViewUtils.getScreenSize(this);
		// Raw pixels: the screen width less 2 × 16 and 20, halved for two cells. A 1080-pixel
		// screen gives (1080 − 32 − 20) / 2 = 514, which is used as the image height.
		int pic_width = (point.x - 16 * 2 - 20) / 2;

		FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) pic1.getLayoutParams();
		layoutParams1.height = pic_width;

		pic1.setLayoutParams(layoutParams1);
		// Both images are given the same LayoutParams object and so get the same height.
		pic2.setLayoutParams(layoutParams1);

		final Order order = orders[0];
		ImageLoader.getInstance().displayImage(order.getFirstPic(), pic1, ViewUtils.defaultOptions);
		title1.setText(order.getTitle());
		// The price is cast to int before formatting, which drops any fraction.
		price1.setText("¥" + CommonUtils.formatPrice((int) order.getPrice()));
		// An old price of zero or less leaves the struck-through text empty.
		priceOld1.setText(order.getExPrice() > 0 ? "¥" + CommonUtils.formatPrice((int) order.getExPrice()) : "");
		dealer1.setText(order.getSource());
		// The status check wins: a status above 1 shows xiao_daoqi even when stock is 0. Stock is
		// a boxed value and is checked for null before it is compared.
		if (order.getStatus() > 1) {
			tip1.setImageResource(R.drawable.xiao_daoqi);
			tip1.setVisibility(View.VISIBLE);
		} else if (order.getStock() != null && order.getStock() == 0) {
			tip1.setImageResource(R.drawable.xiao_qiangguang);
			tip1.setVisibility(View.VISIBLE);
		}
		// The order is captured as a final local, so each cell's click opens that cell's own order
		// with post_id and user_id.
		line.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go(new Intent(VIPActivity.this, GrouponDetailNewActivity.class)
						.putExtra("post_id", order.getId()).putExtra("user_id", order.getUserId()));
			}
		});
		if (1 < orders.length) {

			// Visibility is set explicitly in both branches rather than left to the layout
			// default.
			line.getChildAt(1).setVisibility(View.VISIBLE);

			final Order order1 = orders[1];
			ImageLoader.getInstance().displayImage(order1.getFirstPic(), pic2, ViewUtils.defaultOptions);
			title2.setText(order1.getTitle());
			price2.setText("¥" + CommonUtils.formatPrice((int) order1.getPrice()));
			priceOld2.setText(order1.getExPrice() > 0 ? "¥" + CommonUtils.formatPrice((int) order1.getExPrice())
					: "");
			dealer2.setText(order1.getSource());
			if (order1.getStatus() > 1) {
				tip2.setImageResource(R.drawable.xiao_daoqi);
				tip2.setVisibility(View.VISIBLE);
			} else if (order1.getStock() != null && order1.getStock() == 0) {
				tip2.setImageResource(R.drawable.xiao_qiangguang);
				tip2.setVisibility(View.VISIBLE);
			}
			line.getChildAt(1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					go(new Intent(VIPActivity.this, GrouponDetailNewActivity.class)
							.putExtra("post_id", order1.getId()).putExtra("user_id",
									order1.getUserId()));
				}
			});
		} else {
			line.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		return line;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onEvent(final EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: // 获取到message

			// The work is posted to the UI thread before calling into the fragment, and messages
			// of other chat types are ignored.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					EMMessage message = (EMMessage) event.getData();
					// 收到群聊消息时刷新群聊界面

					if (message.getChatType() == EMMessage.ChatType.GroupChat) {
						chatHandler.refreshMessages();
					}

				}
			});

			break;
		default:
			break;
		}
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// 这里不做处理
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listening restarts on each resume and covers new-message events only; onStop removes the
		// listener, so no refresh happens while the screen is stopped.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });

	}

	@Override
	protected void onStop() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onStop();
	}
}
