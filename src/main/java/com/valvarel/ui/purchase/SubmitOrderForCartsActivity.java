/*
 * Runs the checkout screen for cart goods grouped by supplier, from quantities and shipping
 * choices through to creating the payment order. mainCode reads the cart from the intent and seeds
 * per-supplier maps for tax channel type and panel expansion. It then starts requests for
 * addresses, postage rules, VIP discount, order amounts and discounts. Every response comes back
 * through updateUI, which stores it in a field and then rebinds rows or recomputes totals. A
 * successful order-amount response triggers the coupon-info request, whose handler picks default
 * coupons. A discount-amount response triggers a fresh order-amount request. onItemBind renders
 * each supplier row from this shared state.
 */
package com.valvarel.ui.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.SimpleListAdapter;
import com.valvarel.model.Address;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.Discount;
import com.valvarel.model.IDNumber;
import com.valvarel.model.InternationalPostageRule;
import com.valvarel.model.OrderAmount;
import com.valvarel.model.Supplier;
import com.valvarel.model.User;
import com.valvarel.model.VipDiscount;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.result.CalculationOrderAmountForCartResult;
import com.valvarel.model.result.CheckIdCardNumResult;
import com.valvarel.model.result.CreatePostOrderResult;
import com.valvarel.model.result.GetDiscountAmountResult;
import com.valvarel.model.result.GetDiscountInfoResult;
import com.valvarel.model.result.GetDiscountResult;
import com.valvarel.model.result.GetVipDiscountResult;
import com.valvarel.model.result.InternationalPostageRuleByIdsResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.mine.AddressActivity;
import com.valvarel.ui.mine.BindingIdActivity;
import com.valvarel.ui.mine.ChooseAddressActivity;
import com.valvarel.ui.mine.DiscountChooseActivity;
import com.valvarel.ui.mine.ManageIdActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CouponRulesPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SubmitOrderForCartsActivity extends BaseActivity implements SimpleListAdapter.OnListItemBindListener, CouponRulesPopup.CouponSelectListener {

    /**
     * Receiving address: the default or last one from the address response, or one returned by the
     * choose/add screens. While null, the add-address prompt shows and validateSubmit blocks
     * submission.
     */
    private Address address;
    /**
     * ID number used when needIdCard is 1: copied from the address or set after a successful
     * server check. Editing sets it to an empty string, so submission is blocked until the new
     * value is saved and verified.
     */
    private String idCardNum;
    /**
     * ID record used when needIdCard is 3: the default entry from the cached list, otherwise its
     * first entry, or one returned by the bind/manage ID screens.
     */
    private IDNumber idNumber;

    /**
     * Comes from the intent, one entry per supplier. The plus/minus buttons change good quantities
     * in place, and every request body is rebuilt from this list.
     */
    private ArrayList<CartItem> cartItems;
    /**
     * The same CartItem objects as cartItems, used as adapter data, so onItemBind reads a row's
     * item by its index.
     */
    private List<Object> items;
    private SimpleListAdapter adapter;
    private ListView listView;
    private TextView receiverNameText, addressText, addIdText, idDetailText, idText, totalPriceText
            , discountFeeText, cardNumText, cardDetailText  ,saveFeeText;
    private View idDetailLayout;
    private View editIdLayout;
    private TextView addAddressText;
    private LinearLayout addressLayout;
    private TextView saveIdText, vipDetailText, vipDiscountFeeText;
    private EditText idEdit;
    private EditText remarkEdit;
    private ImageView editIdImage;
    private CheckBox agreeCheckBox, vipCheckBox;
    private RelativeLayout cardLayout, vipDiscountLayout;

    private Dialog taxDialog, serviceDialog;

    /**
     * Holds at most one coupon per supplier. It is cleared on every successful order-amount
     * response and refilled by loadCouponSelections. getAvailableCoupons keeps one coupon from
     * being offered to two suppliers.
     */
    private HashMap<Supplier, GetDiscountInfoResult.CashCoupon> selectedCoupons = new HashMap(); // 已选择的优惠券
    private ArrayList<Discount> discounts;  // 用户所有代金券
    /**
     * Its id is sent with amount calculation and submission. Its amount is subtracted once from
     * the order total and is overwritten by the discount-amount response.
     */
    private Discount selectedDiscount;  // 已选中的代金券

    /**
     * Defaults to 2, can be replaced by an intent extra, and is sent unchanged as "origin" when
     * the order is created.
     */
    private int origin = 2;
    /**
     * Passed to amount calculation and order creation. A value of 1 labels the official-postage
     * line one way and any other value labels it as a service fee.
     */
    private int orderType = 1;
    private InternationalPostageRuleByIdsResult postageRuleResult;
    /**
     * Seeded to 3 for VIP users and 1 otherwise. getPostageByType maps 2 to 5 to specific postage
     * fields; every other value, 1 included, falls through to subsidy postage.
     */
    private HashMap<Supplier, Integer> taxChannelTypes;   // 转运商品选择的税费方案类型 key:供应商 value:类型
    /**
     * onItemBind unboxes these values directly, so every supplier in cartItems needs an entry;
     * mainCode adds one for each.
     */
    private HashMap<Supplier, Boolean> channelSelected;   // 转运商品是否展开 key:供应商 value:是否展开 true, false
    private CalculationOrderAmountForCartResult orderAmountResult; // 运费信息, 和税费, 服务费信息, 是否需要收货人身份信息
    private List<String> sourceTags = new ArrayList<>();
    private GetDiscountInfoResult discountInfo; // 优惠券信息
    private GetDiscountAmountResult discountAmountResult; // 代金券金额信息
    private View weightGuideView;
    private VipDiscount vipDiscount;
    private boolean userVipDiscount = false; // 是否选择会员优惠



    /**
     * Rows always show the shop header and goods. Fee, channel, coupon and subtotal views are
     * filled only after orderAmountResult contains this supplier, so rows bound before the
     * calculation response show goods only. Views are reached by index into the holder's text,
     * image and other lists, which the adapter builds from the id array passed in updateUI.
     */
    @Override
    public void onItemBind(SimpleListAdapter.ListItemHolder holder, Object bindingData, int index) {
        final CartItem item = (CartItem) items.get(index);

        final ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(item.supplier.country.getPicUrl(), holder.images.get(0), ViewUtils.defaultOptions);
        holder.texts.get(0).setText(item.supplier.name); // 店铺
        holder.texts.get(1).setText(item.supplier.shippingType == 6 ? "[转运]" // 转运
                : item.supplier.shippingType == 7 ? "[直邮]" : ""); // 直邮
        if(item.supplier.type == 2){
            holder.images.get(4).setVisibility(View.VISIBLE); // 认证标志
        }else {
            holder.images.get(4).setVisibility(View.GONE);
        }
        // The ListView reuses row views, so goods views from a previous binding are removed first;
        // otherwise they would pile up.
        LinearLayout subclass = (LinearLayout) holder.others.get(0);
        subclass.removeAllViews();

        // 商品列表
        for (final CartGood cartGood : item.cartGoodList) {
            View subView = getLayoutInflater().inflate(R.layout.view_submit_cart_item, null);

            final TextView txtSellSide = (TextView) subView.findViewById(R.id.txt_sell_side);
            // Sell side 2 and 3 each show a tag; any other value hides it. The tag's click is
            // handled by the txt_sell_side case in onClick, which opens an explanatory page.
            if (cartGood.sellSide == 2) {
                txtSellSide.setText("第三方商品?");
                txtSellSide.setVisibility(View.VISIBLE);
            } else if (cartGood.sellSide == 3) {
                txtSellSide.setText("会员商品?");
                txtSellSide.setVisibility(View.VISIBLE);
            } else {
                txtSellSide.setVisibility(View.GONE);
            }
            txtSellSide.setOnClickListener(this);

            ImageView imagePic = (ImageView) subView.findViewById(R.id.image_pic);
            loader.displayImage(cartGood.picUrl, imagePic, ViewUtils.defaultOptions);

            TextView txtTitle = (TextView) subView.findViewById(R.id.txt_title);
            TextView txtPrice = (TextView) subView.findViewById(R.id.txt_price);
            TextView txtSubclass = (TextView) subView.findViewById(R.id.txt_subclass);
            final TextView txtNum = (TextView) subView.findViewById(R.id.txt_num);
            txtTitle.setText(cartGood.name);
            txtPrice.setText("¥" + CommonUtils.formatPrice(cartGood.currentPrice));
            txtSubclass.setText(cartGood.specName);


            txtNum.setText(String.valueOf(cartGood.quantity));
            subclass.addView(subView);

            ImageView imagePlus = (ImageView) subView.findViewById(R.id.image_plus); // 加
            ImageView imageReduce = (ImageView) subView.findViewById(R.id.image_reduce); // 减
            // Changes the shared CartGood directly, then asks again for order amounts and
            // discounts, because both depend on quantity. This code sets no upper limit.
            imagePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartGood.quantity++;
                    txtNum.setText(String.valueOf(cartGood.quantity));
                    requestOrderAmount();
                    requestDiscounts();
                }
            });
            imageReduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A quantity of 1 is the floor; pressing minus at 1 does nothing and sends no
                    // request.
                    if (cartGood.quantity > 1) {
                        cartGood.quantity--;
                        txtNum.setText(String.valueOf(cartGood.quantity));
                        requestOrderAmount();
                        requestDiscounts();
                    }
                }
            });
        }
        // Sum of current price times quantity. For example, goods at 1000 with quantity 2 and 500
        // with quantity 1 give 2500 before formatting.
        holder.texts.get(2).setText("¥" + CommonUtils.formatPrice(getItemPrice(item)));   // 商品总价

        // 运费
        final OrderAmount orderAmount = findOrderAmount(item.supplier.id);
        if (orderAmount != null) {
            String postageDescribe = "";
            holder.images.get(2).setVisibility(View.GONE);
            // Builds the suffix after the postage label. Rule type 1 is free everywhere, type 2 is
            // free above a positive threshold, and type 4 adds a help icon and reads its rule
            // list. Any other type leaves the suffix empty.
            if(item.supplier.postageRuleJson != null){

                if(item.supplier.postageRuleJson.type == 1){
                    postageDescribe = "(全场免邮)";
                }else if(item.supplier.postageRuleJson.type == 2 && item.supplier.postageRuleJson.postageFreePrice > 0){
                    postageDescribe = "(满" + CommonUtils.formatPrice(item.supplier.postageRuleJson.postageFreePrice) + "免邮)";
                }else if(item.supplier.postageRuleJson.type == 4){
                    holder.images.get(2).setVisibility(View.VISIBLE);
                    holder.images.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/shipment-rule.html?supplier_id="+item.supplier.getId()));
                        }
                    });
                    // Only rules with no maxAmount (open-ended tiers) are read, and a later one
                    // overwrites an earlier suffix. A non-zero postage shows as a cap; otherwise
                    // minAmount shows as the free-shipping threshold.
                    for(Supplier.PostageRule postageRule : item.supplier.postageRuleJson.postageRuleList){
                        if(postageRule.maxAmount != null){
                            continue;
                        }
                        if(postageRule.postage != null && postageRule.postage != 0){
                            postageDescribe = "(封顶"+CommonUtils.formatPrice(postageRule.postage)+")";
                        }else{
                            postageDescribe = "(满"+CommonUtils.formatPrice(postageRule.minAmount)+"免邮)";
                        }

                    }
                }
            }
            holder.texts.get(11).setText((orderType == 1 ? "官网运费 " : "服务费 ")+postageDescribe);

            holder.texts.get(3).setText("¥" + CommonUtils.formatPrice(orderAmount.officialPostage));               // 官方邮费
            // setFlags replaces every paint flag, anti-aliasing included, which is why
            // anti-aliasing is turned back on right after. The strike-through means the user does
            // not pay official postage.
            holder.texts.get(3).getPaint().setFlags(orderAmount.payOfficialPostage == 1 ? 0 : Paint.STRIKE_THRU_TEXT_FLAG);
            holder.texts.get(3).getPaint().setAntiAlias(true);


            // Country ids 1 and 2 get a tappable delay-info icon; any other country hides it.
            if (item.country.id == 1 || item.country.id == 2) {
                holder.images.get(1).setVisibility(View.VISIBLE);
                holder.images.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/timeout-pay.html"));
                    }
                });
            } else {
                holder.images.get(1).setVisibility(View.GONE);
            }

            // Rebuilt from scratch on each bind, for the same view-reuse reason as the goods
            // container.
            final LinearLayout channelContainer = (LinearLayout) holder.others.get(2);
            channelContainer.removeAllViews();

            // 国际物流

            holder.texts.get(4).setText("国际运费（商品重量" + orderAmount.totalWeight + "克)");

            // Shipping type 6 is the one tagged as transshipment. Only these suppliers get the
            // channel panel, a chosen postage, and coupon handling here and in
            // buildSupplierParams.
            if (item.supplier.shippingType == 6) {
                holder.others.get(1).setVisibility(View.VISIBLE);
                // Unboxes the stored Boolean, so this needs the entry seeded in mainCode.
                if (channelSelected.get(item.supplier)) {
                    holder.others.get(2).setVisibility(View.VISIBLE);
                    holder.images.get(3).setSelected(true);
                } else {
                    holder.others.get(2).setVisibility(View.GONE);
                    holder.images.get(3).setSelected(false);
                }
                holder.images.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the expansion flag and rebinds the whole list, so this row is
                        // drawn again with the panel shown or hidden.
                        channelSelected.put(item.supplier, !channelSelected.get(item.supplier));
                        adapter.notifyDataSetChanged();
                    }
                });
                // Null until the postage-rule response arrives or when no channel matches, and
                // then no option views are added.
                InternationalPostageRuleByIdsResult.Channel channel = findChannel(item.supplier.transshipmentChannelId);
                if (channel != null && orderAmount.optionalTaxChaannelPostage != null) {
                    // For each option the server allows, the first rule with the same id in the
                    // channel becomes one option view. Options without a matching rule are
                    // skipped, and the order follows the server's list.
                    for (final int optionalPostage : orderAmount.optionalTaxChaannelPostage) {
                        for (InternationalPostageRule rule : channel.ruleList) {
                            if (rule.id != optionalPostage) {
                                continue;
                            }
                            View channelView = getLayoutInflater().inflate(R.layout.item_channel, null);
                            channelContainer.addView(channelView);

                            TextView txtName = (TextView) channelView.findViewById(R.id.txt_name);
                            txtName.setText(rule.name);
                            TextView txtPrice = (TextView) channelView.findViewById(R.id.txt_price);
                            // The option id is also used as the tax channel type. For example,
                            // option 3 shows vipPostage and vipWeight.
                            txtPrice.setText(CommonUtils.formatPriceYuan(getPostageByType(optionalPostage, orderAmount)));

                            TextView txtBillingWeight = (TextView) channelView.findViewById(R.id.txt_billing_weight);
                            txtBillingWeight.setText(String.format("重量已抹零，计重%dg", getWeightByType(optionalPostage, orderAmount)));

                            // Marks the option that matches the supplier's current tax channel
                            // type.
                            if (taxChannelTypes.get(item.supplier) == optionalPostage) {
                                View view = channelView.findViewById(R.id.image_select);
                                view.setSelected(true);
                            }

                            // Stores the choice and recalculates. The list is redrawn when the
                            // calculation response arrives, not here.
                            channelView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 数据刷新
                                    taxChannelTypes.put(item.supplier, optionalPostage);
                                    requestOrderAmount();
                                }
                            });
                            break;
                        }
                    }
                }

                // Shows postage for the current type. For the non-VIP default of 1 this is
                // subsidyPostage.
                int postage = getPostageByType(taxChannelTypes.get(item.supplier), orderAmount);
                holder.texts.get(5).setText("¥" + CommonUtils.formatPrice(postage));            // 转运物流运费
                holder.texts.get(5).getPaint().setFlags(orderAmount.payPostage == 1 ? 0 : Paint.STRIKE_THRU_TEXT_FLAG);
                holder.texts.get(5).getPaint().setAntiAlias(true);

            } else {
                holder.others.get(1).setVisibility(View.GONE);
                holder.others.get(2).setVisibility(View.GONE);
            }

            holder.texts.get(6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTaxDialog();
                }
            });    // 税费说明
            // The flags are reset first because a reused view may still have a strike-through from
            // an earlier row.
            holder.texts.get(7).getPaint().setFlags(0);
            holder.texts.get(7).getPaint().setAntiAlias(true);
            // With tax type 1 the amount is shown, struck through unless the user pays it
            // (payTaxFee 1). Any other tax type shows the self-paid text instead of an amount.
            if (orderAmount.payTaxType == 1) {
                holder.texts.get(7).setText("¥" + CommonUtils.formatPrice(orderAmount.taxFee));            // 税费
                if (orderAmount.payTaxFee != 1) {
                    holder.texts.get(7).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else {
                holder.texts.get(7).setText("税费自理");
            }

            holder.texts.get(12).setText("¥" + CommonUtils.formatPrice(orderAmount.serviceFee));
            holder.images.get(5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showServiceDialog();
                }
            });

            holder.texts.get(12).getPaint().setFlags(orderAmount.payServiceFee == 1 ? 0 : Paint.STRIKE_THRU_TEXT_FLAG);
            holder.texts.get(12).getPaint().setAntiAlias(true);

            // The coupon row appears only for transshipment suppliers when coupon info has entries
            // and hasUsableCoupon finds one that fits.
            if (item.supplier.shippingType == 6 && discountInfo != null && discountInfo.cashCouponList.size() > 0) {
                if (hasUsableCoupon(item.supplier)) {
                    holder.others.get(3).setVisibility(View.VISIBLE);
                } else {
                    holder.others.get(3).setVisibility(View.GONE);
                }
            } else {
                holder.others.get(3).setVisibility(View.GONE);
            }

            // Coupon text shows only when the user pays transshipment postage. Otherwise the click
            // listener is removed so a reused row cannot open the picker for a supplier that pays
            // none.
            if (item.supplier.shippingType == 6 && orderAmount.payPostage == 1) {
                holder.texts.get(9).setText(selectedCoupons.containsKey(item.supplier)
                        ? CommonUtils.formatPrice(selectedCoupons.get(item.supplier).amount) + "元代金券"
                        : Html.fromHtml("<font color='#999999'>不使用代金券</font>"));
                holder.texts.get(9).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the TextView along so onCouponSelected can update this label
                        // directly.
                        showCouponPicker(item.supplier, holder.texts.get(9));
                    }
                });
            } else {
                holder.texts.get(9).setOnClickListener(null);
                holder.texts.get(9).setText("无国际运费");
            }

            holder.texts.get(10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/about-order.html#about-coupon"));
                }
            });
            // Quantity and subtotal come from getItemQuantity and getItemTotal, so the subtotal
            // includes paid fees minus any coupon deduction.
            holder.texts.get(8).setText(Html.fromHtml("<font color='#333333'>共" + getItemQuantity(item) + "件，小计</font><font color='#f85a5a'>￥"
                    + CommonUtils.formatPrice(getItemTotal(item))
                    + "</font>"));
        }
    }

    /**
     * 优惠券 弹出窗口
     *
     * @param supplier
     * @param textView
     */
    private void showCouponPicker(Supplier supplier, TextView textView) {
        List<GetDiscountInfoResult.CashCoupon> coupons = getAvailableCoupons(supplier);
        CouponRulesPopup pop = new CouponRulesPopup(this, coupons, this, supplier, textView, selectedCoupons.get(supplier));
        pop.showAtLocation((View) findViewById(R.id.rl_bottom),
                Gravity.CENTER, 0, 0);
    }

    /**
     * 获取供应商可选的优惠券
     *
     * @param supplier
     * @return
     */
    private List<GetDiscountInfoResult.CashCoupon> getAvailableCoupons(Supplier supplier) {
        List<GetDiscountInfoResult.CashCoupon> coupons = new ArrayList<>();
        if (discountInfo != null) {
            OrderAmount orderAmount = findOrderAmount(supplier.id);
            for (GetDiscountInfoResult.CashCoupon coupon : discountInfo.cashCouponList) {
                if (coupon.supplierId != null && coupon.supplierId.intValue() != supplier.id) {
                    continue;
                }
                if (coupon.minUseAmount > 0) {
                    // For example, a type 2 coupon with minimum 3000 is dropped when the chosen
                    // channel's postage is 2500.
                    if (coupon.minUseAmountType == 2){
                        int amount = getPostageByType(taxChannelTypes.get(supplier), orderAmount);
                        if (amount < coupon.minUseAmount) {
                            continue;
                        }
                    } else if (coupon.minUseAmountType == 1){
                        boolean isUsable = false;
                        // Only the first cart item with this supplier id is checked, since the
                        // loop breaks after it whether the check passed or not.
                        for(CartItem cartItem : cartItems){
                            if(cartItem.supplier.id != supplier.id){
                                continue;
                            }
                            if(getItemPrice(cartItem) >= coupon.minUseAmount){
                                isUsable = true;
                            }
                            break;
                        }
                        if(!isUsable){
                            continue;
                        }
                    }else{
                        continue;
                    }
                }
                // A coupon already picked is offered only to the supplier holding that same
                // object. This keeps one coupon from covering two suppliers while still letting
                // the holder see its own choice.
                if (selectedCoupons.containsValue(coupon)) {
                    if (selectedCoupons.containsKey(supplier) && selectedCoupons.get(supplier) == coupon) {
                        coupons.add(coupon);
                    }
                } else {
                    coupons.add(coupon);
                }
            }
        }
        return coupons;
    }

    /**
     * 是否有可以用优惠券
     *
     * @param supplier
     * @return
     */
    private boolean hasUsableCoupon(Supplier supplier) {
        if (discountInfo != null && !CommonUtils.isListEmpty(discountInfo.cashCouponList)) {
            OrderAmount orderAmount = findOrderAmount(supplier.id);
            for (GetDiscountInfoResult.CashCoupon coupon : discountInfo.cashCouponList) {
                if (coupon.supplierId != null && coupon.supplierId.intValue() != supplier.id) {
                    continue;
                }
                if (coupon.minUseAmount > 0) {
                    if (orderAmount == null) {
                        continue;
                    }
                    if (coupon.minUseAmountType == 2){
                        int amount = getPostageByType(taxChannelTypes.get(supplier), orderAmount);
                        if (amount < coupon.minUseAmount) {
                            continue;
                        }
                    }else if(coupon.minUseAmountType == 1){
                        boolean isUsable = false;
                        for(CartItem cartItem : cartItems){
                            if(cartItem.supplier.id != supplier.id){
                                continue;
                            }
                            if(getItemPrice(cartItem) >= coupon.minUseAmount){
                                isUsable = true;
                            }
                            break;
                        }
                        if(!isUsable){
                            continue;
                        }
                    } else{
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 按税费方案类型获取运费  2普通运费 3会员运费 4BC普通运费 5BC会员运费 其他补贴运费
     */
    private int getPostageByType(int type, OrderAmount orderAmount) {
        return type == 2 ? orderAmount.commonPostage
                : type == 3 ? orderAmount.vipPostage
                : type == 4 ? orderAmount.bcCommonPostage
                : type == 5 ? orderAmount.bcVipPostage
                : orderAmount.subsidyPostage;
    }

    /**
     * 按税费方案类型获取计费重量  2普通 3会员 4BC普通 5BC会员 其他补贴
     */
    private int getWeightByType(int type, OrderAmount orderAmount) {
        return type == 2 ? orderAmount.commonWeight
                : type == 3 ? orderAmount.vipWeight
                : type == 4 ? orderAmount.bcCommonWeight
                : type == 5 ? orderAmount.bcVipWeight
                : orderAmount.subsidyWeight;
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {

        hideActionbar();
        setContentView(R.layout.activity_submit_order_for_carts);

        // The weight guide is hidden at first and made visible at the end only on first use.
        // Tapping it hides it and records that it was seen.
        weightGuideView = findViewById(R.id.weight_guide);
        weightGuideView.setVisibility(View.GONE);
        weightGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weightGuideView.setVisibility(View.GONE);
                SharedPrefs.setWeightGuideShown(SubmitOrderForCartsActivity.this, true);
            }
        });

        Intent intent = getIntent();
        // The cart extra is required; the seeding loop below iterates it without a null check.
        cartItems = (ArrayList<CartItem>) intent.getSerializableExtra("extra_cart_goods");
        origin = intent.getIntExtra("extra_origin", 2);
        orderType = intent.getIntExtra("extra_order_type", 1);
        // Without this extra the list stays empty, and submitOrder then sends an empty string as
        // the source tag.
        if (intent.hasExtra("extra_source_tag")) {
            sourceTags = intent.getStringArrayListExtra("extra_source_tag");
        }
        findViewById(R.id.image_close).setOnClickListener(this);
        findViewById(R.id.includ_riskF).setOnClickListener(this);
        findViewById(R.id.image_risk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRiskTip();
            }
        });
        findViewById(R.id.image_back).setOnClickListener(this);  // 返回

        saveFeeText = (TextView) findViewById(R.id.txt_save_fee);

        // Header and footer are added before any adapter is set, which older ListView versions
        // require. The adapter itself is only created on the first successful order-amount
        // response.
        listView = (ListView) findViewById(R.id.lv_list);
        View header = getLayoutInflater().inflate(R.layout.view_submit_goods_header, null);
        View footer = getLayoutInflater().inflate(R.layout.view_submit_goods_footer, null);
        listView.addHeaderView(header);
        listView.addFooterView(footer);

        vipDiscountLayout = (RelativeLayout) footer.findViewById(R.id.rl_vip_discount);
        agreeCheckBox = (CheckBox) footer.findViewById(R.id.checkbox);
        agreeCheckBox.setText(String.format("本人接受%s", getString(R.string.app_name)));
        vipCheckBox = (CheckBox) footer.findViewById(R.id.check_vip);
        // Checking the box only recomputes totals locally and hides the VIP detail text. The
        // choice reaches the server as the "ts" flag in submitOrder.
        vipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userVipDiscount = isChecked;
                vipDetailText.setVisibility(userVipDiscount ? View.GONE : View.VISIBLE);
                refreshTotals();
            }
        });
        vipDetailText = (TextView) footer.findViewById(R.id.txt_vip_detail);
        vipDiscountFeeText = (TextView) footer.findViewById(R.id.txt_vip_discount_fee);

        addIdText = (TextView) header.findViewById(R.id.txt_add_id);
        addIdText.setOnClickListener(this);
        idDetailText = (TextView) header.findViewById(R.id.txt_id_detail);
        idDetailText.setOnClickListener(this);
        addAddressText = (TextView) header.findViewById(R.id.txt_add_address);
        header.findViewById(R.id.txt_add_address).setOnClickListener(this);
        receiverNameText = (TextView) header.findViewById(R.id.txt_name_phone);
        addressText = (TextView) header.findViewById(R.id.txt_address);
        addressLayout = (LinearLayout) header.findViewById(R.id.ll_address_detail);
        addressLayout.setOnClickListener(this);

        editIdLayout = header.findViewById(R.id.rl_edit_id);
        idDetailLayout = header.findViewById(R.id.rl_id_detail);
        saveIdText = (TextView) header.findViewById(R.id.txt_save_id);
        saveIdText.setOnClickListener(this);
        idText = (TextView) header.findViewById(R.id.txt_id);
        idEdit = (EditText) header.findViewById(R.id.edit_id);
        // Saving is enabled only while the ID field has text.
        idEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (TextUtils.isEmpty(s)) {
                    saveIdText.setEnabled(false);
                } else {
                    saveIdText.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editIdImage = (ImageView) header.findViewById(R.id.image_edit_id);
        editIdImage.setOnClickListener(this);

        remarkEdit = (EditText) footer.findViewById(R.id.edit_remark);
        footer.findViewById(R.id.txt_user_agreement).setOnClickListener(this);
        footer.findViewById(R.id.txt_buy_agreement).setOnClickListener(this);
        footer.findViewById(R.id.txt_retail_agreement).setOnClickListener(this);
        cardNumText = (TextView) footer.findViewById(R.id.txt_card_num);
        cardDetailText = (TextView) footer.findViewById(R.id.txt_card_detail);
        cardDetailText.setVisibility(View.GONE);
        discountFeeText = (TextView) footer.findViewById(R.id.txt_discount_fee);
        discountFeeText.setVisibility(View.GONE);
        cardLayout = (RelativeLayout) footer.findViewById(R.id.rl_card);
        cardLayout.setOnClickListener(this);
        cardDetailText = (TextView) footer.findViewById(R.id.txt_card_detail);
        totalPriceText = (TextView) findViewById(R.id.txt_total_count_price);

        items = new ArrayList<>();

        // Created before any request, so onItemBind and the amount requests never see a supplier
        // without entries.
        taxChannelTypes = new HashMap<>();
        channelSelected = new HashMap<>();

        List<EasyMap> goodsList = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        User user = getCurrentUser();
        for (CartItem item : cartItems) {
            items.add(item);
            // VIP users start on type 3 and others on type 1. A later VIP response can switch a
            // supplier back to 1 when its subsidy postage is cheaper.
            if (user.isVip()) {
                taxChannelTypes.put(item.supplier, 3);                   // 默认会员商税
            } else {
                taxChannelTypes.put(item.supplier, 1);                   // 默认普通商税
            }
            // The stored preference decides whether channel panels start expanded on this visit;
            // disableShowPostage is called right after the loop.
            if (!SharedPrefs.isShowPostage(this)) {                       // 是否默认展开转运方案
                channelSelected.put(item.supplier, false);
            } else {
                channelSelected.put(item.supplier, true);
            }

            // Only suppliers with a channel id are sent in the postage-rule query.
            if (item.supplier.transshipmentChannelId != null) {
                ids.add(item.supplier.transshipmentChannelId);
            }
            for (CartGood good : item.cartGoodList) {
                goodsList.add(EasyMap.call().chainPut("goods_id", good.goodsId)
                        .chainPut("quantity", good.quantity));
            }
        }
        SharedPrefs.disableShowPostage(this);

        EasyMap requestMap = EasyMap.call().chainPut("ids", ids).chainPut("support_BC", 1);

        // The progress indicator is dismissed by the order-amount response, among others.
        showProgress(-1);
        RequestManager.getInstance(this).request(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap()); // 获取地址信息
        RequestManager.getInstance(this).request(HostSet.FIND_INTERNATIONAL_POSTAGE_RULES_BY_IDS, InternationalPostageRuleByIdsResult.class, this, requestMap);
        RequestManager.getInstance(this).request(HostSet.GET_VIP_DISCOUNT, GetVipDiscountResult.class, this, EasyMap.call());
        requestOrderAmount();
        requestDiscounts(); // 可用代金券

        // Reads the cached ID list and prefers its default entry, otherwise the first. Any read or
        // cast error is swallowed and leaves idNumber null, so the add-ID prompt shows when
        // needIdCard is 3.
        String path = getFilesDir() + "/.com.first/id.cache";
        try {
            List<IDNumber> numbers = (List<IDNumber>) FileUtils.readObjectFromPath(path);
            if (numbers != null && numbers.size() > 0) {
                for (IDNumber number : numbers) {
                    if (number.isDefault == 1) {
                        idNumber = number;
                        break;
                    }
                }
                if (idNumber == null) {
                    idNumber = numbers.get(0);
                }
            }
        } catch (Exception e) {
        }

        // The weight guide takes priority. The risk tip appears only once the guide has been seen
        // and the tip itself has not.
        if (!SharedPrefs.isWeightGuideShown(this)) {
            weightGuideView.setVisibility(View.VISIBLE);
        } else if (!SharedPrefs.isZhiyoufengxianShown(this)) {
            showRiskTip();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            address = (Address) data.getSerializableExtra("address");
            updateAddressViews();
            updateIdCardViews();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            address = (Address) data.getSerializableExtra("address");
            updateAddressViews();
            updateIdCardViews();
        }
        if (requestCode == 4 && resultCode == RESULT_OK) {
            idNumber = (IDNumber) data.getSerializableExtra("id_number");
            updateIdCardViews();
        }
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // A missing id arrives as -1 and is ignored. A chosen discount fetches its amount, and
            // that response ends the progress indicator.
            int id = data.getIntExtra("id", -1);
            if (id > 0) {
                showProgress(-1);
                selectedDiscount = findDiscountById(id); // 记录选择代金券
                refreshDiscountAmount();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (weightGuideView.isShown()) {
            weightGuideView.setVisibility(View.GONE);
            SharedPrefs.setWeightGuideShown(this, true);
        } else {
            reportLeave();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.image_back:
                reportLeave();
                finish();
                break;
            case R.id.image_close:
            case R.id.includ_riskF:
                SharedPrefs.setZhiyoufengxianShown(this);
                findViewById(R.id.includ_riskF).setVisibility(View.GONE);
                break;
            case R.id.ll_address_detail:
                Intent addressIntent = new Intent(SubmitOrderForCartsActivity.this, ChooseAddressActivity.class);
                addressIntent.putExtra("address", address);
                startActivityForResult(addressIntent, 2);
                break;
            case R.id.txt_add_address:
                Intent addIntent = new Intent(SubmitOrderForCartsActivity.this, AddressActivity.class);
                startActivityForResult(addIntent, 3);
                break;
            case R.id.txt_add_id:
                Intent bindingIntent = new Intent(SubmitOrderForCartsActivity.this, BindingIdActivity.class);
                bindingIntent.putExtra("extra_resource_type", 4);
                startActivityForResult(bindingIntent, 4);
                break;
            case R.id.txt_id_detail:
                Intent addPageIntent = new Intent(SubmitOrderForCartsActivity.this, ManageIdActivity.class);
                addPageIntent.putExtra("source", 1);
                startActivityForResult(addPageIntent, 4);
                break;
            case R.id.image_edit_id:
                idDetailLayout.setVisibility(View.GONE);
                editIdLayout.setVisibility(View.VISIBLE);
                // Needs idCardNum to be non-null; it is set when an address with an ID number is
                // shown. The field is cleared so validateSubmit rejects until a new number is
                // saved and verified.
                idEdit.setText(idCardNum);
                idEdit.setSelection(idCardNum.length());
                idEdit.requestFocus();
                idCardNum = "";
                break;
            case R.id.txt_save_id:

                // The entered text is only checked here. idCardNum is updated in updateUI when the
                // check succeeds.
                showProgress(-1);
                EasyMap checkRequestMap = new EasyMap();
                checkRequestMap.put("id_card_num", idEdit.getText().toString().trim());
                RequestManager.getInstance(this).request(HostSet.CHECK_ID_CARD_NUM, CheckIdCardNumResult.class, this, checkRequestMap);

                break;
            case R.id.txt_sell_side:
                Intent sellSideIntent = new Intent(SubmitOrderForCartsActivity.this, WebActivity.class);
                sellSideIntent.putExtra("url", "http://m.shop.example/support/about-goods.html#third-party");
                go(sellSideIntent);
                break;
            case R.id.txt_submit:
                // The agreement check comes first, and then validateSubmit checks address, amounts
                // and ID. The submit listener is attached only after the first successful
                // order-amount response.
                if (!agreeCheckBox.isChecked()) {
                    showTips("需要确认选择购买协议哦");
                    return;
                }
                if (validateSubmit()) {
                    submitOrder();
                }
                break;
            case R.id.txt_user_agreement:
                Intent intent = new Intent();
                intent.setClass(this, WebActivity.class);
                intent.putExtra("url", "http://api.shop.example/app-site/protocol.html");
                go(intent);
                break;
            case R.id.txt_buy_agreement:
                go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/special-clause.html"));
                break;
            case R.id.txt_retail_agreement:
                go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/after-sales.html"));
                break;
            case R.id.rl_card:
                Intent cardIntent = new Intent(SubmitOrderForCartsActivity.this, DiscountChooseActivity.class);
                // discounts may still be null if the discount list has not arrived yet.
                cardIntent.putExtra("extra_data", discounts);
                startActivityForResult(cardIntent, 5);
                break;
            case R.id.txt_tax_name:
                go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/about-clearance.html#tariff"));
                break;
            case R.id.txt_more:
                go(new Intent(SubmitOrderForCartsActivity.this, WebActivity.class).putExtra("url", "http://m.shop.example/support/about-clearance.html#tariff"));
                // 跳转后同时关闭税费弹窗
            case R.id.image_dialog_close:
                taxDialog.hide();
                break;
        }
    }

    @Override
    public void updateUI(Object result, int type, int resultCode) {
        if (HostSet.GET_VIP_DISCOUNT.getCode() == type && 1 == resultCode) {
            vipDiscount = ((GetVipDiscountResult) result).vipDiscount;
            // The VIP discount row appears only when a discount exists with a positive quantity.
            if (vipDiscount == null || vipDiscount.quantity <= 0) {
                vipDiscountLayout.setVisibility(View.GONE);
            } else {
                vipDiscountLayout.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (HostSet.GET_DISCOUNT_INFO.getCode() == type && 1 == resultCode) {
            discountInfo = (GetDiscountInfoResult) result;
            // Coupon info is requested only after a successful calculation, so default choices are
            // based on current postage.
            loadCouponSelections(); // 加载默认选择优惠券
        }
        if (HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART.getCode() == type) {
            dismissProgress();
            if (1 == resultCode) {   // 成功
                // Every successful recalculation, whether after a quantity, channel or discount
                // change, drops all coupon choices. It then re-requests coupon info, so
                // loadCouponSelections replaces manual choices with defaults.
                selectedCoupons.clear();
                RequestManager.getInstance(this).request(HostSet.GET_DISCOUNT_INFO, GetDiscountInfoResult.class, this, EasyMap.call().chainPut("type", 2));

                orderAmountResult = (CalculationOrderAmountForCartResult) result;
                // For VIP users, a supplier whose subsidy postage is below its VIP postage is
                // moved to type 1. For example, VIP 3000 against subsidy 2500 switches to type 1,
                // so getPostageByType returns 2500. This also overrides a channel the user picked.
                if (getCurrentUser().isVip()) {
                    for (OrderAmount orderAmount : orderAmountResult.orderAmountList) {
                        if (orderAmount.subsidyPostage != null
                                && orderAmount.vipPostage != null
                                && orderAmount.subsidyPostage < orderAmount.vipPostage) {

                            taxChannelTypes.put(findSupplier(orderAmount.supplierId), 1);
                        }
                    }
                }
                // The adapter is created once here, which is why refreshDiscountAmount and
                // loadCouponSelections check it for null.
                if (adapter == null) {
                    adapter = new SimpleListAdapter(SubmitOrderForCartsActivity.this,
                            items, R.layout.view_submit_goods_item, new int[]{R.id.image_country, R.id.image_delay,
                            R.id.image_government_postage_tip, R.id.image_show_postage, R.id.image_auth, R.id.image_service_tip, R.id.ll_subclass, R.id.rl_transport, R.id.view_transport_channel,
                            R.id.rl_discount, R.id.txt_source, R.id.txt_sale_tip, R.id.txt_good_total_price, R.id.txt_gov_delivery, R.id.txt_weight, R.id.txt_transport_delivery,
                            R.id.txt_tax_tip, R.id.txt_tax, R.id.txt_subtotal, R.id.txt_cash_coupon, R.id.txt_deliver_cashcoupon_tip
                            , R.id.txt_gov_name, R.id.txt_service}, this);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                updateIdCardViews();
                refreshTotals();
                findViewById(R.id.txt_submit).setOnClickListener(SubmitOrderForCartsActivity.this);
            } else {
                showTips(result.toString());
            }
        }

        if (HostSet.FIND_INTERNATIONAL_POSTAGE_RULES_BY_IDS.getCode() == type) {   // 获取运输方案
            if (1 == resultCode) {
                postageRuleResult = (InternationalPostageRuleByIdsResult) result;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                showTips(result.toString());
            }
        }

        if (HostSet.CREATE_PAYMENT_ORDER.getCode() == type) {
            dismissProgress();
            if (resultCode == 1) {
                // On success, posts an event so the cart reloads, closes this screen and opens the
                // confirm screen with the new payment id.
                EventBus.getDefault().post(new EventRequestCart()); // 请求购物车

                CreatePostOrderResult response = (CreatePostOrderResult) result;
                Intent payIntent = new Intent(SubmitOrderForCartsActivity.this, ConfirmOrderActivity.class);
                payIntent.putExtra("extra_id", response.payment.id);
                payIntent.putExtra("extra_item_type", 5);
                payIntent.putExtra("extra_is_need_id", false);
                finish();
                go(payIntent);
            } else {
                showTips((String) result);
            }
        }

        if (HostSet.FIND_DISCOUNTS.getCode() == type) {
            if (resultCode == 1) {
                discounts = ((GetDiscountResult) result).discountList;

                // Counts discounts with type 3, status 1 and useMark 1 as usable. The layout still
                // shows when the list is non-empty but none are usable.
                int count = 0;
                for (Discount discount : discounts) {
                    if (discount.type == 3
                            && discount.status == 1
                            && discount.useMark == 1) {
                        count++;
                    }
                }
                if (discounts.size() > 0) {
                    cardLayout.setVisibility(View.VISIBLE);
                    cardNumText.setVisibility(View.VISIBLE);
                    cardNumText.setText(count + "张可用");

                    // Keeps the earlier choice only while it is still usable by id; otherwise the
                    // first usable discount is chosen by default, and none is chosen if none are
                    // usable.
                    if (selectedDiscount != null && !containsDiscount(selectedDiscount, discounts)) {
                        selectedDiscount = null;
                    }
                    if (selectedDiscount == null) {
                        for (Discount discount : discounts) {   // 默认选择一张可用代金券
                            if (discount.type == 3
                                    && discount.status == 1
                                    && discount.useMark == 1) {
                                selectedDiscount = discount;
                                break;
                            }
                        }
                    }
                } else {
                    selectedDiscount = null;
                    discountAmountResult = null;
                    cardLayout.setVisibility(View.GONE);
                }
            }
            // Runs on failure too, so the row and totals refresh with whatever discount state
            // remains.
            refreshDiscountAmount();
        }

        if (HostSet.GET_DISCOUNT_AMOUNT.getCode() == type) {
            dismissProgress();
            if (resultCode == 1) {
                discountAmountResult = (GetDiscountAmountResult) result;
                // A negative amount leaves the card views and totals untouched. On any success the
                // order amount is recalculated, since that request carries the discount id.
                if (discountAmountResult.discountAmount >= 0) {
                    // Overwrites the amount that getPayableTotal, getSavedTotal and refreshTotals
                    // subtract.
                    selectedDiscount.amount = discountAmountResult.discountAmount;

                    cardNumText.setVisibility(View.GONE);
                    cardDetailText.setVisibility(View.VISIBLE);
                    cardDetailText.setText(selectedDiscount.saleActivityName);

                    discountFeeText.setVisibility(View.VISIBLE);
                    discountFeeText.setText("为您节省￥" + CommonUtils.formatPrice(discountAmountResult.discountAmount));

                    refreshTotals();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                requestOrderAmount(); // 再次刷新
            } else {
                showTips(result.toString());
            }
        }
        if (HostSet.CHECK_ID_CARD_NUM.getCode() == type) {
            dismissProgress();
            if (resultCode == 1) {
                CheckIdCardNumResult response = (CheckIdCardNumResult) result;
                // The number is read from the edit field again when the result arrives; a failed
                // check keeps the edit layout open and shows a tip.
                if (response.checkResult) {
                    idCardNum = idEdit.getText().toString().trim();
                    idText.setText(idCardNum);
                    editIdLayout.setVisibility(View.GONE);
                    idDetailLayout.setVisibility(View.VISIBLE);

                } else {
                    showTips("因海关清关需要，请填写并保存收货人身份证号");
                }
            } else {
                showTips(result.toString());
            }
        }
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == type && resultCode == 1) {
            UserAddressInfosResult result1 = (UserAddressInfosResult) result;
            List<Address> addresses = result1.list;
            // Prefers the address marked default and otherwise takes the last one. With an empty
            // or null list, address keeps its previous value.
            if (addresses != null && addresses.size() > 0) {
                for (Address addres : addresses) {
                    if (addres.isDefault == 1) {
                        address = addres;
                        break;
                    }
                }
                if (address == null) {
                    address = addresses.get(addresses.size() - 1);
                }
            }

            updateAddressViews();
            updateIdCardViews();
        }
    }

    @Override
    public void onCouponSelected(GetDiscountInfoResult.CashCoupon coupon, Supplier supplier, TextView textView) {
        String couponStr;
        if (coupon == null) {
            selectedCoupons.remove(supplier);
            couponStr = "不使用代金券";
        } else {
            selectedCoupons.put(supplier, coupon);
            couponStr = CommonUtils.formatPrice(coupon.amount) + "元代金券";
        }
        textView.setText(couponStr);
        adapter.notifyDataSetChanged();
        refreshTotals();
    }

    /**
     * Built once on first use and reused; its close button dismisses it.
     */
    private void showServiceDialog() {
        if(serviceDialog == null){
            View dialogView = getLayoutInflater().inflate(R.layout.service_dialog, null, false);
            dialogView.findViewById(R.id.image_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serviceDialog.dismiss();
                }
            });
            serviceDialog = new AlertDialog.Builder(this).setView(dialogView).create();
        }
        serviceDialog.show();
    }

    /**
     * Built once and reused. Its close and more-info taps go to this activity's onClick, which
     * hides it through the taxDialog field.
     */
    private void showTaxDialog() {
        if (taxDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.tax_dialog, null, false);
            view.findViewById(R.id.image_dialog_close).setOnClickListener(this);
            TextView textView = (TextView) view.findViewById(R.id.txt_more);
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            textView.getPaint().setAntiAlias(true);//抗锯齿
            textView.setOnClickListener(this);
            taxDialog = new AlertDialog.Builder(SubmitOrderForCartsActivity.this).setView(view).create();
        }
        taxDialog.show();
    }

    private void showRiskTip() {
        findViewById(R.id.includ_riskF).setVisibility(View.VISIBLE);
    }

    private void updateAddressViews() {
        if (address == null) {
            addressLayout.setVisibility(View.GONE);
            addAddressText.setVisibility(View.VISIBLE);

        } else {
            addressLayout.setVisibility(View.VISIBLE);
            addAddressText.setVisibility(View.GONE);
            receiverNameText.setText("收件人: " + address.receiver + "    " + address.receiverPhone);
            addressText.setText("收货地址: " + address.province + address.city + address.district + address.address);
            // Showing a delivery address always hides the self-pickup marker.
            findViewById(R.id.image_self_pickup).setVisibility(View.GONE);
        }
    }

    /**
     * Which ID control shows depends on needIdCard: nothing before amounts arrive, the saved ID
     * record for 3, and an ID typed per address for 1. Any other value leaves the current
     * visibility as it is.
     */
    private void updateIdCardViews() {

        if (orderAmountResult == null) {
            idDetailLayout.setVisibility(View.GONE);
            editIdLayout.setVisibility(View.GONE);
            addIdText.setVisibility(View.GONE);
            idDetailText.setVisibility(View.GONE);
        } else if (orderAmountResult.needIdCard == 3) {
            editIdLayout.setVisibility(View.GONE);
            idDetailLayout.setVisibility(View.GONE);
            if (idNumber == null) {
                addIdText.setVisibility(View.VISIBLE);
                idDetailText.setVisibility(View.GONE);
            } else {
                addIdText.setVisibility(View.GONE);
                idDetailText.setVisibility(View.VISIBLE);
                idDetailText.setText(Html.fromHtml("<font color='#333333'>身份证信息：</font><font color='#999999'>" + idNumber.idCardNum + "</font>"));
            }
        } else if (orderAmountResult.needIdCard == 1) {
            addIdText.setVisibility(View.GONE);
            idDetailText.setVisibility(View.GONE);
            if (address == null || TextUtils.isEmpty(address.idCardNum)) {
                editIdLayout.setVisibility(View.VISIBLE);
                idDetailLayout.setVisibility(View.GONE);
            } else {
                editIdLayout.setVisibility(View.GONE);
                idDetailLayout.setVisibility(View.VISIBLE);
                // Copies the address's ID so validateSubmit passes without the user typing it.
                idCardNum = address.idCardNum;
                idText.setText(idCardNum);
            }
        }
    }

    /**
     * 刷新订单金额
     */
    private void requestOrderAmount() {
        List<EasyMap> goodsList = new ArrayList<>();
        for (CartItem item : cartItems) {
            for (CartGood good : item.cartGoodList) {
                goodsList.add(EasyMap.call().chainPut("goods_id", good.goodsId)
                        .chainPut("quantity", good.quantity));
            }
        }

        if (selectedDiscount == null) {
            RequestManager.getInstance(this).request(HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART, CalculationOrderAmountForCartResult.class,
                    this, orderType, goodsList, buildSupplierParams());
        } else {
            RequestManager.getInstance(this).request(HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART, CalculationOrderAmountForCartResult.class,
                    this, orderType, goodsList, buildSupplierParams(), selectedDiscount.id);
        }
    }

    /**
     * Linear search. Returns null before the postage-rule response or when no channel id matches.
     */
    private InternationalPostageRuleByIdsResult.Channel findChannel(int id) {
        if (postageRuleResult != null) {
            for (InternationalPostageRuleByIdsResult.Channel channel : postageRuleResult.channelList) {
                if (channel.transshipmentChannelId == id) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Returns null before the first successful calculation or when the supplier has no entry.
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
     * Runs only after validateSubmit, so address and orderAmountResult are set and the ID needed
     * for the current needIdCard value is present. Receive info is sent as a JSON string.
     */
    private void submitOrder() {
        showProgress(-1);
        EasyMap receiveInfo = EasyMap.call().chainPut("id", address.getId());
        if (orderAmountResult.needIdCard == 3) {
            receiveInfo.put("id_card_num", idNumber.idCardNum);
        } else if (orderAmountResult.needIdCard == 1) {
            receiveInfo.put("id_card_num", idCardNum);
        }
        EasyMap requestMap = new EasyMap();
        requestMap.put("receive_info", JsonUtils.toJson(receiveInfo));
        requestMap.put("note", remarkEdit.getText().toString().trim());
        if (selectedDiscount != null) {
            requestMap.put("cash_coupon_id", selectedDiscount.id);
        }
        requestMap.put("origin", origin);
        String partner = "";
        if(!TextUtils.isEmpty(partner)) {
            requestMap.put("partner_id", partner);
        }
        requestMap.put("ts", vipDiscount != null && vipDiscount.quantity > 0 && userVipDiscount ? 1 : 0); // 是否使用vip折扣
        Object sourceTagObj = "";
        // One tag is sent as a plain string, and two tags whose second is empty are sent as a
        // one-item list; for example ["a", ""] becomes ["a"]. Any other non-empty list goes as is,
        // and an empty list sends an empty string.
        if (sourceTags.size() == 1) {
            sourceTagObj = sourceTags.get(0);
        } else if (sourceTags.size() > 1) {
            if (sourceTags.size() == 2 && sourceTags.get(1).equals("")) {
                List<String> singleList = new ArrayList<>();
                singleList.add(sourceTags.get(0));
                sourceTagObj = singleList;
            } else {
                sourceTagObj = sourceTags;
            }
        }
        RequestManager.getInstance(this).request(HostSet.CREATE_PAYMENT_ORDER, CreatePostOrderResult.class, this, orderType, requestMap, buildSupplierParams(), buildGoodsParams(), sourceTagObj);
    }

    /**
     * 获取供应商商品总价
     */
    private int getItemPrice(CartItem cartItem) {
        int all = 0;

        for (CartGood good : cartItem.cartGoodList) {
            all += good.currentPrice * good.quantity;
        }
        return all;
    }

    private int getItemQuantity(CartItem cartItem) {
        int all = 0;
        for (CartGood good : cartItem.cartGoodList) {
            all += good.quantity;
        }
        return all;
    }

    /**
     * Goods plus each fee the user pays, minus the supplier coupon capped at transshipment
     * postage. The coupon is skipped when the supplier id appears in the discount-amount result's
     * list. For example, goods 10000, paid postage 3000, paid tax 500 and a 5000 coupon give 10000
     * + 3000 + 500 - 3000 = 10500.
     */
    private int getItemTotal(CartItem cartItem) {
        int price = getItemPrice(cartItem);
        OrderAmount orderAmount = findOrderAmount(cartItem.supplier.id);
        if (orderAmount != null) {
            if (orderAmount.payOfficialPostage == 1) {
                price += orderAmount.officialPostage;
            }
            // Stays 0 for non-transshipment suppliers, so a coupon there deducts nothing.
            int postage = 0;
            if (cartItem.supplier.shippingType == 6) {
                postage = getPostageByType(taxChannelTypes.get(cartItem.supplier), orderAmount);
                if (orderAmount.payPostage == 1) {
                    price += postage;
                }
            }
            if (orderAmount.payTaxType == 1 && orderAmount.payTaxFee == 1) {
                price += orderAmount.taxFee;
            }
            if (orderAmount.payServiceFee == 1) {
                price += orderAmount.serviceFee;
            }
            if (selectedCoupons.containsKey(cartItem.supplier) && !containsDiscountId(cartItem.supplier.id)) {
                price -= Math.min(selectedCoupons.get(cartItem.supplier).amount, postage);
            }
        }
        return price;
    }

    /**
     * Returns null when no cart item has this supplier id.
     */
    private Supplier findSupplier(int supplierId) {
        for (CartItem item : cartItems) {
            if (item.supplier.id == supplierId) {
                return item.supplier;
            }
        }
        return null;
    }

    /**
     * 构建提交的商品信息
     */
    private List<EasyMap> buildGoodsParams() {
        List<EasyMap> goodsList = new ArrayList<>();
        for (CartItem item : cartItems) {
            for (CartGood good : item.cartGoodList) {
                goodsList.add(EasyMap.call().chainPut("goods_id", good.goodsId)
                        .chainPut("quantity", good.quantity));
            }
        }
        return goodsList;
    }

    /**
     * Only transshipment suppliers are sent, each with its current tax channel type and its coupon
     * id when one is chosen.
     */
    private List<EasyMap> buildSupplierParams() {
        List<EasyMap> supplierList = new ArrayList<>();
        for (CartItem item : cartItems) {
            if (item.supplier.shippingType == 6) {
                EasyMap map = EasyMap.call().chainPut("supplier_id", item.supplier.id)
                        .chainPut("tax_channel_type", taxChannelTypes.get(item.supplier));
                if (selectedCoupons.containsKey(item.supplier)) {
                    map.put("cash_coupon_id", selectedCoupons.get(item.supplier).id);
                }
                supplierList.add(map);
            }
        }
        return supplierList;
    }

    /**
     * Returns null when discounts have not loaded or the id is not among them.
     */
    private Discount findDiscountById(int id) {
        if (discounts != null) {
            for (Discount discount : discounts) {
                if (discount.id == id) {
                    return discount;
                }
            }
        }
        return null;
    }

    /**
     * Checks run in order: address, then amounts, then the ID required by needIdCard. A missing
     * order amount fails without any message.
     */
    private boolean validateSubmit() {
        if (address == null) {
            showTips("请输入地址");
            return false;
        }
        if (orderAmountResult == null) {
            return false;
        }
        if (((orderAmountResult.needIdCard == 1 && TextUtils.isEmpty(idCardNum))
                || (orderAmountResult.needIdCard == 3 && idNumber == null))) {
            TextAlertDialog dialog = new TextAlertDialog(this);
            dialog.build().setContent("因海关清关需要，请填写并保存收货人身份证号");
            dialog.getCancelView().setText("我知道了");
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing before the adapter exists. With no discount it refreshes locally; otherwise the
     * server computes the amount for the current suppliers and goods, and the response is handled
     * in updateUI.
     */
    private void refreshDiscountAmount() {
        if (adapter == null) {
            return;
        }
        if (selectedDiscount == null) {
            adapter.notifyDataSetChanged();
            refreshTotals();
            return;
        }

        EasyMap params = EasyMap.call().chainPut("id", selectedDiscount.id);
        RequestManager.getInstance(this).request(HostSet.GET_DISCOUNT_AMOUNT, GetDiscountAmountResult.class, SubmitOrderForCartsActivity.this, params, buildSupplierParams(), buildGoodsParams());
    }

    /**
     * Asks for discounts valid for the current goods; the response goes to the discount-list block
     * of updateUI.
     */
    private void requestDiscounts() {
        RequestManager.getInstance(this).request(HostSet.FIND_DISCOUNTS,
                GetDiscountResult.class, this, buildGoodsParams());
    }

    /**
     * Matches by id, but only among usable discounts (type 3, status 1, useMark 1); null inputs
     * give false.
     */
    private boolean containsDiscount(Discount discount, List<Discount> discounts) {
        if (discount == null) {
            return false;
        }
        if (discounts == null) {
            return false;
        }
        for (Discount discount2 : discounts) {
            if (discount2.type == 3
                    && discount2.status == 1
                    && discount2.useMark == 1) {
                if (discount2.id == discount.id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when there is no discount-amount result or its list is null or empty.
     */
    private boolean containsDiscountId(int discountId) {
        if (discountAmountResult != null && discountAmountResult.list != null && discountAmountResult.list.size() != 0) {
            for (Integer id : discountAmountResult.list) {
                if (id == discountId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * 加载默认选择优惠券
     */
    private void loadCouponSelections() {
        List<Supplier> suppliers = getSortedSuppliers();
        for (Supplier supplier : suppliers) {
            if (supplier.shippingType == 6) {
                List<GetDiscountInfoResult.CashCoupon> coupons = getAvailableCoupons(supplier);
                GetDiscountInfoResult.CashCoupon maxCoupon = null;
                for (GetDiscountInfoResult.CashCoupon coupon : coupons) {
                    if (maxCoupon == null || coupon.amount > maxCoupon.amount) {
                        maxCoupon = coupon;
                    }
                }
                if (maxCoupon != null) {
                    selectedCoupons.put(supplier, maxCoupon);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshTotals();
        }
    }

    /**
     * Keeps transshipment suppliers that pay postage and have an order amount, sorted by VIP
     * postage for VIP users and by subsidy postage otherwise, highest first. Returns an empty list
     * before amounts arrive.
     */
    private List<Supplier> getSortedSuppliers() {
        List<Supplier> suppliers = new ArrayList<>();
        if (orderAmountResult != null) {
            for(Object obj : items){
                CartItem item = (CartItem)obj;
                if(item.supplier.shippingType != 6){
                    continue;
                }
                OrderAmount orderAmount = findOrderAmount(item.supplier.id);
                if(orderAmount != null && orderAmount.payPostage == 1) {
                    suppliers.add(item.supplier);
                }
            }
            Collections.sort(suppliers, new Comparator() {

                int compareByPostage(Supplier supplier1, Supplier supplier2) {
                    OrderAmount orderAmount1 = findOrderAmount(supplier1.id);
                    OrderAmount orderAmount2 = findOrderAmount(supplier2.id);
                    int postage1, postage2;

                    if (getCurrentUser().isVip()) {
                        postage1 = orderAmount1.vipPostage;
                        postage2 = orderAmount2.vipPostage;
                    } else {
                        postage1 = orderAmount1.subsidyPostage;
                        postage2 = orderAmount2.subsidyPostage;
                    }
                    if (postage1 > postage2) {
                        return -1;
                    } else if (postage1 < postage2) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByPostage((Supplier) lhs, (Supplier) rhs);
                }
            });
        }
        return suppliers;
    }

    /**
     * Total quantity across all suppliers, shown in the bottom bar.
     */
    private int countItems() {
        int quantity = 0;
        for (CartItem item : cartItems) {
            quantity += getItemQuantity(item);
        }
        return quantity;
    }

    /**
     * Goods total across all suppliers with no fees, used as the base of the VIP discount.
     */
    private int sumItemPrices() {
        int price = 0;
        for (CartItem item : cartItems) {
            price += getItemPrice(item);
        }
        return price;
    }

    /**
     * The VIP saving is the goods total minus the discount amount, times the percent off, rounded
     * up. For example, goods 10000, discount 1000 and a discount value of 90 give ceil(9000 × 10 /
     * 100) = 900. That saving is subtracted from the payable total and added to the saved total.
     */
    private void refreshTotals() {
        // 订单金额
        int vipDiscountFee = 0;     // 会员折扣价格
        if(vipDiscount != null && vipDiscount.quantity > 0 && userVipDiscount){
            int itemsPrice = sumItemPrices();
            int amountWithoutDiscount = itemsPrice - (selectedDiscount == null ? 0 : selectedDiscount.amount);
            vipDiscountFee = (int)Math.ceil(amountWithoutDiscount * (100-vipDiscount.discount) / 100d);
        }
        vipDiscountFeeText.setText("为您节省￥" + CommonUtils.formatPrice(vipDiscountFee));

        String qty = "共" + countItems() + "件，合计:";
        String price = "¥" + CommonUtils.formatPrice(getPayableTotal() - vipDiscountFee);
        totalPriceText.setText(Html.fromHtml("<font color='#333333'>" + qty + "</font><font color='#f85a5a'>" + price + "</font>"));
        saveFeeText.setText("(已优惠￥" + CommonUtils.formatPrice(getSavedTotal()+vipDiscountFee) + ")");
    }

    /**
     * 获取应支付的总金额，商品价+运费+税费+服务费-优惠券
     */
    private int getPayableTotal() {
        // Sums every supplier subtotal, then subtracts the selected discount once for the whole
        // order.
        int total = 0;
        for (CartItem item : cartItems) {
            total += getItemTotal(item);
        }
        if (selectedDiscount != null) {
            total -= selectedDiscount.amount;
        }
        return total;
    }

    /**
     * 获取节省的总金额，运费优惠券抵扣+代金券
     */
    private int getSavedTotal() {
        // Uses the same coupon cap and exclusion as getItemTotal, so the saved total matches what
        // the subtotals deducted.
        int total = 0;
        OrderAmount orderAmount;
        for (CartItem item : cartItems) {
            orderAmount = findOrderAmount(item.supplier.id);
            if (orderAmount != null) {
                int postage = 0;
                if (item.supplier.shippingType == 6) {
                    postage = getPostageByType(taxChannelTypes.get(item.supplier), orderAmount);
                }
                if (selectedCoupons.containsKey(item.supplier) && !containsDiscountId(item.supplier.id)) {
                    total += Math.min(selectedCoupons.get(item.supplier).amount, postage);
                }
            }
        }
        if (selectedDiscount != null) {
            total += selectedDiscount.amount;
        }
        return total;
    }

    /**
     * Sends a page-leave record with code 1019 and no listener; this screen does not handle its
     * result.
     */
    private void reportLeave(){
        EasyMap easyMap = new EasyMap();
        easyMap.put("code", 1019);
        RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, null, easyMap);
    }
}
