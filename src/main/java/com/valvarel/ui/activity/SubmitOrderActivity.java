/*
 * Builds the order submission screen for one post: it reads per-subclass quantities, the post
 * detail and an item type from the launching intent, then loads a cached address and ID card and
 * requests discount info, first-order status and postage. Server replies come back through
 * updateUI, which stores coupon, postage, invite-code and first-order state and then calls
 * refreshTotal to recompute the displayed price. Quantity buttons, address and ID pickers and the
 * coupon popup all change that shared state and end in refreshPostage or refreshTotal. Submitting
 * runs validateOrder, then submitOrder sends the order, and a successful reply opens
 * ConfirmOrderActivity.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Address;
import com.valvarel.model.IDNumber;
import com.valvarel.model.PostSubClass;
import com.valvarel.model.Supplier;
import com.valvarel.model.result.CreatePostOrderResult;
import com.valvarel.model.result.GetDiscountInfoResult;
import com.valvarel.model.result.GetRulesResult;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtil;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.base.DialogBuilder;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CashCouponPopup;
import com.valvarel.view.PinFlowView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SubmitOrderActivity extends BaseActivity implements CashCouponPopup.OnCouponSelectedListener {

	/**
	 * Quantity per subclass, indexed like grouponResult.postSubClassList; when that list is empty,
	 * the indices still count units of the post itself. Zero entries are hidden from the list and
	 * left out of the order.
	 */
	int[] subclassCounts;
	private GrouponResult grouponResult;
	private Address address;
	private LinearLayout subclassLayout;
	private TextView addIdText;
	private TextView idDetailText;
	private ImageView plusButton;
	private ImageView reduceButton;
	private TextView goodsTotalText;
	private TextView postageText;
	private TextView totalPriceText;
	private TextView submitButton;
	private TextView expensesText;
	private TextView namePhoneText;
	private TextView addressText;
	private TextView addAddressText;
	private LinearLayout addressDetailLayout;
	/**
	 * Same length as subclassCounts, but only slots with a non-zero count get an EditText in
	 * refreshSubclassViews; the others stay null.
	 */
	private EditText[] subclassCountEdits;
	private LinearLayout inviteLayout;
	private RelativeLayout discountLayout;
	private TextView cashCouponText;
	private EditText remarkEdit;
	private EditText inviteCodeEdit;
	private CheckBox agreeCheckBox;
	private TextView agreementText;
	private int imageSize;

	/**
	 * Item type from the intent; the value 4 switches to groupon pricing, hides quantity buttons,
	 * coupons and invite code, and adds "type" 2 to the order.
	 */
	private int itemType = 1;

	private IDNumber idNumber;

	/**
	 * Postage in the same integer units as prices; set by requestPostage or the GET_POSTAGE reply,
	 * and refreshPostage forces it to 0 for self-pickup or no address.
	 */
	private int postage = 0;

	private GetDiscountInfoResult discountInfo;

	private GetRulesResult couponRules;

	private GetDiscountInfoResult.CashCoupon selectedCoupon;

	/**
	 * Set only by the IS_VALID_INVITE_CODE reply; the invite discount counts only when this is
	 * true and the typed code is 6 characters long.
	 */
	boolean inviteCodeValid = false;

	/**
	 * Set when CHECK_FIRST_ORDER returns a non-empty message; after that, the per-unit
	 * international postage is removed from both the shown total and the coupon threshold.
	 */
	private boolean firstOrder = false;

	@Override
	protected void mainCode(Bundle savedInstanceState) {

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("param_count_array")) {
				subclassCounts = intent.getIntArrayExtra("param_count_array");
				// Sized here because refreshSubclassViews, called below, fills it by index.
				subclassCountEdits = new EditText[subclassCounts.length];
			} else {
				showTips("no param countArray");
				finish();
			}
			grouponResult = (GrouponResult) intent.getSerializableExtra("param_groupon_detail");

			if (intent.hasExtra("param_item_type")) {
				itemType = intent.getIntExtra("param_item_type", 1);
			}
		}

		setTitle("提交订单");
		setContentView(R.layout.activity_submit_order);
		imageSize = DisplayUtil.dpToPx(this, 22.0F);

		subclassLayout = (LinearLayout) findViewById(R.id.ll_subclass);
		// Must run after subclassCounts and grouponResult are read, because it builds one row per
		// non-zero count.
		refreshSubclassViews();

		addIdText = (TextView) findViewById(R.id.txt_add_id);
		addIdText.setOnClickListener(this);
		idDetailText = (TextView) findViewById(R.id.txt_id_detail);
		idDetailText.setOnClickListener(this);

		addAddressText = (TextView) findViewById(R.id.txt_add_address);

		plusButton = (ImageView) findViewById(R.id.image_plus);
		plusButton.setOnClickListener(this);
		reduceButton = (ImageView) findViewById(R.id.image_reduce);
		reduceButton.setOnClickListener(this);
		goodsTotalText = (TextView) findViewById(R.id.txt_good_total_price);
		postageText = (TextView) findViewById(R.id.txt_international_postage);
		totalPriceText = (TextView) findViewById(R.id.txt_total_price);
		submitButton = (TextView) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		findViewById(R.id.txt_add_address).setOnClickListener(this);
		expensesText = (TextView) findViewById(R.id.txt_transportation_expenses);
		namePhoneText = (TextView) findViewById(R.id.txt_name_phone);
		addressText = (TextView) findViewById(R.id.txt_address);
		addressDetailLayout = (LinearLayout) findViewById(R.id.ll_address_detail);
		addressDetailLayout.setOnClickListener(this);

		findViewById(R.id.txt_connect).setOnClickListener(this);

		inviteLayout = (LinearLayout) findViewById(R.id.ll_invite);
		discountLayout = (RelativeLayout) findViewById(R.id.rl_discount);
		cashCouponText = (TextView) findViewById(R.id.txt_cash_coupon);

		remarkEdit = (EditText) findViewById(R.id.edit_remark);
		inviteCodeEdit = (EditText) findViewById(R.id.edit_invite);
		agreeCheckBox = (CheckBox) findViewById(R.id.checkbox);

		agreementText = (TextView) findViewById(R.id.txt_agreement);
		agreementText.setOnClickListener(this);
		
		// Discount info is not requested for type 4, so discountInfo stays null and every
		// invite-code and coupon check that tests it for null is skipped.
		if (itemType != 4) {
			RequestSender.getInstance(this).request(HostSet.GET_DISCOUNT_INFO, GetDiscountInfoResult.class, this,
					EasyMap.call().chainPut("type", 1));
		}
		RequestSender.getInstance(this).request(HostSet.CHECK_FIRST_ORDER, EasyMap.class, this, new EasyMap());

		if (itemType == 4) {
			PinFlowView pv = (PinFlowView) findViewById(R.id.pinflow);
			pv.setVisibility(View.VISIBLE);
			pv.setSelected(2);
		}

		String f = CacheUtil.getRootDir() + "/.com.first/address.cache";
		try {
			// Picks the first cached address with isDefault == 1; if none is flagged, the last
			// address in the list is used. A read failure leaves address null.
			List<Address> _addresses = (List<Address>) CacheUtil.readObject(f);
			if (_addresses != null && _addresses.size() > 0) {
				for (Address _address : _addresses) {
					if (_address.isDefault == 1) {
						address = _address;
						break;
					}
				}
				if (address == null) {
					address = _addresses.get(_addresses.size() - 1);
				}
			}
		} catch (Exception e) {
		}
		String fid = CacheUtil.getRootDir() + "/.com.first/id.cache";
		try {
			// Only the first cached ID number is used.
			List<IDNumber> idNumbers = (List<IDNumber>) CacheUtil.readObject(fid);
			if (idNumbers != null && idNumbers.size() > 0) {
				idNumber = idNumbers.get(0);
			}
		} catch (Exception e) {
		}
		// refreshAddress also calls requestPostage when an address exists, so postage can be
		// requested twice on start.
		refreshIdCardView();
		refreshAddress();

		requestPostage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 comes from ChooseAddressActivity and 3 from AddressActivity; both return
		// an Address under "address".
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			address = (Address) data.getSerializableExtra("address");
			refreshAddress();
		}
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			address = (Address) data.getSerializableExtra("address");
			refreshAddress();
		}
		// Request code 4 is shared by BindingIdActivity and ManageIdActivity, and both return the
		// chosen IDNumber.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			idNumber = (IDNumber) data.getSerializableExtra("id_number");
			refreshIdCardView();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
			case R.id.btn_submit:// 提交订单
				// The agreement checkbox is checked first, so no validation message appears until
				// it is ticked.
				if (!agreeCheckBox.isChecked()) {
					showTips("需要确认选择购买协议哦");
				} else {
					if (validateOrder()) {
						submitOrder();
					}
				}
				break;
			case R.id.txt_add_address:
				startActivityForResult(new Intent(SubmitOrderActivity.this, AddressActivity.class), 3);
				break;
			case R.id.ll_address_detail:
				Intent intent = new Intent(this, ChooseAddressActivity.class);
				intent.putExtra("address", address);
				startActivityForResult(intent, 2);
				break;
			case R.id.txt_add_id: {
				Intent intent2 = new Intent(this, BindingIdActivity.class);
				intent2.putExtra("extra_resource_type", 4);
				startActivityForResult(intent2, 4);
				break;
			}
			case R.id.txt_id_detail: {
				Intent intent2 = new Intent(this, ManageIdActivity.class);
				intent2.putExtra("source", 1);
				startActivityForResult(intent2, 4);
				break;
			}
			case R.id.txt_connect: {
				Intent connectIntent = new Intent(this, ChatActivity.class);
				connectIntent.putExtra("head", grouponResult.post.headPic);
				connectIntent.putExtra("chatName", "" + grouponResult.post.userId);
				connectIntent.putExtra("nickName", grouponResult.post.nickname);
				connectIntent.putExtra("title", grouponResult.post.title);
				go(connectIntent);
				break;
			}
			case R.id.txt_agreement:// 特殊条款
				go(new Intent(this, WebActivity.class).putExtra("url", "http://m.store.example/support/special-clause.html"));
				break;
			case R.id.image_plus: {
				// The tag holds the subclass index set in refreshSubclassViews; the count is
				// raised only if the new count would stay within stock, and postage is then
				// requested again because weight depends on the count.
				int index = Integer.valueOf(v.getTag().toString());
				if (checkStock(index)) {
					subclassCounts[index]++;
					subclassCountEdits[index].setText("" + subclassCounts[index]);
					requestPostage();
				}
				break;
			}
			case R.id.image_reduce: {
				int index = Integer.valueOf(v.getTag().toString());
				// At a count of 1, reduce does not go to 0 directly; it asks whether to delete the
				// spec and passes the index and dialog to DeleteSpecListener.
				if (subclassCounts[index] <= 1) {
					DialogBuilder dialog = new DialogBuilder(this).setup().setMessage("确定要删除该规格吗?").setConfirmText("确定");
					dialog.getConfirmButton().setOnClickListener(new DeleteSpecListener(this, index, dialog));
					dialog.show();
				} else {
					subclassCounts[index]--;
					subclassCountEdits[index].setText("" + subclassCounts[index]);
					requestPostage();
				}
				break;
			}
		}
	}

	/**
	 * Unit price always includes the post's international postage. With a subclass list, the
	 * subclass vipPrice is used for userLevel 2 when it is positive, otherwise its price. Without
	 * one, type 4 uses grouponPrice, and other types use vipPrice or estimatePrice. Example:
	 * internationalPostage 200 and a subclass price 2800 give 3000.
	 */
	private int getUnitPrice(int i) {

		int internationalPostage = grouponResult.post.postExtData.internationalPostage;
		if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() != 0) {
			PostSubClass psc = grouponResult.postSubClassList.get(i);
			if (grouponResult.userLevel == 2 && psc.vipPrice != null && psc.vipPrice > 0)
				return internationalPostage + psc.vipPrice;
			else
				return internationalPostage + psc.price;
		} else {
			if (itemType == 4) {
				return grouponResult.post.postExtData.grouponPrice + internationalPostage;
			} else if (grouponResult.userLevel == 2 && grouponResult.post.postExtData.vipPrice != null && grouponResult.post.postExtData.vipPrice > 0) {
				return internationalPostage + grouponResult.post.postExtData.vipPrice;
			} else {
				return internationalPostage + grouponResult.post.postExtData.estimatePrice;
			}
		}
	}

	@Override
	public void updateUI(Object result, int priority, int what) {
		// priority is the HostSet code of the request and what == 1 marks success; on failure the
		// result is shown as a String message.
		if (HostSet.GET_DISCOUNT_INFO.getCode() == priority && 1 == what) {
			this.discountInfo = (GetDiscountInfoResult) result;
			if (itemType == 4 || !discountInfo.isCanUseInviteCode) {
				inviteLayout.setVisibility(View.GONE);
				findViewById(R.id.image_invite_line).setVisibility(View.GONE);
			} else {
				inviteLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.image_invite_line).setVisibility(View.VISIBLE);
				bindInviteCodeWatcher();
			}

			// When coupons exist, the best usable one is applied right away, so the total shows a
			// discount before the user opens the picker.
			if (itemType != 4 && discountInfo.cashCouponList.size() > 0) {
				discountLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_discount_line).setVisibility(View.VISIBLE);
				onCouponSelected(findBestCoupon(), null, null);
				discountLayout.setOnClickListener(new CashCouponClickListener(this));
			} else {
				discountLayout.setVisibility(View.GONE);
				findViewById(R.id.view_discount_line).setVisibility(View.GONE);
			}
		}
		if (HostSet.CREATE_POST_ORDER.getCode() == priority) {
			dismissProgress();
			if (what == 1) {
				CreatePostOrderResult r = (CreatePostOrderResult) result;
				Intent intent = new Intent(this, ConfirmOrderActivity.class);
				intent.putExtra("extra_id", r.payment.id);
				intent.putExtra("extra_item_type", itemType);
				// The next screen is told to ask for an ID only when the post needs one and none
				// was chosen here.
				intent.putExtra("extra_is_need_id", grouponResult.post.isNeedIdCard && idNumber == null);
				// This activity is finished before ConfirmOrderActivity starts, so back does not
				// return to the order form.
				finish();
				go(intent);
			} else {
				showTips((String) result);
			}
		}

		if (HostSet.GET_POSTAGE.getCode() == priority) {
			if (1 == what) {
				EasyMap em = (EasyMap) result;
				postage = em.getInt("postage", 0);
				refreshPostage();
			} else {
				showTips((String) result);
			}
		}

		if (HostSet.IS_VALID_INVITE_CODE.getCode() == priority) {
			if (1 == what) {
				EasyMap em = (EasyMap) result;
				inviteCodeValid = em.getBoolean("is_valid");
				refreshTotal();
			} else {
				showTips((String) result);
			}
		}

		if (HostSet.FIND_CASH_COUPON_RULES.getCode() == priority) {
			if (1 == what) {
				this.couponRules = (GetRulesResult) result;
			}
		}

		if (HostSet.CHECK_FIRST_ORDER.getCode() == priority) {
			if (1 == what) {
				EasyMap em = (EasyMap) result;
				String msg = em.getString("msg");
				if (!TextUtils.isEmpty(msg)) {
					firstOrder = true;
					TextView tipText = (TextView) findViewById(R.id.txt_order_tip);
					tipText.setText(msg);
					tipText.setVisibility(View.VISIBLE);
					refreshTotal();
				}
			}
		}

	}

	/* ------------------------ final method ------------------------ */

	final void submitOrder() {
		showProgress(-1);

		EasyMap param = new EasyMap();
		param.put("object_id", grouponResult.post.id);
		param.put("object_type", 6);
		param.put("quantity", getTotalCount());
		param.put("note", remarkEdit.getText().toString().trim());
		if (itemType == 4) {
			param.put("type", 2);
		}

		if (address != null) {
			// The chosen ID number is written into the address object itself, so it travels inside
			// the serialized receive_info.
			if (grouponResult.post.isNeedIdCard && idNumber != null) {
				address.idCardNum = idNumber.idCardNum;
			}
			param.put("receive_info", JsonUtil.toJson(address));
		} else {
			// fallback receive info when no address has been chosen
			Address addr = new Address();
			addr.setProvince("浙江省");
			addr.setCity("杭州市");
			addr.setDistrict("西湖区");
			addr.setAddress("示例路1号示例大厦2F");
			addr.setZip("310000");
			addr.setReceiver(UserManager.getUser(SubmitOrderActivity.this).getNickName());
			addr.setReceiverPhone(UserManager.getUser(SubmitOrderActivity.this).getMobile());
			param.put("receive_info", JsonUtil.toJson(addr));
		}
		// This placeholder is replaced by the later put of "postage" below.
		param.put("postage", 0);

		if (selectedCoupon != null) {
			param.put("cash_coupon_id", selectedCoupon.id);
		}

		if (discountInfo != null && discountInfo.isCanUseInviteCode) {
			String code = inviteCodeEdit.getText().toString().trim();
			// A typed invite code is sent only if it is 6 characters long and the server has
			// confirmed it.
			if (code.length() == 6 && inviteCodeValid) {
				param.put("invite_code", code);
			}
		}

		if (address.isSelfPickUp == 1) {
			param.put("postage", 0);
		} else {
			param.put("postage", postage);
		}

		List<EasyMap> list = new ArrayList<EasyMap>();
		// Subclass lines are sent only for posts with subclasses, skipping zero counts; otherwise
		// only the total quantity identifies the amount.
		if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() > 0) {
			for (int i = 0; i < subclassCounts.length; i++) {
				if (subclassCounts[i] > 0) {

					EasyMap em = new EasyMap();
					em.chainPut("subclass_id", grouponResult.postSubClassList.get(i).id);
					em.chainPut("quantity", subclassCounts[i]);
					list.add(em);
				}
			}
		}

		RequestSender.getInstance(this).request(HostSet.CREATE_POST_ORDER, CreatePostOrderResult.class, this, param, list);
	}

	final void requestPostage() {
		// Self-pickup always costs nothing. Postage is also 0 when isPostageFress is 1, or when it
		// is 2 and the user is level 2. Otherwise, with no address a fixed 500 is set, and with an
		// address the server is asked using province and unit weight times total count.
		if (address != null && address.isSelfPickUp == 1) {
			postage = 0;
			refreshPostage();
		} else if ((grouponResult.post.isPostageFress != 1) && !(grouponResult.post.isPostageFress == 2 && grouponResult.userLevel == 2)) {
			if (address == null) {
				postage = 500;
				refreshPostage();
			} else {
				EasyMap param = new EasyMap();
				param.put("province", address.getProvince());
				param.put("weight", grouponResult.post.postExtData.weight * getTotalCount());

				RequestSender.getInstance(this).request(HostSet.GET_POSTAGE, EasyMap.class, this, param);
			}
		} else {
			postage = 0;
			refreshPostage();
		}

	}

	final void showCouponPicker() {
		List<GetDiscountInfoResult.CashCoupon> coupons = new ArrayList<GetDiscountInfoResult.CashCoupon>();
		// The popup lists only active coupons (status 1) whose minimum is met by the discountable
		// total; it reports the choice through onCouponSelected.
		int discountableTotal = getDiscountableTotal();
		for (GetDiscountInfoResult.CashCoupon coupon : discountInfo.cashCouponList) {
			if (coupon.minUseAmount <= discountableTotal && coupon.status == 1) {
				coupons.add(coupon);
			}
		}
		new CashCouponPopup(SubmitOrderActivity.this, coupons, SubmitOrderActivity.this, null, null).showAtLocation(findViewById(R.id.rl_bottom),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Goods total, minus international postage per unit on a first order. Example: 2 units at 3000
	 * with internationalPostage 200 gives 6000 - 400 = 5600.
	 */
	private int getDiscountableTotal() {
		int total = getGoodsTotal();
		if (firstOrder) {
			total -= getTotalCount() * grouponResult.post.postExtData.internationalPostage;
		}
		return total;
	}

	final void refreshSubclassViews() {
		// Rebuilds every row from scratch, so it must be called again after any count drops to
		// zero.
		subclassLayout.removeAllViews();

		for (int i = 0; i < subclassCounts.length; i++) {
			if (subclassCounts[i] == 0) {
				continue;
			}
			final View view = LayoutInflater.from(this).inflate(R.layout.view_submit_order_subclass, null);

			ImageView imageLeft = (ImageView) view.findViewById(R.id.image_first_pic);
			// The post's first picture is shown by default and is replaced by the subclass picture
			// when subclasses exist.
			ImageLoader.getInstance().displayImage(grouponResult.post.firstPic, imageLeft, DisplayUtil.imageOptions);

			TextView postTitleTxt = (TextView) view.findViewById(R.id.txt_title);
			postTitleTxt.setText(grouponResult.post.title);

			TextView perPriceTxt = (TextView) view.findViewById(R.id.txt_per_price);
			perPriceTxt.setText("￥" + PriceFormatter.format(getUnitPrice(i)));

			TextView subclassTxt = (TextView) view.findViewById(R.id.txt_subclass_name);

			if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() > 0) {
				subclassTxt.setText(grouponResult.postSubClassList.get(i).name);
				ImageLoader.getInstance().displayImage(grouponResult.postSubClassList.get(i).picUrl, imageLeft, DisplayUtil.imageOptions);
			}

			if (itemType == 4) {
				view.findViewById(R.id.ll_add_plus).setVisibility(View.GONE);
				TextView numTxt = (TextView) view.findViewById(R.id.txt_number);
				numTxt.setVisibility(View.VISIBLE);
				numTxt.setText("x" + subclassCounts[i]);
			}

			final EditText countEdt = (EditText) view.findViewById(R.id.edit_count);
			// The count field cannot be typed into; it changes only through the plus and reduce
			// buttons.
			countEdt.setEnabled(false);
			countEdt.setText("" + subclassCounts[i]);
			subclassCountEdits[i] = countEdt;

			final ImageView reduceImg = (ImageView) view.findViewById(R.id.image_reduce);
			// The row index is stored as the tag so onClick can find which count to change.
			reduceImg.setTag(i);
			reduceImg.setOnClickListener(SubmitOrderActivity.this);

			ImageView plusImg = (ImageView) view.findViewById(R.id.image_plus);
			plusImg.setTag(i);
			plusImg.setOnClickListener(SubmitOrderActivity.this);

			subclassLayout.addView(view);
		}
	}

	private void refreshIdCardView() {
		// The add-ID prompt and the ID details are both hidden unless the post requires an ID
		// card.
		if (grouponResult.post.isNeedIdCard) {
			if (idNumber != null) {
				addIdText.setVisibility(View.GONE);
				idDetailText.setVisibility(View.VISIBLE);
				idDetailText.setText(Html.fromHtml("<font color='#333333'>身份证信息：</font><font color='#999999'>" + idNumber.idCardNum + "</font>"));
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
	 * Checks run in order and stop at the first failure: empty order, per-person limit, stock for
	 * every subclass, address, coupon threshold, coupon amount against goods total, coupon
	 * combined with a valid invite code, and finally a typed but invalid invite code. That last
	 * case opens a dialog handled by DropInviteCodeListener and still returns false.
	 */
	private boolean validateOrder() {
		if (getTotalCount() == 0) {
			showTips("当前无商品，请重新选购！");
			return false;
		}
		if (grouponResult.post.limitedNum > 0 && getTotalCount() > grouponResult.post.limitedNum) {
			showTips("该商品每人限购" + grouponResult.post.limitedNum + "件");
			return false;
		}

		for (int i = 0; i < subclassCounts.length; i++) {
			if (!checkStock(i)) {
				return false;
			}
		}

		if (address == null) {
			showTips("请输入地址");
			return false;
		}

		if (selectedCoupon != null && selectedCoupon.minUseAmount > getDiscountableTotal()) {
			showTips("当前使用的代金券不符合使用条件，请重新选择");
			return false;
		}

		// A coupon equal to the goods total is also rejected, because the test is >=.
		if (selectedCoupon != null && selectedCoupon.amount >= getGoodsTotal()) {
			showTips("代金券金额不能高于商品总价");
			return false;
		}

		if (selectedCoupon != null && discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeValid) {
			showTips("不能同时使用代金券和邀请码");
			return false;
		}

		if (discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeEdit.getText().toString().trim().length() > 0 && !inviteCodeValid) {
			DialogBuilder dialog = new DialogBuilder(this);
			dialog.setup().setMessage("邀请码有误，确认放弃使用邀请码吗？");
			dialog.setConfirmText("确定").getConfirmButton().setOnClickListener(new DropInviteCodeListener(this, dialog));
			dialog.show();
			return false;
		}

		return true;
	}

	/**
	 * Compares the current count with subclass stock when subclasses exist, otherwise with the
	 * post stock; a null stock means no limit. Example: a count of 5 against stock 3 shows the tip
	 * and returns false.
	 */
	private boolean checkStock(int i) {
		PostSubClass psc = null;
		if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() > 0) {
			psc = grouponResult.postSubClassList.get(i);
		}

		if (psc != null && psc.stock != null && subclassCounts[i] > psc.stock) {
			showTips(psc.name + "当前库存只剩" + psc.stock + "件，请重新选择数量");
			return false;
		}

		if (psc == null && grouponResult.post.stock != null && subclassCounts[i] > grouponResult.post.stock) {
			showTips("该商品当前库存只剩" + grouponResult.post.stock + "件，请重新选择数量");
			return false;
		}

		return true;
	}

	private int getTotalCount() {
		int total = 0;
		for (int v : subclassCounts) {
			total += v;
		}
		return total;
	}

	private int getGoodsTotal() {
		int priceTotal = 0;
		for (int i = 0; i < subclassCounts.length; i++) {
			priceTotal += subclassCounts[i] * getUnitPrice(i);
		}
		return priceTotal;
	}

	private void refreshPostage() {
		// Postage is shown only for a delivered address; with no address or self-pickup it is
		// reset to 0, so it cannot add to the total.
		if (address != null && address.isSelfPickUp == 0) {
			expensesText.setText("￥" + PriceFormatter.format(postage));
		} else {
			expensesText.setText("￥0.00");
			postage = 0;
		}
		refreshTotal();
	}

	/**
	 * Total = goods total, minus per-unit international postage on a first order, plus postage,
	 * minus the coupon, minus the invite discount. Example: 6000 - 400 + 500 - 1000 = 5100.
	 */
	private void refreshTotal() {
		int priceTotal = getGoodsTotal();
		goodsTotalText.setText("￥" + PriceFormatter.format(priceTotal));
		if (firstOrder) {
			int pTotal = getTotalCount() * grouponResult.post.postExtData.internationalPostage;
			postageText.setText("－￥" + PriceFormatter.format(pTotal));
			priceTotal = priceTotal - pTotal;
		} else {
			postageText.setText("无优惠");
		}
		priceTotal += postage;

		if (selectedCoupon != null) {
			priceTotal -= selectedCoupon.amount;
		}

		// The invite discount repeats the same length-6 and validity test that submitOrder uses,
		// so the price shown matches what is sent.
		if (discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeEdit.getText().toString().trim().length() == 6 && inviteCodeValid) {
			priceTotal -= discountInfo.inviteCodeDiscount;
		}

		((TextView) findViewById(R.id.txt_total_count)).setText("共" + getTotalCount() + "件，合计:");
		totalPriceText.setText("￥" + PriceFormatter.format(priceTotal));
	}

	private void refreshAddress() {
		if (address == null) {
			addressDetailLayout.setVisibility(View.GONE);
			addAddressText.setVisibility(View.VISIBLE);
		} else {
			addressDetailLayout.setVisibility(View.VISIBLE);
			addAddressText.setVisibility(View.GONE);
			namePhoneText.setText("收件人: " + address.receiver + "    " + address.receiverPhone);
			if (address.isSelfPickUp == 0) {
				addressText.setText("收货地址: " + address.province + address.city + address.district + address.address);
				findViewById(R.id.image_self_pickup).setVisibility(View.GONE);
			} else {
				addressText.setText("自取地址: " + address.province + address.city + address.district + address.address);
				findViewById(R.id.image_self_pickup).setVisibility(View.VISIBLE);
			}
			// Each address change asks for postage again, since postage depends on province and
			// self-pickup.
			requestPostage();
		}
	}

	private void bindInviteCodeWatcher() {
		if (inviteCodeEdit == null) {
			return;
		}
		// Code changes go to InviteCodeWatcher, which works together with checkInviteCode.
		inviteCodeEdit.addTextChangedListener(new InviteCodeWatcher(this));
	}

	private void checkInviteCode(String code) {
		EasyMap em = new EasyMap();
		em.put("invite_code", code);
		// The reply sets inviteCodeValid and refreshes the total in updateUI.
		RequestSender.getInstance(this).request(HostSet.IS_VALID_INVITE_CODE, EasyMap.class, this, em);
	}

	/**
	 * Returns the active coupon with the largest amount whose minUseAmount is within the
	 * discountable total, or null if none fits. Example: total 10000 with coupons (min 5000,
	 * 1000), (min 20000, 3000) and (min 0, 500) picks 1000.
	 */
	public GetDiscountInfoResult.CashCoupon findBestCoupon() {
		GetDiscountInfoResult.CashCoupon selected = null;
		int discountableTotal = getDiscountableTotal();
		for (GetDiscountInfoResult.CashCoupon couon : discountInfo.cashCouponList) {
			if (couon.minUseAmount <= discountableTotal && couon.status == 1) {
				if (selected == null || couon.amount > selected.amount) {
					selected = couon;
				}
			}
		}
		return selected;
	}

	@Override
	public void onCouponSelected(GetDiscountInfoResult.CashCoupon coupon, Supplier shop, TextView textView) {
		// A null coupon means no coupon is used; the shop and text view arguments are not used
		// here.
		selectedCoupon = coupon;
		if (coupon == null) {
			cashCouponText.setText("不使用代金券");
		} else {
			cashCouponText.setText(PriceFormatter.format(coupon.amount) + "元代金券");
		}
		refreshTotal();
	}

}
