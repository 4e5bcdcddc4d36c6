/*
 * Drives the checkout screen for a cart whose goods are grouped by supplier. mainCode reads the
 * cart from the intent, gives each supplier a default postage type and expand state, loads a
 * cached address and ID number, and fires four requests: postage rules, order amounts, coupon info
 * and discounts. updateUI receives every response. The row adapter and the submit button exist
 * only after the order amounts arrive. Postage, coupon and discount choices are kept in maps and
 * fields, and the totals are recomputed locally from them. Submitting sends CREATE_PAYMENT_ORDER
 * and, on success, moves to ConfirmOrderActivity.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.PayRuleAdapter;
import com.valvarel.model.Address;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.Discount;
import com.valvarel.model.IDNumber;
import com.valvarel.model.InternationalPostageRule;
import com.valvarel.model.OrderAmount;
import com.valvarel.model.Supplier;
import com.valvarel.model.Supplier.PostageRule;
import com.valvarel.model.User;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.result.CalculationOrderAmountForCartResult;
import com.valvarel.model.result.CreatePostOrderResult;
import com.valvarel.model.result.GetDiscountAmountResult;
import com.valvarel.model.result.GetDiscountInfoResult;
import com.valvarel.model.result.GetDiscountInfoResult.CashCoupon;
import com.valvarel.model.result.GetDiscountResult;
import com.valvarel.model.result.InternationalPostageRuleByIdsResult;
import com.valvarel.model.result.InternationalPostageRuleByIdsResult.Channel;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtil;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CashCouponPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fills each supplier row through the PayRuleAdapter.PayRuleBinder callback bindItem, and receives
 * coupon choices from CashCouponPopup through onCouponSelected. Network results come back through
 * updateUI, keyed by the request code from HostSet.
 */
public class SubmitOrderForCartsActivity extends BaseActivity implements
		PayRuleAdapter.PayRuleBinder, CashCouponPopup.OnCouponSelectedListener {

	private TextView txtNamePhone;
	private TextView emptyAddressView;
	private TextView addressText;
	private TextView totalPriceText;

	private TextView addIdText;
	private TextView discountCountText;
	private TextView cardDetailText;
	private TextView discountFeeText;
	private TextView saveFeeText;
	private LinearLayout addressDetailLayout;
	private EditText remarkEdit;
	private TextView idDetailText;
	private CheckBox agreementCheckBox;
	/**
	 * Holds the cash coupons available to the user. It is set only when GET_DISCOUNT_INFO succeeds
	 * and stays null before that.
	 */
	private GetDiscountInfoResult discountInfo;
	/**
	 * Holds the transshipment channels with their postage rules. While it is null, findChannel
	 * returns null and bindItem skips the channel rows.
	 */
	private InternationalPostageRuleByIdsResult postageRuleResult;
	/**
	 * Holds the per-supplier amounts and the isNeedIdCard flag. refreshIdCardView and submitOrder
	 * dereference it directly, so they may only run after a successful
	 * CALCULATION_ORDER_AMOUNT_FOR_CART response.
	 */
	private CalculationOrderAmountForCartResult orderAmountResult;
	/**
	 * Holds the latest GET_DISCOUNT_AMOUNT result. Its list holds supplier ids whose cash coupon
	 * deduction isCouponExcluded reports as excluded.
	 */
	private GetDiscountAmountResult discountAmountResult;
	/**
	 * Holds the discounts returned by FIND_DISCOUNTS. The list is handed to
	 * DiscountChooseActivity, and findDiscountById searches it.
	 */
	private ArrayList<Discount> discountList;
	private Address selectedAddress;
	private IDNumber selectedIdNumber;
	/**
	 * Holds the discount chosen for the whole order. Its amount field is overwritten by the
	 * server's discountAmount before the totals use it.
	 */
	private Discount selectedDiscount;
	private ArrayList<CartItem> cartItems;
	private ListView listView;

	/**
	 * Stays null until the order amounts arrive. The click handlers inside rows call it without a
	 * null check, which works because rows are bound only after it exists.
	 */
	PayRuleAdapter goodsAdapter;

	/**
	 * Holds the same CartItem objects as cartItems, in the same order. bindItem reads its row from
	 * this list by position.
	 */
	private List<Object> itemList;

	/**
	 * Maps each supplier to at most one cash coupon. showCashCouponPopup hides coupons already
	 * held by other suppliers, so one coupon cannot be picked for two suppliers through the popup.
	 */
	private HashMap<Supplier, GetDiscountInfoResult.CashCoupon> cashCouponMap = new HashMap<Supplier, GetDiscountInfoResult.CashCoupon>();
	/**
	 * Maps each supplier to a postage type from 1 to 5. The three switch blocks map the types to
	 * subsidy, common, vip, sea common and sea vip postage. mainCode seeds 3 for VIP users and 1
	 * for everyone else, so every supplier has an entry.
	 */
	HashMap<Supplier, Integer> postageTypeMap;
	/**
	 * Maps each supplier to the expand state of its two channel groups. When binding, 1 or 3 opens
	 * the first detail row and 2 or 3 opens the second. mainCode seeds 1.
	 */
	HashMap<Supplier, Integer> transshipmentSelectMap;
	/**
	 * Sent as "origin" with the order. It defaults to 2 and is replaced by the extra_origin intent
	 * extra when that is present.
	 */
	private int origin = 2;

	/**
	 * Sums quantity times currentPrice over the supplier's goods, in the same integer units that
	 * PriceFormatter formats. For example, 2 × 1500 plus 1 × 800 gives 3800. The result holds no
	 * postage, tax or coupons.
	 */
	private int getGoodsTotal(CartItem item) {

		int i = 0;

		for (CartGood cartGood : item.cartGoodList) {
			int currentPrice = cartGood.currentPrice;
			i += cartGood.quantity * currentPrice;
		}

		return i;
	}

	/**
	 * Uses a linear search by id. It returns null when discounts have not loaded yet or when no
	 * entry matches.
	 */
	private Discount findDiscountById(int id) {

		if (discountList != null) {

			for (Discount discount : discountList) {

				if (discount.id == id) {
					return discount;
				}
			}
		}

		return null;
	}

	/**
	 * Offers the coupons this supplier may use and anchors the popup over the bottom bar. The
	 * supplier and target TextView are passed so onCouponSelected can update the right map entry
	 * and label.
	 */
	final void showCashCouponPopup(Supplier supplier, TextView datahold) {

		List<CashCoupon> cashCouponList = new ArrayList<CashCoupon>();

		// discountInfo is set only by a successful GET_DISCOUNT_INFO response. Until that
		// arrives, no popup is shown.
		if (discountInfo == null) {
			return;
		}

		// A coupon is listed when no supplier holds it, or when this supplier holds it. For
		// example, if coupon A belongs to supplier X and coupon B is free, X sees A and B, while
		// supplier Y sees only B.
		for (CashCoupon c : discountInfo.cashCouponList) {

			if (!cashCouponMap.containsValue(c)) {

				cashCouponList.add(c);

			} else if (cashCouponMap.containsKey(supplier)) {

				if (cashCouponMap.get(supplier) == c) {

					cashCouponList.add(c);
				}
			}

		}

		new CashCouponPopup(this, cashCouponList, this, supplier, datahold)
				.showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER,
						0, 0);
	}

	/**
	 * Shows a tip and returns false when no address is chosen. The address comes from the cache or
	 * from an address screen.
	 */
	private boolean validateAddress() {

		boolean isValid = true;

		if (selectedAddress == null) {

			showTips("请输入地址");

			isValid = false;
		}

		return isValid;
	}

	/**
	 * Sums quantities only. For example, goods with quantities 2 and 3 count as 5 pieces.
	 */
	private int getGoodsCount(CartItem item) {

		int i = 0;

		for (CartGood cartGood : item.cartGoodList) {

			i += cartGood.quantity;
		}

		return i;
	}

	/**
	 * Relies on the caller having checked selectedAddress and on orderAmountResult being loaded.
	 * The progress dialog is dismissed when the CREATE_PAYMENT_ORDER response reaches updateUI.
	 * The coupon and goods lists travel as extra arguments alongside the main parameters.
	 */
	private void submitOrder() {

		showProgress(-1);

		EasyMap params = new EasyMap();

		EasyMap receiveMap = EasyMap.call().chainPut("id",
				selectedAddress.getId());

		// The ID number is attached only when the server requires one and one is chosen. Otherwise
		// updateUI tells the confirm screen that an ID is still needed.
		if (orderAmountResult.isNeedIdCard && selectedIdNumber != null) {
			receiveMap.put("id_card_num", selectedIdNumber.idCardNum);
		}

		// The receiver block is serialised to a JSON string and sent as a single parameter.
		params.put("receive_info", JsonUtil.toJson(receiveMap));
		params.put("note", remarkEdit.getText().toString().trim());

		// This top-level cash_coupon_id carries the whole-order discount. Per-supplier cash
		// coupons use the same key inside buildCouponParams entries instead.
		if (selectedDiscount != null) {

			params.put("cash_coupon_id", selectedDiscount.id);
		}

		params.put("origin", origin);

		RequestSender.getInstance(this).send(HostSet.CREATE_PAYMENT_ORDER,
				CreatePostOrderResult.class, this, params,
				buildCouponParams(), buildGoodsParams());
	}

	// Suppliers listed in the discount amount result get no cash coupon deduction.
	private boolean isCouponExcluded(int supplierId) {

		// A null or empty list excludes nobody. Otherwise a supplier is excluded only when its id
		// appears in the list.
		if (discountAmountResult != null && discountAmountResult.list != null
				&& discountAmountResult.list.size() != 0) {

			for (Integer id : discountAmountResult.list) {

				if (id == supplierId) {

					return true;
				}
			}

			return false;

		} else {

			return false;
		}

	}

	/**
	 * Starts from the goods total, then adds official postage, the chosen international postage
	 * (only for shippingType 6), tax and service fee, each only when its pay flag is 1. It then
	 * subtracts the supplier's coupon, capped at the postage fee. For example, goods 10000, type 2
	 * with commonPostage 2500 and payPostage 1, tax 300, and a 3000 coupon give 10000 + 2500 + 300
	 * − 2500 = 10300.
	 */
	private int getItemPayable(CartItem item) {

		int total = getGoodsTotal(item);
		OrderAmount orderAmount = findOrderAmount(item.supplier.id);
		int discountFee = 0;

		if (orderAmount != null) {

			if (orderAmount.payOfficialPostage == 1) {

				total += orderAmount.officialPostage;
			}

			if (item.supplier.shippingType == 6) {

				// Unboxes the map value, which exists for every supplier because mainCode seeds
				// it. A type outside 1 to 5 leaves the fee at 0. The two sea fields are boxed and
				// may be null, so null is treated as 0.
				switch (postageTypeMap.get(item.supplier)) {
				case 1:
					discountFee = orderAmount.subsidyPostage;
					break;
				case 2:
					discountFee = orderAmount.commonPostage;
					break;
				case 3:
					discountFee = orderAmount.vipPostage;
					break;
				case 4:
					discountFee = orderAmount.seaCommonPostage == null ? 0
							: orderAmount.seaCommonPostage;
					break;
				case 5:
					discountFee = orderAmount.seaVipPostage == null ? 0
							: orderAmount.seaVipPostage;
					break;
				}

				if (orderAmount.payPostage == 1) {
					total += discountFee;
				}

			}

			if (orderAmount.payTaxFee == 1) {

				total += orderAmount.taxFee;
			}

			if (orderAmount.payServiceFee == 1) {

				total += orderAmount.serviceFee;
			}

			// The coupon can never take off more than the international postage computed above.
			// With fee 0, it takes off nothing.
			if (cashCouponMap.containsKey(item.supplier)
					&& !isCouponExcluded(item.supplier.id)) {

				total -= Math.min(cashCouponMap.get(item.supplier).amount,
						discountFee);
			}
		}

		return total;
	}

	/**
	 * Returns the order amount whose supplierId matches. It returns null before the amounts arrive
	 * or when the server sent no entry for that supplier, and callers then skip every fee.
	 */
	private OrderAmount findOrderAmount(int supplierId) {

		if (orderAmountResult != null) {

			for (OrderAmount orderAmount : orderAmountResult.orderAmountList) {

				if (orderAmount.supplierId == supplierId) {

					return orderAmount;
				}
			}
		}

		return null;
	}

	/**
	 * Builds one entry per shippingType 6 supplier, carrying its current postage type as
	 * tax_channel_type plus its coupon id when one is chosen. Other suppliers are left out. Both
	 * order submission and the discount-amount request send this list.
	 */
	private List<EasyMap> buildCouponParams() {

		List<EasyMap> postageCouponList = new ArrayList<EasyMap>();

		for (CartItem cartItem : cartItems) {

			if (cartItem.supplier.shippingType == 6) {

				EasyMap easyMap = EasyMap.call()
						.chainPut("supplier_id", cartItem.supplier.id)
						.chainPut("tax_channel_type",
								postageTypeMap.get(cartItem.supplier));

				if (cashCouponMap.containsKey(cartItem.supplier)) {

					easyMap.put("cash_coupon_id",
							cashCouponMap.get(cartItem.supplier).id);
				}

				postageCouponList.add(easyMap);
			}
		}

		return postageCouponList;
	}

	/**
	 * Returns the channel with this transshipment id. It returns null when the rules have not
	 * loaded or no channel matches.
	 */
	private InternationalPostageRuleByIdsResult.Channel findChannel(
			int transshipmentId) {

		if (postageRuleResult != null) {

			for (Channel channel : postageRuleResult.channelList) {

				if (channel.transshipmentChannelId == transshipmentId) {

					return channel;
				}

			}

		}

		return null;
	}

	/**
	 * Flattens the goods of all suppliers into goods_id and quantity pairs. This is the same shape
	 * mainCode builds for the order-amount request.
	 */
	private List<EasyMap> buildGoodsParams() {

		List<EasyMap> goodsList = new ArrayList<EasyMap>();

		for (CartItem cartItem : cartItems) {

			for (CartGood cartGood : cartItem.cartGoodList) {

				goodsList.add(EasyMap.call()
						.chainPut("goods_id", cartGood.goodsId)
						.chainPut("quantity", cartGood.quantity));
			}
		}

		return goodsList;
	}

	/**
	 * Has three states. Neither view shows when no ID is required. The add prompt shows when an ID
	 * is required but none is chosen. The chosen number shows when one is chosen.
	 */
	private void refreshIdCardView() {

		if (orderAmountResult.isNeedIdCard) {

			if (selectedIdNumber != null) {

				addIdText.setVisibility(View.GONE);
				idDetailText.setVisibility(View.VISIBLE);
				idDetailText.setText(Html
						.fromHtml("<font color='#333333'>身份证信息："
								+ "</font><font color='#999999'>"
								+ selectedIdNumber.idCardNum + "</font>"));
			} else {

				addIdText.setVisibility(View.VISIBLE);
				idDetailText.setVisibility(View.GONE);
			}

		} else {

			addIdText.setVisibility(View.GONE);
			idDetailText.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps between the empty prompt and the address block. The receiver, phone and joined
	 * province, city, district and street text are rebuilt on each call.
	 */
	private void refreshAddressView() {

		if (selectedAddress == null) {

			addressDetailLayout.setVisibility(View.GONE);
			emptyAddressView.setVisibility(View.VISIBLE);

		} else {

			addressDetailLayout.setVisibility(View.VISIBLE);
			emptyAddressView.setVisibility(View.GONE);

			txtNamePhone.setText("收件人: " + selectedAddress.receiver + "    "
					+ selectedAddress.receiverPhone);
			addressText.setText("收货地址: " + selectedAddress.province
					+ selectedAddress.city + selectedAddress.district
					+ selectedAddress.address);
			// The self-pickup marker is hidden whenever a delivery address is shown.
			findViewById(R.id.image_self_pickup).setVisibility(View.GONE);

		}
	}

	/**
	 * Recomputes the piece count, the payable sum and the saved sum from the current maps and
	 * fields. Every change to postage type, coupon or discount must call this, or the bottom bar
	 * shows stale numbers.
	 */
	final void refreshTotalView() {

		String firstHalf = "共" + getTotalCount() + "件，合计:";
		String secondHalf = "¥" + PriceFormatter.format(getTotalPayable());

		totalPriceText
				.setText(Html
						.fromHtml("<font color='#333333'>"
								+ firstHalf
								+ "</font><font color='#f85a5a'>" + secondHalf
								+ "</font>"));

		saveFeeText.setText("(已优惠￥"
				+ PriceFormatter.format(getTotalSaved()) + ")");
	}

	/**
	 * Sums getGoodsCount over all suppliers.
	 */
	private int getTotalCount() {

		int i = 0;

		for (CartItem cartItem : cartItems) {

			i += getGoodsCount(cartItem);
		}

		return i;
	}

	/**
	 * Asks the server again for the value of the selected discount, because that value depends on
	 * the postage types and coupons sent with it. updateUI stores the answer in
	 * selectedDiscount.amount. Nothing is sent when no discount is chosen.
	 */
	final void requestDiscountAmount() {

		if (selectedDiscount != null) {

			EasyMap easyMap = EasyMap.call().chainPut("id", selectedDiscount.id);

			RequestSender.getInstance(this).send(HostSet.GET_DISCOUNT_AMOUNT,
					GetDiscountAmountResult.class, this, easyMap,
					buildCouponParams(), buildGoodsParams());
		}

	}

	/**
	 * Shows the risk banner. It is dismissed through onClick.
	 */
	final void showRiskView() {
		findViewById(R.id.includ_riskF).setVisibility(View.VISIBLE);
	}

	/**
	 * Sums getItemPayable over all suppliers, then subtracts the whole-order discount. For
	 * example, rows of 10300 and 5000 with a 1000 discount give 14300.
	 */
	private int getTotalPayable() {

		int total = 0;

		for (CartItem cartItem : cartItems) {

			total += getItemPayable(cartItem);
		}

		if (selectedDiscount != null) {

			total -= selectedDiscount.amount;
		}

		return total;
	}

	/**
	 * Repeats the coupon arithmetic of getItemPayable and adds the discount amount. The two switch
	 * blocks must stay alike for the saved figure to match the payable one. For example, a 3000
	 * coupon against 2500 of postage counts as 2500 saved.
	 */
	private int getTotalSaved() {

		int discountFee = 0;

		for (CartItem cartItem : cartItems) {

			OrderAmount orderAmount = findOrderAmount(cartItem.supplier.id);

			if (orderAmount != null) {

				int fee = 0;

				if (cartItem.supplier.shippingType == 6) {

					switch (postageTypeMap.get(cartItem.supplier)) {
					case 1:
						fee = orderAmount.subsidyPostage;
						break;
					case 2:
						fee = orderAmount.commonPostage;
						break;
					case 3:
						fee = orderAmount.vipPostage;
						break;
					case 4:
						fee = orderAmount.seaCommonPostage == null ? 0
								: orderAmount.seaCommonPostage;
						break;
					case 5:
						fee = orderAmount.seaVipPostage == null ? 0
								: orderAmount.seaVipPostage;
						break;
					}

				}

				if (cashCouponMap.containsKey(cartItem.supplier)
						&& !isCouponExcluded(cartItem.supplier.id)) {

					discountFee += Math.min(
							cashCouponMap.get(cartItem.supplier).amount, fee);
				}
			}
		}

		if (selectedDiscount != null) {

			discountFee += selectedDiscount.amount;
		}

		return discountFee;
	}

	/**
	 * Fills one supplier row: goods list, official postage label, channel choices, tax, coupon
	 * picker and subtotal. The row is read from itemList by position, and the item argument is not
	 * used.
	 */
	@Override
	public void bindItem(final PayRuleAdapter.PayRuleHolder holder, Object item, int position) {
		final CartItem cartItem = (CartItem) itemList.get(position);

		ImageLoader.getInstance().displayImage(
				cartItem.supplier.country.getPicUrl(),
				(ImageView) holder.images.get(0), DisplayUtil.defaultImageOptions);
		holder.texts.get(0).setText(cartItem.supplier.name);
		if (cartItem.supplier.shippingType == 6) {
			((TextView) holder.texts.get(1)).setText("[转运]");
		} else if (cartItem.supplier.shippingType == 7) {
			((TextView) holder.texts.get(1)).setText("[直邮]");
		} else {
			((TextView) holder.texts.get(1)).setText("");
		}

		((LinearLayout) holder.views.get(0)).removeAllViews();

		for (CartGood cartGood : cartItem.cartGoodList) {

			View view = getLayoutInflater().inflate(
					R.layout.view_submit_cart_item, null);

			ImageView imagePic = (ImageView) view.findViewById(R.id.image_pic);
			ImageLoader.getInstance().displayImage(cartGood.picUrl, imagePic, DisplayUtil.defaultImageOptions);

			TextView title = (TextView) view.findViewById(R.id.txt_title);
			TextView price = (TextView) view.findViewById(R.id.txt_price);
			TextView subclass = (TextView) view
					.findViewById(R.id.txt_subclass);
			TextView count = (TextView) view.findViewById(R.id.txt_num);

			title.setText(cartGood.name);
			price.setText("¥" + PriceFormatter.format(cartGood.currentPrice));
			subclass.setText(cartGood.specName);
			count.setText("X" + cartGood.quantity);

			((LinearLayout) holder.views.get(0)).addView(view);
		}

		((TextView) holder.texts.get(2)).setText("¥"
				+ PriceFormatter.format(getGoodsTotal(cartItem)));

		OrderAmount orderAmount = findOrderAmount(cartItem.supplier.id);

		// Every fee field in the row is filled only when the server returned amounts for this
		// supplier.
		if (orderAmount != null) {

			holder.images.get(2).setVisibility(View.GONE);

			String string = "";

			// Builds the label after the official postage. Rule type 1 gives a free-shipping note,
			// and type 2 gives a threshold note when postageFreePrice is positive. Type 4 shows a
			// help icon and reads its note from the rule list. Any other type, or a missing rule,
			// leaves the label empty.
			if (cartItem.supplier.postageRuleJson != null) {

				if (cartItem.supplier.postageRuleJson.type == 1) {

					string = "(全场免邮)";

				} else if (cartItem.supplier.postageRuleJson.type == 2
						&& cartItem.supplier.postageRuleJson.postageFreePrice > 0) {

					// Uses integer division for display. For example, 9950 / 100 prints 99.
					string = "(满"
							+ cartItem.supplier.postageRuleJson.postageFreePrice
							/ 100 + "免邮)";

				} else if (cartItem.supplier.postageRuleJson.type == 4) {

					holder.images.get(2).setVisibility(View.VISIBLE);
					holder.images.get(2).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							go(new Intent(SubmitOrderForCartsActivity.this,
									WebActivity.class).putExtra(
									"url",
									"http://m.shop.example/help/postage.html?supplierId="
											+ cartItem.supplier.id));
						}
					});

					// Only rules with no maxAmount are used. Each such rule overwrites the label,
					// so the last one wins. A nonzero postage becomes a cap note, and otherwise
					// minAmount / 100 becomes a threshold note.
					for (PostageRule rule : cartItem.supplier.postageRuleJson.postageRuleList) {

						if (rule.maxAmount == null) {

							if (rule.postage != null
									&& rule.postage.intValue() != 0) {

								string = "(封顶" + rule.postage.intValue()
										/ 100 + ")";
								continue;

							} else {

								string = "(满" + rule.minAmount.intValue() / 100
										+ "免邮)";
								continue;

							}

						}
					}
				}
			}

			((TextView) holder.texts.get(11)).setText("官网运费 " + string);
			((TextView) holder.texts.get(3)).setText("¥"
					+ PriceFormatter.format(orderAmount.officialPostage));

			// Strikes through the fee when the user does not pay it. Clearing the flag in the
			// other branch matters because a reused TextView may still carry the strike from a
			// previous row.
			if (orderAmount.payOfficialPostage == 1) {

				((TextView) holder.texts.get(3)).getPaint().setFlags(0);
				((TextView) holder.texts.get(3)).getPaint().setAntiAlias(true);

			} else {

				((TextView) holder.texts.get(3)).getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				((TextView) holder.texts.get(3)).getPaint().setAntiAlias(true);
			}

			// A help icon is shown only for cart items whose country id is 1 or 2.
			if (cartItem.country.id == 1 || cartItem.country.id == 2) {
				holder.images.get(1).setVisibility(View.VISIBLE);
				holder.images.get(1).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						go(new Intent(SubmitOrderForCartsActivity.this,
								WebActivity.class)
								.putExtra("url",
										"http://m.shop.example/help/postage/1"));
					}
				});
			} else {
				holder.images.get(1).setVisibility(View.GONE);
			}

			// The views under this segment hold four channel rows, two selection markers and two
			// expand toggles. The arrays index those rows from 0 to 3 in layout order.
			View lastSegment = (View) holder.views.get(2);

			final LinearLayout[] linearLayouts = new LinearLayout[4];
			final ImageView[] imageViews = new ImageView[2];
			TextView[] textViewTitles = new TextView[4];
			TextView[] textViewDetails = new TextView[4];
			TextView[] textViewPrices = new TextView[4];

			linearLayouts[0] = (LinearLayout) lastSegment
					.findViewById(R.id.ll_channel_0);
			linearLayouts[1] = (LinearLayout) lastSegment
					.findViewById(R.id.ll_channel_1);
			linearLayouts[2] = (LinearLayout) lastSegment
					.findViewById(R.id.ll_channel_2);
			linearLayouts[3] = (LinearLayout) lastSegment
					.findViewById(R.id.ll_channel_3);

			imageViews[0] = (ImageView) lastSegment
					.findViewById(R.id.image_select_0);
			imageViews[1] = (ImageView) lastSegment
					.findViewById(R.id.image_select_2);

			final ImageView[] imageViewPics = new ImageView[2];
			imageViewPics[0] = (ImageView) lastSegment
					.findViewById(R.id.image_up_down_0);
			imageViewPics[1] = (ImageView) lastSegment
					.findViewById(R.id.image_up_down_2);

			textViewTitles[0] = (TextView) lastSegment
					.findViewById(R.id.txt_name_0);
			textViewTitles[1] = (TextView) lastSegment
					.findViewById(R.id.txt_name_1);
			textViewTitles[2] = (TextView) lastSegment
					.findViewById(R.id.txt_name_2);
			textViewTitles[3] = (TextView) lastSegment
					.findViewById(R.id.txt_name_3);

			textViewDetails[0] = (TextView) lastSegment
					.findViewById(R.id.txt_detail_0);
			textViewDetails[1] = (TextView) lastSegment
					.findViewById(R.id.txt_detail_1);
			textViewDetails[2] = (TextView) lastSegment
					.findViewById(R.id.txt_detail_2);
			textViewDetails[3] = (TextView) lastSegment
					.findViewById(R.id.txt_detail_3);

			textViewPrices[0] = (TextView) lastSegment
					.findViewById(R.id.txt_price_0);
			textViewPrices[1] = (TextView) lastSegment
					.findViewById(R.id.txt_price_1);
			textViewPrices[2] = (TextView) lastSegment
					.findViewById(R.id.txt_price_2);
			textViewPrices[3] = (TextView) lastSegment
					.findViewById(R.id.txt_price_3);

			((TextView) holder.texts.get(4)).setText("国际运费（商品重量"
					+ orderAmount.totalWeight + "克)");

			// The channel section exists only for shippingType 6 suppliers. For any other type,
			// both channel views are hidden.
			if (cartItem.supplier.shippingType == 6) {

				((View) holder.views.get(1)).setVisibility(View.VISIBLE);
				((View) holder.views.get(2)).setVisibility(View.VISIBLE);

				InternationalPostageRuleByIdsResult.Channel channel = findChannel(cartItem.supplier.transshipmentChannelId);

				if (channel != null) {

					// Postage types 1 and 3 mark the first group and types 4 and 5 mark the
					// second. Type 2 changes neither marker.
					if (postageTypeMap.get(cartItem.supplier) == 1
							|| postageTypeMap.get(cartItem.supplier) == 3) {

						imageViews[0].setSelected(true);
						imageViews[1].setSelected(false);

					} else if (postageTypeMap.get(cartItem.supplier) == 4
							|| postageTypeMap.get(cartItem.supplier) == 5) {

						imageViews[0].setSelected(false);
						imageViews[1].setSelected(true);
					}

					// Switches the first group: 1 or 3 becomes 2, and 2 becomes 1. The row is then
					// redrawn, the total recomputed and the discount amount requested again,
					// because the chosen postage changes all three.
					linearLayouts[0].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (postageTypeMap.get(cartItem.supplier) == 1
									|| postageTypeMap.get(cartItem.supplier) == 3) {

								postageTypeMap.put(cartItem.supplier, 2);

							} else if (postageTypeMap.get(cartItem.supplier) == 2) {

								postageTypeMap.put(cartItem.supplier, 1);
							}

							goodsAdapter.notifyDataSetChanged();
							refreshTotalView();
							requestDiscountAmount();
						}
					});

					// Switches the second group: 4 or 5 becomes 3, and 3 becomes 4. It then
					// refreshes the row, the total and the discount amount, as the first group
					// does.
					linearLayouts[2].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (postageTypeMap.get(cartItem.supplier) == 4
									|| postageTypeMap.get(cartItem.supplier) == 5) {

								postageTypeMap.put(cartItem.supplier, 3);

							} else if (postageTypeMap.get(cartItem.supplier) == 3) {

								postageTypeMap.put(cartItem.supplier, 4);
							}

							goodsAdapter.notifyDataSetChanged();
							refreshTotalView();
							requestDiscountAmount();
						}
					});

					// VIP users see rule 3, rule 1, rule 5 and rule 4 in rows 0 to 3. Other users
					// see rule 1, rule 3, rule 4 and rule 5. The price rows further down follow
					// the same placement. The sea rows appear only when rule 4 or 5 is present.
					boolean isSeaPostage = false;

					if (getCurrentUser().isVip()) {

						for (InternationalPostageRule rule : channel.ruleList) {

							if (rule.id == 1) {

								textViewTitles[1].setText(rule.name);
								textViewDetails[1].setText(rule.postageRule);

							} else if (rule.id == 5) {

								isSeaPostage = true;
								textViewTitles[2].setText(rule.name);
								textViewDetails[2].setText(rule.postageRule);

							} else if (rule.id == 3) {

								textViewTitles[0].setText(rule.name);
								textViewDetails[0].setText(rule.postageRule);

							} else if (rule.id == 4) {

								textViewTitles[3].setText(rule.name);
								textViewDetails[3].setText(rule.postageRule);
								isSeaPostage = true;
							}
						}

					} else {

						for (InternationalPostageRule rule : channel.ruleList) {

							if (rule.id == 1) {

								textViewTitles[0].setText(rule.name);
								textViewDetails[0].setText(rule.postageRule);

							} else if (rule.id == 5) {

								isSeaPostage = true;
								textViewTitles[3].setText(rule.name);
								textViewDetails[3].setText(rule.postageRule);

							} else if (rule.id == 3) {

								textViewTitles[1].setText(rule.name);
								textViewDetails[1].setText(rule.postageRule);

							} else if (rule.id == 4) {

								textViewTitles[2].setText(rule.name);
								textViewDetails[2].setText(rule.postageRule);
								isSeaPostage = true;
							}
						}
					}

					// Opens the first detail row for expand state 1 or 3, and collapses it
					// otherwise.
					if (transshipmentSelectMap.get(cartItem.supplier) == 3
							|| transshipmentSelectMap.get(cartItem.supplier) == 1) {

						imageViewPics[0].setSelected(true);
						linearLayouts[1].setVisibility(View.VISIBLE);

					} else {

						imageViewPics[0].setSelected(false);
						linearLayouts[1].setVisibility(View.GONE);
					}

					if (isSeaPostage) {

						linearLayouts[2].setVisibility(View.VISIBLE);

						if (transshipmentSelectMap.get(cartItem.supplier) == 3
								|| transshipmentSelectMap.get(cartItem.supplier) == 2) {

							imageViewPics[1].setSelected(true);
							linearLayouts[3].setVisibility(View.VISIBLE);

						} else {

							imageViewPics[1].setSelected(false);
							linearLayouts[3].setVisibility(View.GONE);
						}

					} else {

						linearLayouts[2].setVisibility(View.GONE);
						linearLayouts[3].setVisibility(View.GONE);
					}

					// Toggles the first detail row directly on the views without rebinding: state
					// 1 becomes 2, state 2 becomes 1, and state 3 becomes 2.
					imageViewPics[0].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (transshipmentSelectMap.get(cartItem.supplier) == 1) {

								transshipmentSelectMap.put(cartItem.supplier, 2);
								imageViewPics[0].setSelected(false);
								linearLayouts[1].setVisibility(View.GONE);

							} else if (transshipmentSelectMap
									.get(cartItem.supplier) == 2) {

								transshipmentSelectMap.put(cartItem.supplier, 1);
								imageViewPics[0].setSelected(true);
								linearLayouts[1].setVisibility(View.VISIBLE);

							} else if (transshipmentSelectMap
									.get(cartItem.supplier) == 3) {

								transshipmentSelectMap.put(cartItem.supplier, 2);
								imageViewPics[0].setSelected(false);
								linearLayouts[1].setVisibility(View.GONE);

							}
						}
					});

					// Toggles the second detail row: states 1 and 2 become 3, and state 3 becomes
					// 1.
					imageViewPics[1].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (transshipmentSelectMap.get(cartItem.supplier) == 1) {

								transshipmentSelectMap.put(cartItem.supplier, 3);
								imageViewPics[1].setSelected(true);
								linearLayouts[3].setVisibility(View.VISIBLE);

							} else if (transshipmentSelectMap
									.get(cartItem.supplier) == 2) {

								transshipmentSelectMap.put(cartItem.supplier, 3);
								imageViewPics[1].setSelected(true);
								linearLayouts[3].setVisibility(View.VISIBLE);

							} else if (transshipmentSelectMap
									.get(cartItem.supplier) == 3) {

								transshipmentSelectMap.put(cartItem.supplier, 1);
								imageViewPics[1].setSelected(false);
								linearLayouts[3].setVisibility(View.GONE);

							}
						}
					});
				}

				// Picks the same postage value that getItemPayable uses, so the row shows the fee
				// that the subtotal adds.
				int dis = 0;

				switch (postageTypeMap.get(cartItem.supplier)) {
				case 1:
					dis = orderAmount.subsidyPostage;
					break;
				case 2:
					dis = orderAmount.commonPostage;
					break;
				case 3:
					dis = orderAmount.vipPostage;
					break;
				case 4:
					dis = orderAmount.seaCommonPostage == null ? 0
							: orderAmount.seaCommonPostage;
					break;
				case 5:
					dis = orderAmount.seaVipPostage == null ? 0
							: orderAmount.seaVipPostage;
					break;
				}

				((TextView) holder.texts.get(5))
						.setText("¥" + PriceFormatter.format(dis));

				if (orderAmount.payPostage == 1) {

					((TextView) holder.texts.get(5)).getPaint().setFlags(0);
					((TextView) holder.texts.get(5)).getPaint().setAntiAlias(true);

				} else {

					((TextView) holder.texts.get(5)).getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
					((TextView) holder.texts.get(5)).getPaint().setAntiAlias(true);
				}

				// Fills the prices in the same row order used for the rule names above. The sea
				// prices are written only when both sea amounts are present, and otherwise those
				// TextViews keep their earlier text.
				if (getCurrentUser().isVip()) {

					textViewPrices[0].setText("¥"
							+ PriceFormatter
									.format(orderAmount.vipPostage.intValue()));
					textViewPrices[1].setText("¥"

							+ PriceFormatter
									.format(orderAmount.commonPostage.intValue()));

					if (orderAmount.seaCommonPostage != null
							&& orderAmount.seaVipPostage != null) {

						textViewPrices[2].setText("¥"
								+ PriceFormatter
										.format(orderAmount.seaVipPostage.intValue()));
						textViewPrices[3]
								.setText("¥"
										+ PriceFormatter
												.format(orderAmount.seaCommonPostage
														.intValue()));
					}

				} else {

					textViewPrices[0]
							.setText("¥"

									+ PriceFormatter
											.format(orderAmount.subsidyPostage
													.intValue()));
					textViewPrices[1]
							.setText("¥"
									+ PriceFormatter.format(orderAmount.vipPostage
											.intValue()));

					if (orderAmount.seaCommonPostage != null
							&& orderAmount.seaVipPostage != null) {

						textViewPrices[2].setText("¥"
								+ PriceFormatter
										.format(orderAmount.seaCommonPostage
												.intValue()));
						textViewPrices[3].setText("¥"
								+ PriceFormatter.format(orderAmount.seaVipPostage
										.intValue()));
					}
				}

			} else {

				((View) holder.views.get(1)).setVisibility(View.GONE);
				((View) holder.views.get(2)).setVisibility(View.GONE);
			}

			((TextView) holder.texts.get(6))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							go(new Intent(SubmitOrderForCartsActivity.this,
									WebActivity.class)
									.putExtra(
											"url",
											"http://m.shop.example/help/postage/3"));
						}
					});

			((TextView) holder.texts.get(7)).setText("¥"
					+ PriceFormatter.format(orderAmount.taxFee));

			if (orderAmount.payTaxFee == 1) {

				((TextView) holder.texts.get(7)).getPaint().setFlags(0);
				((TextView) holder.texts.get(7)).getPaint().setAntiAlias(true);

			} else {

				((TextView) holder.texts.get(7)).getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				((TextView) holder.texts.get(7)).getPaint().setAntiAlias(true);
			}

			// The coupon picker is offered only when a transshipment supplier's postage is
			// actually charged. In the other branch the click listener is removed, so a reused row
			// cannot open a popup for the wrong supplier.
			if (cartItem.supplier.shippingType == 6
					&& orderAmount.payPostage == 1) {

				if (cashCouponMap.containsKey(cartItem.supplier)) {

					holder.texts.get(9).setText(PriceFormatter
							.format(cashCouponMap.get(cartItem.supplier).amount)
							+ "元代金券");

				} else {

					holder.texts.get(9).setText("不使用代金券");
				}

				holder.texts.get(9)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								showCashCouponPopup(cartItem.supplier,
										holder.texts.get(9));
							}
						});

			} else {

				holder.texts.get(9).setOnClickListener(null);
				holder.texts.get(9).setText("无国际运费");
			}

			((TextView) holder.texts.get(10))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							go(new Intent(SubmitOrderForCartsActivity.this,
									WebActivity.class)
									.putExtra(
											"url",
											"http://m.shop.example/help/postage/1"));
						}
					});

			((TextView) holder.texts.get(8))
					.setText(Html
							.fromHtml("<font color='#333333'>共"
									+ getGoodsCount(cartItem)
									+ "件，小计</font><font color='#f85a5a'>￥"
									+ PriceFormatter.format(getItemPayable(cartItem))
									+ "</font>"));
		}
	}

	/**
	 * A null coupon means "no coupon" and removes the supplier's entry. The label is set at once,
	 * then the list and total are redrawn from cashCouponMap.
	 */
	@Override
	public void onCouponSelected(CashCoupon coupon, Supplier supplier,
			TextView textview) {

		if (coupon == null) {

			cashCouponMap.remove(supplier);
			textview.setText("不使用代金券");

		} else {
			cashCouponMap.put(supplier, coupon);
			textview.setText(PriceFormatter.format(coupon.amount) + "元代金券");
		}

		goodsAdapter.notifyDataSetChanged();
		refreshTotalView();
	}

	/**
	 * Reads the cart and origin from the intent and wires the header and footer views. It seeds
	 * the per-supplier maps, fires the loading requests, restores the cached address and ID, and
	 * shows the risk banner if it has not been dismissed.
	 */
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		hideActionbar();

		setContentView(R.layout.activity_submit_order_for_carts);

		Intent intent = getIntent();
		// The cart list must be present in the extra, because the loop below iterates it without a
		// null check.
		cartItems = (ArrayList<CartItem>) intent
				.getSerializableExtra("extra_cart_goods");

		origin = intent.getIntExtra("extra_origin", 2);

		findViewById(R.id.image_close).setOnClickListener(this);
		findViewById(R.id.includ_riskF).setOnClickListener(this);
		findViewById(R.id.image_risk).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				go(new Intent(SubmitOrderForCartsActivity.this,
						WebActivity.class)
						.putExtra("url",
								"http://m.shop.example/support/stability.html"));
			}
		});
		findViewById(R.id.image_back).setOnClickListener(this);

		saveFeeText = (TextView) findViewById(R.id.txt_save_fee);

		listView = (ListView) findViewById(R.id.lv_list);

		View headerView = getLayoutInflater().inflate(
				R.layout.view_submit_goods_header, null);
		View footerView = getLayoutInflater().inflate(
				R.layout.view_submit_goods_footer, null);
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);

		agreementCheckBox = (CheckBox) footerView.findViewById(R.id.checkbox);

		addIdText = (TextView) headerView.findViewById(R.id.txt_add_id);
		addIdText.setOnClickListener(this);

		idDetailText = (TextView) headerView.findViewById(R.id.txt_id_detail);
		idDetailText.setOnClickListener(this);

		emptyAddressView = (TextView) headerView
				.findViewById(R.id.txt_add_address);
		headerView.findViewById(R.id.txt_add_address).setOnClickListener(this);

		txtNamePhone = (TextView) headerView.findViewById(R.id.txt_name_phone);
		addressText = (TextView) headerView.findViewById(R.id.txt_address);

		addressDetailLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_address_detail);
		addressDetailLayout.setOnClickListener(this);

		remarkEdit = (EditText) footerView.findViewById(R.id.edit_remark);

		footerView.findViewById(R.id.txt_user_agreement)
				.setOnClickListener(this);
		footerView.findViewById(R.id.txt_buy_agreement).setOnClickListener(
				this);
		footerView.findViewById(R.id.txt_retail_agreement).setOnClickListener(
				this);

		discountCountText = (TextView) footerView.findViewById(R.id.txt_card_num);
		cardDetailText = (TextView) footerView.findViewById(R.id.txt_card_detail);
		cardDetailText.setVisibility(View.GONE);
		discountFeeText = (TextView) footerView.findViewById(R.id.txt_discount_fee);
		discountFeeText.setVisibility(View.GONE);
		footerView.findViewById(R.id.ll_card).setOnClickListener(this);
		cardDetailText = (TextView) footerView.findViewById(R.id.txt_card_detail);

		totalPriceText = (TextView) findViewById(R.id.txt_total_count_price);

		itemList = new ArrayList<Object>();
		postageTypeMap = new HashMap<Supplier, Integer>();
		transshipmentSelectMap = new HashMap<Supplier, Integer>();
		List<EasyMap> orderList = new ArrayList<EasyMap>();

		List<Object> list = new ArrayList<Object>();

		User user = getCurrentUser();

		// Each supplier gets a row, a default postage type chosen by VIP status, and expand state
		// 1. Null transshipment channel ids are left out of the rule lookup.
		for (CartItem cartItem : cartItems) {

			itemList.add(cartItem);

			if (user.isVip()) {
				postageTypeMap.put(cartItem.supplier, 3);
			} else {
				postageTypeMap.put(cartItem.supplier, 1);
			}
			transshipmentSelectMap.put(cartItem.supplier, 1);

			if (cartItem.supplier.transshipmentChannelId != null) {
				list.add(cartItem.supplier.transshipmentChannelId);
			}

			for (CartGood cartGood : cartItem.cartGoodList) {

				orderList.add(EasyMap.call()
						.chainPut("goods_id", cartGood.goodsId)
						.chainPut("quantity", cartGood.quantity));
			}
		}

		EasyMap idListParams = EasyMap.call().chainPut("ids", list);

		// The progress dialog is dismissed by the CALCULATION_ORDER_AMOUNT_FOR_CART response.
		showProgress(-1);

		// Responses may arrive in any order. updateUI handles each on its own, and the
		// postage-rule handler only refreshes the adapter if the adapter already exists.
		RequestSender.getInstance(this).send(HostSet.FIND_INTERNATIONAL_POSTAGE_RULES_BY_IDS,
				InternationalPostageRuleByIdsResult.class, this, new Object[] { idListParams });

		RequestSender.getInstance(this).send(HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART,
				CalculationOrderAmountForCartResult.class, this, orderList);

		RequestSender.getInstance(this).send(HostSet.GET_DISCOUNT_INFO,
				GetDiscountInfoResult.class, this,
				new Object[] { EasyMap.call().chainPut("type", 2) });

		// Picks the cached address marked isDefault 1, or else the last one in the list. Any read
		// failure is swallowed and leaves no address selected.
		String addressCachePath = CacheUtil.getRootPath()
				+ "/.com.first/address.cache";

		try {

			List<Address> addressList = (List<Address>) CacheUtil
					.readObject(addressCachePath);

			if (addressList != null && addressList.size() > 0) {

				for (Address a : addressList) {

					if (a.isDefault == 1) {

						selectedAddress = a;
						break;
					}
				}

				if (selectedAddress == null) {

					selectedAddress = addressList.get(addressList.size() - 1);
				}
			}
		} catch (Exception e) {

		}

		// Preselects the first cached ID number. Failures are ignored in the same way.
		String idCachePath = CacheUtil.getRootPath() + "/.com.first/id.cache";

		try {

			List<IDNumber> idNumbers = (List<IDNumber>) CacheUtil
					.readObject(idCachePath);

			if (idNumbers != null && idNumbers.size() > 0) {

				selectedIdNumber = idNumbers.get(0);
			}
		} catch (Exception e) {

		}

		refreshAddressView();

		// The banner stays hidden once UserManager records that it was dismissed.
		if (!UserManager.isRiskTipDismissed(this)) {

			showRiskView();
		}

		// Requests the user's discounts for these goods. updateUI counts the usable ones.
		RequestSender.getInstance(this).send(HostSet.FIND_DISCOUNTS, GetDiscountResult.class, this,
				buildGoodsParams());
	}

	/**
	 * Codes 2 and 3 return an address from the choose and add screens, code 4 returns an ID
	 * number, and code 5 returns a discount id. A discount id of 0 or less, including the default
	 * -1, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2 && resultCode == RESULT_OK) {
			selectedAddress = (Address) data.getSerializableExtra("address");
			refreshAddressView();
		}

		if (requestCode == 3 && resultCode == RESULT_OK) {
			selectedAddress = (Address) data.getSerializableExtra("address");
			refreshAddressView();
		}

		if (requestCode == 4 && resultCode == RESULT_OK) {
			selectedIdNumber = (IDNumber) data
					.getSerializableExtra("id_number");
			refreshIdCardView();
		}

		if (requestCode == 5 && resultCode == RESULT_OK) {

			int discountId = data.getIntExtra("id", -1);

			if (discountId > 0) {

				showProgress(-1);

				// The chosen discount is looked up in discountList, and its amount is then fetched
				// from the server.
				selectedDiscount = findDiscountById(discountId);

				requestDiscountAmount();
			}
		}
	}

	/**
	 * Handles the static buttons. Row-level clicks use their own listeners set in bindItem.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		Intent intent;

		switch (view.getId()) {
		case R.id.txt_tax_name:

			go(new Intent(this, WebActivity.class).putExtra("url",
					"http://m.shop.example/support/about-clearance.html#tariff"));

			break;

		// The order is sent only when the agreement box is ticked and an address is chosen, in
		// that order.
		case R.id.txt_submit:

			if (!agreementCheckBox.isChecked()) {

				showTips("需要确认选择购买协议哦");

			} else {

				if (validateAddress()) {

					submitOrder();
				}
			}

			break;

		case R.id.txt_buy_agreement:

			go(new Intent(this, WebActivity.class).putExtra("url",
					"http://m.shop.example/support/special-clause.html"));

			break;

		case R.id.txt_retail_agreement:

			go(new Intent(this, WebActivity.class).putExtra("url",
					"http://m.shop.example/support/after-sales.html"));

			break;

		case R.id.image_back:

			finish();

			break;

		case R.id.txt_user_agreement:
			intent = new Intent();
			intent.setClass(this, WebActivity.class);
			intent.putExtra("url", "http://shop.example/link-site/protocol.html");
			go(intent);
			break;

		case R.id.txt_add_address:
			startActivityForResult(new Intent(this, AddressActivity.class), 3);
			break;

		// The current address is passed along so the chooser can show it. The result returns with
		// request code 2.
		case R.id.ll_address_detail:
			intent = new Intent(this, ChooseAddressActivity.class);
			intent.putExtra("address", selectedAddress);
			startActivityForResult(intent, 2);
			break;

		// The add and manage ID screens both return through request code 4.
		case R.id.txt_add_id:
			intent = new Intent(this, BindingIdActivity.class);
			intent.putExtra("extra_resource_type", 4);
			startActivityForResult(intent, 4);
			break;

		case R.id.txt_id_detail:
			intent = new Intent(this, ManageIdActivity.class);
			intent.putExtra("source", 1);
			startActivityForResult(intent, 4);
			break;

		case R.id.ll_card:
			intent = new Intent(this, DiscountChooseActivity.class);
			intent.putExtra("extra_data", discountList);
			startActivityForResult(intent, 5);
			break;

		// Tapping the close icon or the banner itself records the dismissal, so the banner is not
		// shown again on later visits.
		case R.id.image_close:
		case R.id.includ_riskF:

			UserManager.setRiskTipDismissed(this);
			findViewById(R.id.includ_riskF).setVisibility(View.GONE);

			break;
		}
	}

	/**
	 * Routes each response by request code. A code of 1 means success, and otherwise obj is shown
	 * as a tip.
	 */
	@Override
	public void updateUI(Object obj, int rid, int code) {
		if (HostSet.GET_DISCOUNT_INFO.getCode() == rid) {
			if (1 == code) {
				discountInfo = (GetDiscountInfoResult) obj;
			}
		}
		if (HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART.getCode() == rid) {
			dismissProgress();
			if (1 == code) {
				orderAmountResult = (CalculationOrderAmountForCartResult) obj;
				// Creates the adapter only once amounts exist, because bindItem needs them. Each
				// success replaces it. The submit listener is attached here, so an order can only
				// be placed after this point.
				goodsAdapter = new PayRuleAdapter(this, itemList,
						R.layout.view_submit_goods_item, new int[] {
								R.id.image_country, R.id.ll_subclass,
								R.id.rl_transport,
								R.id.view_transport_channel, R.id.txt_source,
								R.id.txt_sale_tip, R.id.txt_good_total_price,
								R.id.txt_gov_delivery, R.id.txt_weight,
								R.id.txt_transport_delivery, R.id.txt_tax_tip,
								R.id.txt_tax, R.id.txt_subtotal,
								R.id.txt_cash_coupon,
								R.id.txt_deliver_cashcoupon_tip,
								R.id.txt_gov_name, R.id.image_delay,
								R.id.image_government_postage_tip },
						SubmitOrderForCartsActivity.this);

				listView.setAdapter(goodsAdapter);

				refreshIdCardView();
				refreshTotalView();

				findViewById(R.id.txt_submit).setOnClickListener(this);

			} else {

				showTips(obj.toString());
			}
		}

		if (HostSet.FIND_INTERNATIONAL_POSTAGE_RULES_BY_IDS.getCode() == rid) {

			if (1 == code) {

				postageRuleResult = (InternationalPostageRuleByIdsResult) obj;

				// The postage rules may land before the adapter exists. In that case the rows pick
				// them up on their first binding.
				if (goodsAdapter != null) {
					goodsAdapter.notifyDataSetChanged();
				}

			} else {

				showTips(obj.toString());
			}
		}

		if (HostSet.CREATE_PAYMENT_ORDER.getCode() == rid) {

			dismissProgress();

			if (code == 1) {

				// Posts a cart refresh event and finishes this screen before opening the confirm
				// screen with the payment id.
				EventBus.getDefault().post(new EventRequestCart());
				CreatePostOrderResult paymentOrderResult = (CreatePostOrderResult) obj;

				Intent intent = new Intent(SubmitOrderForCartsActivity.this,
						ConfirmOrderActivity.class);
				intent.putExtra("extra_id", paymentOrderResult.payment.id);
				intent.putExtra("extra_item_type", 5);
				// Tells the confirm screen whether an ID is required but still missing.
				intent.putExtra("extra_is_need_id",
						orderAmountResult.isNeedIdCard
								&& selectedIdNumber == null);
				finish();
				go(intent);

			} else {
				showTips((String) obj);
			}
		}

		if (HostSet.FIND_DISCOUNTS.getCode() == rid) {
			if (code == 1) {
				GetDiscountResult result = (GetDiscountResult) obj;
				discountList = result.discountList;
				int count = 0;

				// Counts only discounts with type 3, status 1 and useMark 1.
				for (Discount discount : discountList) {
					if (discount.type == 3
							&& discount.status == 1) {
						if (discount.useMark == 1) {
							count++;
						}
					}
				}

				discountCountText.setVisibility(View.VISIBLE);
				discountCountText.setText(count + "张可用");
			}
		}

		if (HostSet.GET_DISCOUNT_AMOUNT.getCode() == rid) {
			dismissProgress();
			if (code == 1) {
				discountAmountResult = (GetDiscountAmountResult) obj;
				// A negative amount is ignored. A value of zero or more replaces
				// selectedDiscount.amount, which getTotalPayable and getTotalSaved then use, and
				// the card row switches from the count to the discount name and saving.
				if (discountAmountResult.discountAmount >= 0) {
					selectedDiscount.amount = discountAmountResult.discountAmount;

					discountCountText.setVisibility(View.GONE);
					cardDetailText.setVisibility(View.VISIBLE);
					cardDetailText.setText(selectedDiscount.saleActivityName);
					discountFeeText.setVisibility(View.VISIBLE);
					discountFeeText
							.setText("为您节省￥"
									+ PriceFormatter
											.format(discountAmountResult.discountAmount));

					refreshTotalView();
					goodsAdapter.notifyDataSetChanged();
				}
			} else {
				showTips(obj.toString());
			}
		}
	}
}
