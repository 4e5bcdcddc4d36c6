/*
 * Builds and submits a purchase order for the item in a GrouponResult, using per-variant
 * quantities passed in the launching Intent. On start it reads a saved address list and ID list
 * from cache files, then asks the server for discount info and first-order status. Any change to
 * quantities or address goes through requestPostage, then updatePostageView, then updateTotalView.
 * So postage, coupon, invite code and first-order deduction are all reapplied to one displayed
 * total. Server replies come back through updateUI, keyed by the HostSet request code. Submitting
 * runs checkSubmitConditions and then sends CREATE_POST_ORDER, which opens ConfirmOrderActivity on
 * success.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.valvarel.model.result.GetDiscountInfoResult.CashCoupon;
import com.valvarel.model.result.GetRulesResult;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.mine.AddressActivity;
import com.valvarel.ui.mine.BindingIdActivity;
import com.valvarel.ui.mine.ChooseAddressActivity;
import com.valvarel.ui.mine.ManageIdActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CouponRulesPopup;
import com.valvarel.view.PinFlowView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the chosen coupon from CouponRulesPopup through onCouponSelected. Button clicks reach
 * the onClick override, whose super call is made first.
 */
public class SubmitOrderActivity extends BaseActivity implements CouponRulesPopup.CouponSelectListener {

    private ImageView plusButton;
    private ImageView reduceButton;
    private TextView submitButton;
    private TextView namePhoneText;
    private TextView addAddressText;
    private TextView addressText;
    private TextView postageText;
    private TextView goodsTotalText;
    private TextView internationalPostageText;
    private TextView totalPriceText;
    private LinearLayout addressLayout;
    private LinearLayout inviteLayout;
    private RelativeLayout discountLayout;
    private TextView cashCouponText;
    private EditText remarkEdit;
    private EditText inviteCodeEdit;
    private LinearLayout subclassLayout;

    private TextView addIdText;
    private TextView idDetailText;

    private CheckBox agreementCheckBox;
    private TextView agreementText;

    /**
     * Deserialized from the launching Intent and read by nearly every method without a null check,
     * so mainCode needs the "param_groupon_detail" extra to be present.
     */
    private GrouponResult groupon;
    /**
     * One quantity per variant, indexed the same as groupon.postSubClassList; with no variants,
     * each index uses the single post price. A count of 0 hides that row but keeps the slot.
     */
    private int[] itemCounts;
    /**
     * Same length as itemCounts; slot i holds the count field of row i as built by
     * refreshSubclassList, and only rows with a non-zero count get a field.
     */
    private EditText[] countEdits;
    /**
     * Defaults to 1; the value 4 switches to grouponPrice, hides count controls and discount
     * requests, and sends "type" 2 with the order.
     */
    private int itemType = 1;
    private Address address;
    /**
     * Domestic postage in the same integer units as prices; it is forced to 0 for self-pickup or
     * when there is no address.
     */
    private int postage = 0;

    /**
     * Null until GET_DISCOUNT_INFO succeeds, which never happens when itemType is 4, so every user
     * checks it for null first.
     */
    private GetDiscountInfoResult discountInfo;
    private CashCoupon selectedCoupon;
    /**
     * Set only from the IS_VALID_INVITE_CODE reply, and reset to false whenever the typed code is
     * not 6 characters long.
     */
    private boolean inviteCodeValid = false;

    private IDNumber idNumber;

    private GetRulesResult rules;

    private int iconSize;

    // 单价包含国际运费
    private int getItemPrice(int index) {
        // Uses the post-level prices when there are no variants, otherwise the variant at index. A
        // VIP price counts only for userLevel 2 and when it is non-null and positive. Example: no
        // variants, itemType 1, userLevel 2, vipPrice 900, international postage 200 gives 1100.
        int price;
        int internationalPostage = groupon.post.postExtData.internationalPostage;
        if (null == groupon.postSubClassList || groupon.postSubClassList.size() == 0) {
            if (itemType == 4) {
                price = groupon.post.postExtData.grouponPrice;
            } else {
                if (groupon.userLevel == 2 && groupon.post.postExtData.vipPrice != null && groupon.post.postExtData.vipPrice > 0) {
                    price = groupon.post.postExtData.vipPrice;
                } else {
                    price = groupon.post.postExtData.estimatePrice;
                }
            }
        } else {
            // Throws if index is beyond the variant list, so itemCounts must not be longer than
            // postSubClassList when variants exist.
            PostSubClass postSubClass = groupon.postSubClassList.get(index);
            if (groupon.userLevel == 2 && postSubClass.vipPrice != null && postSubClass.vipPrice > 0) {
                price = postSubClass.vipPrice;
            } else {
                price = postSubClass.price;
            }
        }
        // The international postage is added per unit here, which is why updateTotalView can later
        // remove it as count times internationalPostage.
        return price + internationalPostage;
    }

    @Override
    protected void mainCode(Bundle bundle) {

        Intent i = getIntent();
        if (i != null) {
            // Without the count array there is nothing to order, so the activity closes before any
            // layout is set.
            if (i.hasExtra("param_count_array")) {
                itemCounts = i.getIntArrayExtra("param_count_array");
                // Sized now so that refreshSubclassList, called a few lines below, can store each
                // row's count field by index.
                countEdits = new EditText[itemCounts.length];
            } else {
                showTips("no param countArray");
                finish();
                return;
            }
            groupon = (GrouponResult) i.getSerializableExtra("param_groupon_detail");

            if (i.hasExtra("param_item_type")) {
                itemType = i.getIntExtra("param_item_type", 1);
            }
        }

        setTitle("提交订单");
        setContentView(R.layout.activity_submit_order);

        iconSize = ViewUtils.dpToPx(this, 22.0F);

        subclassLayout = (LinearLayout) findViewById(R.id.ll_subclass);
        // Must run after subclassLayout is found; it inflates one row for each non-zero count.
        refreshSubclassList();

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
        internationalPostageText = (TextView) findViewById(R.id.txt_international_postage);
        totalPriceText = (TextView) findViewById(R.id.txt_total_price);
        submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        findViewById(R.id.txt_add_address).setOnClickListener(this);
        postageText = (TextView) findViewById(R.id.txt_transportation_expenses);
        namePhoneText = (TextView) findViewById(R.id.txt_name_phone);
        addressText = (TextView) findViewById(R.id.txt_address);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address_detail);
        addressLayout.setOnClickListener(this);

        findViewById(R.id.txt_connect).setOnClickListener(this);
        inviteLayout = (LinearLayout) findViewById(R.id.ll_invite);
        discountLayout = (RelativeLayout) findViewById(R.id.rl_discount);
        cashCouponText = (TextView) findViewById(R.id.txt_cash_coupon);
        remarkEdit = (EditText) findViewById(R.id.edit_remark);
        inviteCodeEdit = (EditText) findViewById(R.id.edit_invite);
        agreementCheckBox = (CheckBox) findViewById(R.id.checkbox);
        agreementText = (TextView) findViewById(R.id.txt_agreement);
        agreementText.setText(String.format("《%s代购服务协议》", getString(R.string.app_name)));
        agreementText.setOnClickListener(this);

        // Discount info applies only outside itemType 4, so for that type discountInfo stays null
        // and coupon and invite sections stay hidden.
        if (itemType != 4) {
            RequestManager.getInstance(this).request(HostSet.GET_DISCOUNT_INFO, GetDiscountInfoResult.class, this, EasyMap.call().chainPut("type", 1));
        }

        // The reply sets hasFirstOrderTip when the server returns a non-empty message, which
        // changes how the total is computed.
        RequestManager.getInstance(this).request(HostSet.CHECK_FIRST_ORDER, EasyMap.class, this, new EasyMap());

        if (itemType == 4) {
            PinFlowView pinFlowView = (PinFlowView) findViewById(R.id.pinflow);
            pinFlowView.setVisibility(View.VISIBLE);
            pinFlowView.setSelected(2);
        }

        // Any read or cast failure is swallowed, so a missing or unreadable cache leaves address
        // null and the "add address" prompt shows.
        String path = getFilesDir() + "/.com.first/address.cache";
        try {
            List<Address> addresses = (List<Address>) FileUtils.readObjectFromPath(path);
            if (addresses != null && addresses.size() > 0) {
                for (Address a : addresses) {
                    // The first entry flagged default wins; if none is flagged, the last entry in
                    // the list is used instead.
                    if (a.isDefault == 1) {
                        address = a;
                        break;
                    }
                }
                if (address == null) {
                    address = addresses.get(addresses.size() - 1);
                }
            }
        } catch (Exception ignored) {
        }

        path = getFilesDir() + "/.com.first/id.cache";
        try {
            List<IDNumber> idNumbers = (List<IDNumber>) FileUtils.readObjectFromPath(path);
            if (idNumbers != null && idNumbers.size() > 0) {
                // Only the first cached ID is used; the user can change it through the ID screens,
                // which return with request code 4.
                idNumber = idNumbers.get(0);
            }
        } catch (Exception ignored) {
        }

        // These run after both caches load so the views match the restored values.
        // updateAddressView also triggers a postage request when an address was found.
        updateIdCardView();
        updateAddressView();

        // Covers the case where no address was restored, since updateAddressView requests postage
        // only for a non-null address.
        requestPostage();
    }

    private void checkInviteCode(String str) {
        // Sends the trimmed 6-character code; the reply sets inviteCodeValid in updateUI and
        // refreshes the total.
        EasyMap params = new EasyMap();
        params.put("invite_code", str);
        RequestManager.getInstance(this).request(HostSet.IS_VALID_INVITE_CODE, EasyMap.class, this, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2 and 3 both return an Address, from the chooser and the add-address screen, and
        // handled alike. Each refresh also recomputes postage for the new province.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            address = (Address) data.getSerializableExtra("address");
            updateAddressView();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            address = (Address) data.getSerializableExtra("address");
            updateAddressView();
        }
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // Code 4 is shared by the add-ID and manage-ID screens, so either one can replace the
            // current ID.
            idNumber = (IDNumber) data.getSerializableExtra("id_number");
            updateIdCardView();
        }
    }

    private void updateIdCardView() {
        // ID views appear only when the post needs an ID card; otherwise both are hidden whatever
        // idNumber holds.
        if (groupon.post.isNeedIdCard) {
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

    private void updateAddressView() {
        if (address == null) {
            addressLayout.setVisibility(View.GONE);
            addAddressText.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);
            addAddressText.setVisibility(View.GONE);
            namePhoneText.setText("收件人: " + address.receiver + "    " + address.receiverPhone);
            // isSelfPickUp 0 means delivery; any other value shows the pickup label and icon.
            // Postage is then zeroed by requestPostage and updatePostageView.
            if (address.isSelfPickUp == 0) {
                addressText.setText("收货地址: " + address.province + address.city + address.district + address.address);
                findViewById(R.id.image_self_pickup).setVisibility(View.GONE);
            } else {
                addressText.setText("自取地址: " + address.province + address.city + address.district + address.address);
                findViewById(R.id.image_self_pickup).setVisibility(View.VISIBLE);
            }
            // Postage depends on province and self-pickup, so every address change has to fetch it
            // again before the total is right.
            requestPostage();
        }
    }

    private void updatePostageView() {
        // No address or a non-zero isSelfPickUp shows ¥0.00 and also resets the postage field, so
        // later totals and submission use 0.
        if (null == address || address.isSelfPickUp != 0) {
            postageText.setText("￥0.00");
            postage = 0;
        } else {
            postageText.setText("￥" + CommonUtils.formatPrice(postage));
        }
        updateTotalView();
    }

    private void updateTotalView() {
        // Goods total already includes international postage per unit via getItemPrice.
        int totalPrice = getGoodsTotal();

        goodsTotalText.setText("￥" + CommonUtils.formatPrice(totalPrice));
        int couponTotal = totalPrice;
        // With a first-order message from the server, per-unit international postage is removed.
        // Example: 2 units at 1000 plus 200 gives 2400, minus 2 times 200 gives 2000. Adding
        // postage 0 and a 300 coupon gives 1700.
        if (hasFirstOrderTip) {
            couponTotal = (totalPrice - getTotalCount() * groupon.post.postExtData.internationalPostage);
            internationalPostageText.setText("－￥" + CommonUtils.formatPrice(getTotalCount() * groupon.post.postExtData.internationalPostage));
        } else {
            internationalPostageText.setText("无优惠");
        }
        totalPrice = couponTotal + postage;
        if (selectedCoupon != null) {
            totalPrice -= selectedCoupon.amount;
        }
        // The invite discount is subtracted only when discountInfo allows it, the code has 6
        // characters and the server has confirmed it. The coupon check above does not exclude it,
        // so the shown total can reflect both.
        if (isInviteDiscountApplicable()) {
            totalPrice -= discountInfo.inviteCodeDiscount;
        }
        ((TextView) findViewById(R.id.txt_total_count)).setText("共" + getTotalCount() + "件，合计:");
        totalPriceText.setText("￥" + CommonUtils.formatPrice(totalPrice));

    }

    private boolean isInviteDiscountApplicable() {
        // All four conditions must hold; the length test catches edits made after a valid reply
        // but before a new check.
        return discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeEdit.getText().toString().trim().length() == 6 && inviteCodeValid;
    }

    private void addInviteCodeWatcher() {
        if (inviteCodeEdit != null) {
            // Each 6-character edit sends a new validation request, so typing and retyping a code
            // can send several requests. Replies update inviteCodeValid in whatever order they
            // arrive.
            inviteCodeEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() == 6) {
                        checkInviteCode(s.toString().trim());
                    } else {
                        // Clears validity at once so a partial code never counts, but the total is
                        // not redrawn here; it refreshes on the next updateTotalView.
                        inviteCodeValid = false;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private boolean checkSubmitConditions() {
        // Checks run in a fixed order and stop at the first failure, each showing its own tip. The
        // invite dialog at the end is reached only when everything else passes.
        if (getTotalCount() == 0) {
            showTips("当前无商品，请重新选购！");
            return false;
        }
        // limitedNum 0 or below means no per-person limit.
        if (groupon.post.limitedNum > 0 && getTotalCount() > groupon.post.limitedNum) {
            showTips("该商品每人限购" + groupon.post.limitedNum + "件");
            return false;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            if (!checkStock(i)) {
                return false;
            }
        }
        if (address == null) {
            showTips("请输入地址");
            return false;
        }
        // minUseAmount is compared with the total after the first-order deduction, the same figure
        // used to filter coupons in the popup.
        if (selectedCoupon != null && selectedCoupon.minUseAmount > getDiscountableTotal()) {
            showTips("当前使用的代金券不符合使用条件，请重新选择");
            return false;
        }
        // Here the coupon is compared with the full goods total, international postage included,
        // not the discountable total.
        if (selectedCoupon != null && selectedCoupon.amount >= getGoodsTotal()) {
            showTips("代金券金额不能高于商品总价");
            return false;
        }
        // A selected coupon and a confirmed invite code cannot be submitted together. A code that
        // was typed but not confirmed is handled by the next check.
        if (selectedCoupon != null && discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeValid) {
            showTips("不能同时使用代金券和邀请码");
            return false;
        }
        // A typed but unconfirmed code raises a dialog instead of blocking. Confirming calls
        // submitOrder directly, which then leaves the code out because inviteCodeValid is false.
        if (discountInfo != null && discountInfo.isCanUseInviteCode && inviteCodeEdit.getText().toString().trim().length() > 0 && !inviteCodeValid) {
            final TextAlertDialog dialogTwo = new TextAlertDialog(this);
            dialogTwo.build().setContent("邀请码有误，确认放弃使用邀请码吗？");
            dialogTwo.setSureText("确定").getSureView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitOrder();
                    dialogTwo.getDialog().dismiss();
                }
            });
            dialogTwo.show();
            // Returns false so the caller does not submit as well; submission is left to the
            // dialog's confirm button.
            return false;
        }
        return true;
    }

    private void submitOrder() {
        // The progress indicator is dismissed in updateUI when the CREATE_POST_ORDER reply
        // arrives, whether it succeeded or failed.
        showProgress(-1);

        EasyMap params = new EasyMap();
        params.put("object_id", groupon.post.id);
        params.put("object_type", 6);
        // Quantity is the sum of all variant counts; per-variant counts go in the separate ids
        // list below.
        params.put("quantity", getTotalCount());
        params.put("note", remarkEdit.getText().toString().trim());  //商家留言
        if (itemType == 4) {
            params.put("type", 2);
        }

        if (address != null) {
            // The ID number is copied into the Address object itself so it is serialized inside
            // receive_info.
            if (groupon.post.isNeedIdCard && idNumber != null) {
                address.idCardNum = idNumber.idCardNum;
            }
            params.put("receive_info", JsonUtils.toJson(address));

        } else {
            // Used only when there is no address, building receive_info from fixed location
            // strings plus the stored user's nickname and mobile.
            Address tempAddress = new Address();
            tempAddress.setProvince("示例省");
            tempAddress.setCity("示例市");
            tempAddress.setDistrict("示例区");
            tempAddress.setAddress("示例路1号示例大厦1F");
            tempAddress.setZip("000000");
            tempAddress.setReceiver(SharedPrefs.getUser(this).getNickName());
            tempAddress.setReceiverPhone(SharedPrefs.getUser(this).getMobile());
            params.put("receive_info", JsonUtils.toJson(tempAddress));
        }
        params.put("postage", 0);  //处理邮费
        if (selectedCoupon != null) {
            params.put("cash_coupon_id", selectedCoupon.id);  //使用代金券
        }
        // The invite code is sent under the same three conditions that make
        // isInviteDiscountApplicable true.
        if (discountInfo != null && discountInfo.isCanUseInviteCode) {
            String inviteCode = inviteCodeEdit.getText().toString().trim();
            if (inviteCode.length() == 6 && inviteCodeValid) {
                params.put("invite_code", inviteCode);  //使用邀请码
            }
        }

        // This second put replaces the 0 above, so the sent postage is the computed value unless
        // the address is self-pickup.
        params.put("postage", address.isSelfPickUp == 1 ? 0 : postage);
        List<EasyMap> ids = new ArrayList<>();

        // Variant lines are sent only when variants exist, and only for non-zero counts; the list
        // index i maps itemCounts to the matching variant id.
        if (null != groupon.postSubClassList && groupon.postSubClassList.size() > 0) {
            for (int i = 0; i < itemCounts.length; i++) {
                if (itemCounts[i] > 0) {
                    ids.add(new EasyMap().chainPut("subclass_id", groupon.postSubClassList.get(i).id).chainPut("quantity", itemCounts[i]));
                }
            }
        }

        RequestManager.getInstance(this).request(HostSet.CREATE_POST_ORDER, CreatePostOrderResult.class, this, params, ids);

    }

    private void requestPostage() {
        // Checks run in priority order: self-pickup first, then free-postage rules, then the
        // missing-address case, then a server lookup by province and weight.
        if (address != null && address.isSelfPickUp == 1) {
            postage = 0;
            updatePostageView();
        } else if (groupon.post.isPostageFress == 1 || (groupon.post.isPostageFress == 2 && groupon.userLevel == 2)) {
            postage = 0;
            updatePostageView();
        } else {
            if (null == address) {
                // With no address there is no province to send, so a fixed value is set locally
                // without a server lookup.
                postage = 500;
                updatePostageView();
            } else {
                EasyMap params = new EasyMap();
                params.put("province", address.getProvince());
                // Weight scales with the total unit count, so each quantity change needs a new
                // request; the reply is handled in updateUI.
                params.put("weight", groupon.post.postExtData.weight * getTotalCount());
                RequestManager.getInstance(this).request(HostSet.GET_POSTAGE, EasyMap.class, this, params);
            }
        }
    }

    private void showCashCouponDialog() {
        List<CashCoupon> cashCoupons = new ArrayList();
        // Coupons are offered only when the discountable total reaches their minUseAmount and
        // their status is 1; the current selection is passed so the popup can show it.
        int total = getDiscountableTotal();
        for (CashCoupon coupon : discountInfo.cashCouponList) {
            if (coupon.minUseAmount <= total && coupon.status == 1) {
                cashCoupons.add(coupon);
            }
        }
        CouponRulesPopup p = new CouponRulesPopup(this, cashCoupons, this, null, null, selectedCoupon);
        p.showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
    }

    private int getDiscountableTotal() {
        // Equal to the goods total, minus international postage for every unit when the
        // first-order message is active; coupon checks compare against this value.
        int total = getGoodsTotal();
        if (hasFirstOrderTip) {
            total = total - getTotalCount() * groupon.post.postExtData.internationalPostage;
        }
        return total;
    }

    private int getTotalCount() {
        int count = 0;
        for (int i : itemCounts) {
            count += i;
        }
        return count;
    }

    /**
     * Sums count times unit price for each index, so rows with count 0 add nothing.
     */
    private int getGoodsTotal() {
        int totalPrice = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            totalPrice += itemCounts[i] * getItemPrice(i);
        }

        return totalPrice;
    }

    private boolean checkStock(int index) {
        PostSubClass sub = null;
        // With no variants, sub stays null and the post-level stock is checked instead, for
        // whatever index is passed.
        if (null != groupon.postSubClassList && groupon.postSubClassList.size() > 0) {
            sub = groupon.postSubClassList.get(index);
        }

        // A null stock means no limit. The test uses greater-than, so it flags counts already
        // above stock, not the next increment. With stock 3 and count 3, plus passes and the count
        // becomes 4.
        if (sub != null && sub.stock != null && itemCounts[index] > sub.stock) {
            showTips(sub.name + "当前库存只剩" + sub.stock + "件，请重新选择数量");
            return false;
        }
        if (sub == null && groupon.post.stock != null && itemCounts[index] > groupon.post.stock) {
            showTips("该商品当前库存只剩" + groupon.post.stock + "件，请重新选择数量");
            return false;
        }
        return true;
    }

    private void refreshSubclassList() {
        // All rows are rebuilt from scratch, so this must run after any count drops to 0 to remove
        // that row.
        subclassLayout.removeAllViews();
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] == 0) {
                continue;
            }
            View view = LayoutInflater.from(this).inflate(R.layout.view_submit_order_subclass, null);
            // Every row first gets the post image; with variants it is replaced by the variant's
            // picture a few lines below.
            ImageLoader.getInstance().displayImage(groupon.post.firstPic, (ImageView) view.findViewById(R.id.image_first_pic), ViewUtils.defaultOptions);
            ((TextView) view.findViewById(R.id.txt_title)).setText(groupon.post.title);
            ((TextView) view.findViewById(R.id.txt_per_price)).setText("￥" + CommonUtils.formatPrice(getItemPrice(i)));

            TextView text = (TextView) view.findViewById(R.id.txt_subclass_name);
            if (null != groupon.postSubClassList && groupon.postSubClassList.size() > 0) {
                text.setText(groupon.postSubClassList.get(i).name);
                ImageLoader.getInstance().displayImage(groupon.postSubClassList.get(i).picUrl, (ImageView) view.findViewById(R.id.image_first_pic), ViewUtils.defaultOptions);
            }

            // For itemType 4 the plus and minus controls are hidden and the count is shown as
            // plain text, so quantities cannot change.
            if (itemType == 4) {
                view.findViewById(R.id.ll_add_plus).setVisibility(View.GONE);
                TextView textNumber = (TextView) view.findViewById(R.id.txt_number);
                textNumber.setVisibility(View.VISIBLE);
                textNumber.setText("x" + itemCounts[i]);
            }

            EditText countEdit = (EditText) view.findViewById(R.id.edit_count);
            // The count field is read-only; quantities change only through the plus and minus
            // buttons below.
            countEdit.setEnabled(false);
            countEdit.setText("" + itemCounts[i]);
            countEdits[i] = countEdit;

            ImageView reduce = (ImageView) view.findViewById(R.id.image_reduce);
            // The row index is stored as the tag so onClick can find which itemCounts slot to
            // change.
            reduce.setTag(i);
            reduce.setOnClickListener(this);
            ImageView plus = (ImageView) view.findViewById(R.id.image_plus);
            plus.setTag(i);
            plus.setOnClickListener(this);

            subclassLayout.addView(view);
        }
    }

    public CashCoupon findBestCashCoupon() {
        // Picks the eligible coupon with the largest amount. Eligible means minUseAmount at most
        // the discountable total and status 1. On equal amounts the earlier coupon stays, since
        // only a strictly larger amount replaces it. Returns null when none qualify.
        int discountableTotal = getDiscountableTotal();
        CashCoupon bestCashCoupon = null;
        for (CashCoupon coupon : discountInfo.cashCouponList) {
            if (coupon.minUseAmount <= discountableTotal && coupon.status == 1) {
                if (null == bestCashCoupon) {
                    bestCashCoupon = coupon;
                } else if (coupon.amount > bestCashCoupon.amount) {
                    bestCashCoupon = coupon;
                }
            }
        }
        return bestCashCoupon;
    }

    @Override
    public void onCouponSelected(CashCoupon coupon, Supplier supplier, TextView button) {
        // A null coupon means "no coupon"; in both cases the total is redrawn with the new choice.
        selectedCoupon = coupon;
        if (null == coupon) {
            cashCouponText.setText("不使用代金券");
        } else {
            cashCouponText.setText(CommonUtils.formatPrice(coupon.amount) + "元代金券");
        }
        updateTotalView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.image_plus:
                // Reads the row index from the tag set in refreshSubclassList.
                final int index = Integer.valueOf(view.getTag().toString());
                // Stock is checked before incrementing, then postage is fetched again because
                // weight depends on the total count.
                if (checkStock(index)) {
                    itemCounts[index] += 1;
                    EditText countEdit1 = countEdits[index];
                    countEdit1.setText("" + itemCounts[index]);
                    requestPostage();
                }
                break;
            case R.id.image_reduce:
                final int position = Integer.valueOf(view.getTag().toString());
                // Going from 1 to 0 removes the variant, so it asks first; on confirm the row is
                // dropped by rebuilding the list.
                if (itemCounts[position] <= 1) {
                    final TextAlertDialog dialog = new TextAlertDialog(this).build().setContent("确定要删除该规格吗?").setSureText("确定");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemCounts[position] -= 1;
                            refreshSubclassList();
                            requestPostage();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    itemCounts[position] -= 1;
                    EditText countEdit2 = countEdits[position];
                    countEdit2.setText("" + itemCounts[position]);
                    requestPostage();
                }
                break;
            case R.id.btn_submit:
                // The agreement box must be ticked before any other submit check runs.
                if (!agreementCheckBox.isChecked()) {
                    showTips("需要确认选择购买协议哦");
                    break;
                }
                if (checkSubmitConditions()) {
                    submitOrder();
                }
                break;
            case R.id.ll_address_detail:
                Intent intent2 = new Intent(SubmitOrderActivity.this, ChooseAddressActivity.class);
                intent2.putExtra("address", address);
                // The current address is passed so the chooser can show it; the result returns
                // under request code 2.
                startActivityForResult(intent2, 2);
                break;

            case R.id.txt_add_address:
                Intent intent3 = new Intent(SubmitOrderActivity.this, AddressActivity.class);
                startActivityForResult(intent3, 3);
                break;
            case R.id.txt_connect:
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("head", groupon.post.headPic);
                // The post's user id is passed as a string chat name.
                intent.putExtra("chatName", groupon.post.userId + "");
                intent.putExtra("nickName", groupon.post.nickname);
                intent.putExtra("title", groupon.post.title);
                go(intent);
                break;

            case R.id.txt_agreement:
                go(new Intent(this, WebActivity.class).putExtra("url", "http://m.store.example/support/special-clause.html"));
                break;

            case R.id.txt_add_id:
                Intent intent4 = new Intent(SubmitOrderActivity.this, BindingIdActivity.class);
                // Both ID screens return under request code 4, handled in onActivityResult.
                intent4.putExtra("extra_resource_type", 4);
                startActivityForResult(intent4, 4);
                break;
            case R.id.txt_id_detail:
                Intent intent5 = new Intent(SubmitOrderActivity.this, ManageIdActivity.class);
                intent5.putExtra("source", 1);
                startActivityForResult(intent5, 4);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateUI(Object data, int resId, int code) {
        // Each block matches one request code; code 1 is success, and other codes mean data holds
        // a message string shown as a tip.
        if (HostSet.GET_DISCOUNT_INFO.getCode() == resId && 1 == code) {
            discountInfo = (GetDiscountInfoResult) data;
            // The invite section and its text watcher are set up only when the server allows
            // invite codes.
            if (itemType != 4 && discountInfo.isCanUseInviteCode) {
                inviteLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.image_invite_line).setVisibility(View.VISIBLE);
                addInviteCodeWatcher();
            } else {
                inviteLayout.setVisibility(View.GONE);
                findViewById(R.id.image_invite_line).setVisibility(View.GONE);
            }
            if (itemType != 4 && discountInfo.cashCouponList.size() > 0) {
                discountLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.view_discount_line).setVisibility(View.VISIBLE);
                // The best coupon is chosen automatically once discount info arrives, and tapping
                // the row later opens the popup to change it.
                onCouponSelected(findBestCashCoupon(), null, null);
                discountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCashCouponDialog();
                    }
                });

            } else {
                discountLayout.setVisibility(View.GONE);
                findViewById(R.id.view_discount_line).setVisibility(View.GONE);
            }
        }
        if (HostSet.CREATE_POST_ORDER.getCode() == resId) {
            dismissProgress();
            if (code == 1) {
                CreatePostOrderResult result = (CreatePostOrderResult) data;
                Intent intent = new Intent(this, ConfirmOrderActivity.class);
                // The activity finishes before the confirm screen opens, so going back skips this
                // form. The flag tells the confirm screen that an ID is still needed.
                intent.putExtra("extra_id", result.payment.id);
                intent.putExtra("extra_item_type", itemType);
                intent.putExtra("extra_is_need_id", groupon.post.isNeedIdCard && idNumber == null);
                finish();
                go(intent);
            } else {
                showTips((String) data);
            }
        }
        if (HostSet.GET_POSTAGE.getCode() == resId) {
            if (1 == code) {
                EasyMap temp = (EasyMap) data;
                // A reply without a postage value gives 0.
                postage = temp.getInt("postage", 0);
                updatePostageView();
            } else {
                showTips((String) data);
            }
        }
        if (HostSet.IS_VALID_INVITE_CODE.getCode() == resId) {
            if (1 == code) {
                EasyMap temp = (EasyMap) data;
                // The server's answer replaces any earlier result, and the total is redrawn so the
                // invite discount appears or disappears.
                inviteCodeValid = temp.getBoolean("is_valid");
                updateTotalView();
            } else {
                showTips((String) data);
            }
        }
        if (HostSet.FIND_CASH_COUPON_RULES.getCode() == resId) {
            if (1 == code) {
                rules = (GetRulesResult) data;
            }
        }
        if (HostSet.CHECK_FIRST_ORDER.getCode() == resId && 1 == code) {
            EasyMap temp = (EasyMap) data;
            String tip = temp.getString("msg");
            if (!TextUtils.isEmpty(tip)) {
                // Set only once a non-empty message arrives. The total is then recomputed with
                // international postage deducted per unit.
                hasFirstOrderTip = true;
                TextView tipText = (TextView) findViewById(R.id.txt_order_tip);
                tipText.setText(tip);
                tipText.setVisibility(View.VISIBLE);
                updateTotalView();
            }
        }
    }

    /**
     * Read by updateTotalView and getDiscountableTotal; while false, no first-order deduction
     * applies.
     */
    private boolean hasFirstOrderTip = false; //首单优惠提示
}
