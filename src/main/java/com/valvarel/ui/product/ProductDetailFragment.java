/*
 * Shows the main information panel of a product detail screen hosted by GroupActivity. mainCode
 * reads the product and optional specs from the fragment arguments, binds the views, fires several
 * network requests and fills the static fields. Replies come back through updateUI and fill the
 * sale activities, features, brand, tips and specs popup. A CountdownHandler ticks a promotion
 * timer from the server time every second. EventUpdateProductGoods events from the EventBus update
 * the selected goods, weight and prices.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.Brand;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.ProductSale;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.event.EventUpdateProductGoods;
import com.valvarel.model.result.FindProductFeaturesResult;
import com.valvarel.model.result.FindProductSaleActivityResult;
import com.valvarel.model.result.FindProductTipsResult;
import com.valvarel.model.result.FindRecommendProductsResult;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.model.result.ProductSpecsAndGoodsResult;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.MarqueeView;
import com.valvarel.view.SubclassCartPopup;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ServiceTipsPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProductDetailFragment extends BaseFragment implements OnClickListener {
    private View rootView;
    private RadioGroup picGroup;
    private ViewPager picPager;
    private ImageView activityImage;
    private RelativeLayout promotionLayout;
    private ImageView promotionImage;
    private TextView deadlineTipText;
    private TextView promotionTipText;
    private TextView promotionDayText;
    private TextView promotionHourText;
    private TextView promotionMinuteText;
    private TextView promotionSecondText;

    private TextView titleText;
    private TextView countText;
    private TextView priceText;
    private TextView singlePriceText;
    private TextView saleNoticeText;
    private TextView weightText;
    private RelativeLayout weightServiceLayout;
    private LinearLayout selectedGoodsLayout;
    private TextView selectedGoodsText;
    private TextView serviceText;

    private LinearLayout saleActivityLayout;

    private LinearLayout serviceLayout;
    private LinearLayout supplierLayout;
    private ImageView countryIcon;
    private ImageView authIcon;
    private TextView supplierText;
    private TextView supplierDeliveryText;
    private TextView validProductCountText;

    private LinearLayout askLayout;

    private LinearLayout faqLayout;
    private TextView askText;
    private TextView answerText;

    private TextView subscribeText;

    private LinearLayout brandLayout;
    private LinearLayout brandNameLayout;
    private ImageView brandIcon;
    private TextView brandText;
    private TextView brandValidCountText;
    private TextView brandDescText;
    private ImageView brandExpandIcon;
    /**
     * Starts as true, but toggleBrandDesc only applies a state after the expand icon flips it; the
     * first click therefore collapses the description to two lines.
     */
    private boolean brandDescExpanded = true;

    private ImageView directionIcon;
    private TextView directionText;

    private LinearLayout goodsFeaturesLayout;
    private TextView optionServiceText;
    private TextView groupRuleText;

    /**
     * Product snapshot passed in the arguments under "result"; most methods read product,
     * supplier, country and promotion from it.
     */
    private GetProductResult productResult;
    /**
     * Goods last selected through EventUpdateProductGoods; stays null until such an event matches
     * this product, so the countdown checks it before showing its activity price.
     */
    private ProductGoods productGoods;
    private FindProductTipsResult tipsResult;
    private Brand brand;
    /**
     * Created on the first service click after tipsResult has arrived, then reused for later
     * clicks.
     */
    private ServiceTipsPopup servicePopup;
    /**
     * Optional specs from the "goods_spec" argument or from setSpecsAndGoods; the picture pager is
     * only built while this is non-null.
     */
    private ProductSpecsAndGoodsResult specsResult;
    /**
     * Epoch milliseconds shared with CountdownHandler; -1 until a promotion is present.
     * serverTimeMillis is the moving clock and grows by 1000 on each tick, so the countdown uses
     * server time rather than the device clock.
     */
    long serverTimeMillis = -1, promotionBeginMillis = -1, promotionEndMillis = -1;
    /**
     * Created in mainCode before fillProductData, because fillProductData posts its first message
     * when a promotion exists; onDestroy removes its pending messages.
     */
    private CountdownHandler countdownHandler;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments are read before anything else because requestData and fillProductData both
        // depend on productResult.
        productResult = (GetProductResult) getArguments().getSerializable("result");
        if (getArguments().containsKey("goods_spec")) {
            specsResult = (ProductSpecsAndGoodsResult) getArguments().getSerializable("goods_spec");
        }

        // Order matters: initViews must bind the views before requestData can hide brandLayout and
        // before fillProductData writes text.
        countdownHandler = new CountdownHandler();
        rootView = inflater.inflate(R.layout.fragment_group_detail_info, null);
        initViews(rootView);
        requestData();
        fillProductData();

        return rootView;
    }

    // Updates the promotion countdown and re-posts itself every second until the promotion ends
    private class CountdownHandler extends Handler {
        /**
         * Each tick picks a phase. Before the start it counts down to promotionBeginMillis and
         * shows the session date. Otherwise it counts down to promotionEndMillis and shows the
         * activity price of the selected goods. It then splits the remaining time into zero-padded
         * day, hour, minute and second fields. Finally it advances the clock by one second and
         * schedules the next tick.
         */
        @Override
        public void handleMessage(Message msg) {
            // t is the remaining time in milliseconds for the current phase.
            long t = -1;
            // Before the start, the label shows when the session opens. Calendar.MONTH is
            // zero-based, hence the +1. Minutes are not padded, so 9:05 appears as "9:5".
            if (serverTimeMillis < promotionBeginMillis) {
                t = promotionBeginMillis - serverTimeMillis;
                deadlineTipText.setText("距开启时间:");
                Date beginDate = new Date(promotionBeginMillis);
                Calendar c = Calendar.getInstance();
                c.setTime(beginDate);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DATE);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                promotionTipText.setText(String.format("秒杀活动%d月%d日%d:%d场", month, day, hour, minute));
            } else {
                // The activity price replaces the group price only once a goods has been selected
                // and carries an activityPrice.
                if (productGoods != null && productGoods.activityPrice != null) {
                    priceText.setText(com.valvarel.util.CommonUtils.formatPrice(productGoods.activityPrice));
                }
                t = promotionEndMillis - serverTimeMillis;
                if (t > 0) {
                    ((GroupActivity) mActivity).setCommonSelected(true);
                } else {
                    ((GroupActivity) mActivity).setCommonSelected(true);
                }
                deadlineTipText.setText("距结束时间:");
                promotionTipText.setText("限时活动抢购中");
            }
            // Each field removes the larger units already counted. For example, t = 90061000 gives
            // d = 1, h = 25 - 24 = 1, min = 1501 - 1440 - 60 = 1 and s = 90061 - 86400 - 3600 - 60
            // = 1, which shows as 01 01 01 01.
            long d = t / (24 * 60 * 60 * 1000);
            long h = t / (60 * 60 * 1000) - d * 24;
            long min = t / (60 * 1000) - d * 24 * 60 - h * 60;
            long s = t / 1000 - d * 24 * 60 * 60 - h * 60 * 60 - 60 * min;
            // After the end time, t is negative, so all fields are clamped to zero instead of
            // showing negative values.
            if (t < 0) {
                d = 0;
                h = 0;
                min = 0;
                s = 0;
            }
            promotionDayText.setText(d < 10 ? "0" + d : String.valueOf(d));
            promotionHourText.setText(h < 10 ? "0" + h : String.valueOf(h));
            promotionMinuteText.setText(min < 10 ? "0" + min : String.valueOf(min));
            promotionSecondText.setText(s < 10 ? "0" + s : String.valueOf(s));
            // Ticking continues while the clock is at or before the end; the tick that moves it
            // past the end is the last one scheduled. It reschedules through the field rather than
            // this, using message what = 1, which onDestroy removes.
            if (serverTimeMillis <= promotionEndMillis) {
                serverTimeMillis += 1000;
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    private void initViews(View v) {
        picGroup = (RadioGroup) v.findViewById(R.id.pic_group);
        picPager = (ViewPager) v.findViewById(R.id.view_pager_pic);
        // Makes the picture pager square: its height is set to the screen width, matching the
        // width-sized images from PicPagerAdapter.
        android.view.ViewGroup.LayoutParams params2 = picPager.getLayoutParams();
        params2.height = com.valvarel.util.ViewUtils.getActivityScreenWidth(mActivity);

        activityImage = (ImageView) v.findViewById(R.id.image_activity);
        android.view.ViewGroup.LayoutParams params = activityImage.getLayoutParams();
        // The banner keeps a 75:10 ratio to the screen width; for example, 1080 px wide gives 1080
        // * 10 / 75 = 144 px high.
        params.height = com.valvarel.util.ViewUtils.getActivityScreenWidth(mActivity) * 10 / 75;

        promotionLayout = (RelativeLayout) v.findViewById(R.id.rl_promotion);

        promotionImage = (ImageView) v.findViewById(R.id.image_promotion);

        deadlineTipText = (TextView) v.findViewById(R.id.txt_deadline_tip);

        promotionTipText = (TextView) v.findViewById(R.id.txt_promotion_tip);
        promotionDayText = (TextView) v.findViewById(R.id.txt_promotion_day);
        promotionHourText = (TextView) v.findViewById(R.id.txt_promotion_hour);
        promotionMinuteText = (TextView) v.findViewById(R.id.txt_promotion_minute);
        promotionSecondText = (TextView) v.findViewById(R.id.txt_promotion_second);

        titleText = (TextView) v.findViewById(R.id.txt_title);
        priceText = (TextView) v.findViewById(R.id.txt_price);
        saleNoticeText = (TextView) v.findViewById(R.id.txt_sale_notice);
        countText = (TextView) v.findViewById(R.id.txt_count);
        weightText = (TextView) v.findViewById(R.id.txt_weight);
        weightServiceLayout = (RelativeLayout) v.findViewById(R.id.rl_weight_service);
        // The weight tips panel starts expanded only while the stored flag is unset, and the flag
        // is then set. On later visits it starts collapsed with the down arrow.
        if (SharedPrefs.isWeightErrorShown(mActivity)) {
            weightServiceLayout.setVisibility(View.GONE);
            weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_xia, 0);
        } else {
            weightServiceLayout.setVisibility(View.VISIBLE);
            weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_shang, 0);
            SharedPrefs.setWeightErrorShown(mActivity);
        }
        serviceText = (TextView) v.findViewById(R.id.txt_service);
        selectedGoodsLayout = (LinearLayout) v.findViewById(R.id.ll_selected_goods);
        selectedGoodsText = (TextView) v.findViewById(R.id.txt_selected_goods);

        saleActivityLayout = (LinearLayout) v.findViewById(R.id.ll_product_sale_activity);

        serviceLayout = (LinearLayout) v.findViewById(R.id.ll_service);
        supplierLayout = (LinearLayout) v.findViewById(R.id.ll_supplier);
        countryIcon = (ImageView) v.findViewById(R.id.image_country);
        authIcon = (ImageView) v.findViewById(R.id.image_auth);
        supplierText = (TextView) v.findViewById(R.id.txt_supplier);
        supplierDeliveryText = (TextView) v.findViewById(R.id.txt_supplier_delivery);
        validProductCountText = (TextView) v.findViewById(R.id.txt_valid_product_count);

        askLayout = (LinearLayout) v.findViewById(R.id.ll_ask);

        faqLayout = (LinearLayout) v.findViewById(R.id.ll_faq);
        askText = (TextView) v.findViewById(R.id.txt_ask);
        answerText = (TextView) v.findViewById(R.id.txt_answer);

        subscribeText = (TextView) v.findViewById(R.id.txt_subscribe);

        brandIcon = (ImageView) v.findViewById(R.id.image_brand);
        brandText = (TextView) v.findViewById(R.id.txt_brand);
        brandValidCountText = (TextView) v.findViewById(R.id.txt_brand_valid_product_count);
        brandDescText = (TextView) v.findViewById(R.id.txt_brand_des);
        brandLayout = (LinearLayout) v.findViewById(R.id.ll_brand);
        brandNameLayout = (LinearLayout) v.findViewById(R.id.ll_brand_name);
        brandNameLayout.setOnClickListener(this);
        brandExpandIcon = (ImageView) v.findViewById(R.id.image_brand_expand);

        directionIcon = (ImageView) v.findViewById(R.id.image_direction);
        directionText = (TextView) v.findViewById(R.id.txt_direction);
        v.findViewById(R.id.txt_goto_detail).setOnClickListener(this);

        goodsFeaturesLayout = (LinearLayout) v.findViewById(R.id.ll_goods_features);
        optionServiceText = (TextView) v.findViewById(R.id.txt_option_service);
        groupRuleText = (TextView) v.findViewById(R.id.txt_group_rule);
        groupRuleText.setOnClickListener(this);
        singlePriceText = (TextView) v.findViewById(R.id.txt_single_price);
    }

    /**
     * Fills the views that depend only on productResult. It returns early when productResult is
     * null, so none of the listeners set below are attached in that case.
     */
    private void fillProductData() {
        if (productResult == null) {
            return;
        }

        setupPicPager();

        // The theme banner is shown only when it has a picture URL. The click target is stored in
        // the view tag, and onClick opens JumpActivity with it. Without a target URL the listener
        // is cleared, so the image is not clickable.
        if (productResult.themeActivity != null
                && !TextUtils.isEmpty(productResult.themeActivity.picUrl)) {
            activityImage.setVisibility(View.VISIBLE);
            com.valvarel.util.ViewUtils.displayImage(productResult.themeActivity.picUrl,
                    activityImage);
            if (!TextUtils.isEmpty(productResult.themeActivity.targetUrl)) {
                activityImage.setTag(productResult.themeActivity.targetUrl);
                activityImage.setOnClickListener(this);
            } else {
                activityImage.setOnClickListener(null);
            }
        } else {
            activityImage.setVisibility(View.GONE);
        }

        // Timestamps are parsed once here, and the first tick is sent at once so that the
        // countdown fields do not stay blank for a second.
        if (productResult.promotion != null) {
            promotionLayout.setVisibility(View.VISIBLE);
            serverTimeMillis = com.valvarel.util.CommonUtils.parseTimestamp(productResult.serverTime);
            promotionBeginMillis = com.valvarel.util.CommonUtils.parseTimestamp(productResult.promotion.beginTime);
            promotionEndMillis = com.valvarel.util.CommonUtils.parseTimestamp(productResult.promotion.endTime);
            com.valvarel.util.ViewUtils.displayImage(productResult.promotion.iconUrl,
                    promotionImage);
            countdownHandler.sendEmptyMessage(1);
        } else {
            promotionLayout.setVisibility(View.GONE);
        }

        titleText.setText(productResult.product.name);
        // With a sales count of 0 or less, countText keeps its layout default.
        if (productResult.product.salesCount > 0) {
            countText.setText("已售：" + productResult.product.salesCount);
        }
        singlePriceText.setText(
                "单买价￥" + com.valvarel.util.CommonUtils.formatPrice(productResult.product.totalFee));
        priceText.setText(
                com.valvarel.util.CommonUtils.formatPrice(productResult.product.grouponTotalFee));
        saleNoticeText.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        weightText.setText(String.format("商品重量：%dg/件", productResult.product.weight));
        weightText.setOnClickListener(this);

        supplierLayout.setOnClickListener(this);
        ImageLoader.getInstance().displayImage(productResult.country.getPicUrl(), countryIcon,
                com.valvarel.util.ViewUtils.defaultOptions);
        if (productResult.supplier != null) {
            supplierText.setText(productResult.supplier.getName());
            if (!TextUtils.isEmpty(productResult.supplier.getPostageRule())) {
                supplierDeliveryText.setVisibility(View.VISIBLE);
                supplierDeliveryText
                        .setText("(" + productResult.supplier.getPostageRule() + ")");
            } else {
                supplierDeliveryText.setVisibility(View.GONE);
            }
            // The auth badge is shown only for supplier type 2.
            if (productResult.supplier.type == 2) {
                authIcon.setVisibility(View.VISIBLE);
            } else {
                authIcon.setVisibility(View.GONE);
            }
            // formatCountApprox may return an empty string, in which case the count text is
            // cleared rather than showing a lone unit.
            String count = com.valvarel.util.CommonUtils
                    .formatCountApprox(productResult.supplier.validProductCount);
            if (!TextUtils.isEmpty(count)) {
                validProductCountText.setText(count + "件");
            } else {
                validProductCountText.setText("");
            }
        }

        selectedGoodsLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        // For countries other than ids 1 and 2, the optional service row switches to the tracing
        // icon and label. Otherwise it keeps its layout default.
        if (productResult.country.getId() != 1 && productResult.country.getId() != 2) {
            optionServiceText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.detail_tracing, 0, R.drawable.jifen_next_n, 0);
            optionServiceText.setText("全程跟踪");
        }

        askLayout.setOnClickListener(this);
        // Without a recent FAQ the whole FAQ block is hidden, while askLayout stays clickable.
        if (productResult.lastFAQ != null) {
            askText.setText(productResult.lastFAQ.question);
            answerText.setText(productResult.lastFAQ.answer);
        } else {
            faqLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the asynchronous requests for this product; every reply arrives in updateUI, keyed by
     * the HostSet code. It dereferences productResult.product without the null check that
     * fillProductData makes.
     */
    private void requestData() {
        List<Object> params = new ArrayList<Object>();
        // The same single-element parameter list, holding the product id, is sent to both the sale
        // activity and the features requests.
        params.add(productResult.product.id);
        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_SALE_ACTIVITY,
                FindProductSaleActivityResult.class, this, params);

        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_FEATURES,
                FindProductFeaturesResult.class, this, params);

        // The brand section is loaded only for a product with a brand id, asking for 12
        // recommended products from row 0. Without one, the section is hidden here and updateUI
        // never receives a brand reply.
        if (productResult.product.brandId != null) {
            EasyMap map = EasyMap.call().chainPut("product_id", productResult.product.id)
                    .chainPut("brand_id", productResult.product.brandId)
                    .chainPut("start_row", 0)
                    .chainPut("page_size", 12);
            RequestManager.getInstance(mActivity).request(HostSet.FIND_BRAND_RECOMMEND_PRODUCTS,
                    FindRecommendProductsResult.class, this, map);
        } else {
            brandLayout.setVisibility(View.GONE);
        }

        // The tips are only stored when they arrive, and the service popup is built from them on
        // demand.
        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_TIPS,
                FindProductTipsResult.class, this, EasyMap.call());
    }

    /**
     * Lets the host supply specs after creation. The picture pager is rebuilt from them, including
     * its dot indicators.
     */
    public void setSpecsAndGoods(ProductSpecsAndGoodsResult specsAndGoods) {
        this.specsResult = specsAndGoods;
        setupPicPager();
    }

    /**
     * Rebuilds the sale activity rows from scratch on each call. An empty or null list leaves the
     * container empty.
     */
    private void showSaleActivities(List<ProductSale> sales) {
        saleActivityLayout.removeAllViews();
        if (com.valvarel.util.CommonUtils.isListEmpty(sales)) {
            return;
        }
        // Marquee text gets the screen width minus 130 dp. For example, on a 1080 px screen at
        // density 3, that is 1080 - 390 = 690 px.
        int marqueeWidth = com.valvarel.util.ViewUtils.getActivityScreenWidth(mActivity)
                - com.valvarel.util.ViewUtils.dpToPx(mActivity, 130);
        for (final ProductSale sale : sales) {
            View view = mActivity.getLayoutInflater()
                    .inflate(R.layout.product_sale_activity, null);
            MarqueeView activityName = (MarqueeView) view.findViewById(R.id.txt_activity_name);
            activityName.setMarqueeText(sale.discountRule, marqueeWidth);
            TextView activityDetail = (TextView) view.findViewById(R.id.txt_activity_detail);
            activityDetail.setText("查看活动");
            // Each row opens a search filtered by this sale's id, using a filter of type -1 whose
            // value embeds sale.id.
            view.findViewById(R.id.ll_activity).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchParamVO param = new SearchParamVO();
                    param.filter = new ArrayList<SearchFilter>();
                    SearchFilter filter = new SearchFilter();
                    filter.type = -1;
                    filter.value = "活动id:" + sale.id;
                    param.filter.add(filter);
                    startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("key", param));
                }
            });
            saleActivityLayout.addView(view);
        }
    }

    /**
     * Reads brand.subscribe; 0 means not subscribed and shows the red subscribe state, and any
     * other value shows the grey cancel state. brand must already be set by the
     * FIND_BRAND_RECOMMEND_PRODUCTS reply.
     */
    private void updateSubscribeButton() {
        if (brand.subscribe == 0) {
            subscribeText.setText("订阅");
            subscribeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pinpai_dingyue, 0, 0,
                    0);
            subscribeText.setTextColor(getResources().getColor(R.color.text_red));
        } else {
            subscribeText.setText("取消订阅");
            subscribeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            subscribeText.setTextColor(getResources().getColor(R.color.main_text_grey));
        }
    }

    /**
     * Fills the brand block and attaches its click listeners only when the reply carries a brand;
     * the brand and subscribe cases in onClick depend on that. Without a description the expand
     * icon is hidden and the description keeps its layout text.
     */
    private void showBrand(FindRecommendProductsResult result) {
        if (result.brand != null) {
            Brand brand = result.brand;
            ImageLoader.getInstance().displayImage(brand.picUrl, brandIcon,
                    com.valvarel.util.ViewUtils.defaultOptions);
            brandText.setText(TextUtils.isEmpty(brand.name) ? "" : brand.name);
            brandIcon.setOnClickListener(this);
            String validCount = com.valvarel.util.CommonUtils
                    .formatCountApprox(result.brand.validProductCount);
            if (!TextUtils.isEmpty(validCount)) {
                brandValidCountText.setVisibility(View.VISIBLE);
                brandValidCountText.setText(validCount + "件畅销商品");
            } else {
                brandValidCountText.setVisibility(View.GONE);
                brandValidCountText.setText("");
            }
            brandExpandIcon.setOnClickListener(this);
            brandText.setOnClickListener(this);
            subscribeText.setOnClickListener(this);
            updateSubscribeButton();

            if (!TextUtils.isEmpty(brand.description)) {
                brandDescText.setText(brand.description);
            } else {
                brandExpandIcon.setVisibility(View.GONE);
            }
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for the entry whose id matches this product and lists one row per feature. If there is
     * no matching entry, or its list is empty, the block is hidden.
     */
    private void showGoodsFeatures(FindProductFeaturesResult result) {
        goodsFeaturesLayout.removeAllViews();
        for(FindProductFeaturesResult.ProductFeatures allFeatures : result.productFeaturesList) {
            if (allFeatures.id == productResult.product.id) {
                if (com.valvarel.util.CommonUtils.isListEmpty(allFeatures.features)) {
                    goodsFeaturesLayout.setVisibility(View.GONE);
                } else {
                    goodsFeaturesLayout.setVisibility(View.VISIBLE);
                    for(String feature : allFeatures.features) {
                        View item = mActivity.getLayoutInflater().inflate(
                                R.layout.item_goods_feature, null);
                        TextView tv = (TextView) item.findViewById(R.id.txt_goods_feature);
                        tv.setText(feature);
                        goodsFeaturesLayout.addView(item);
                    }
                }
                // Stops at the first matching entry so that the hide below only runs when no entry
                // matched.
                return;
            }
        }
        goodsFeaturesLayout.setVisibility(View.GONE);
    }

    /**
     * Applies the state already flipped by onClick: collapsed shows 2 lines with the down arrow,
     * and expanded allows up to 50 lines with the up arrow.
     */
    private void toggleBrandDesc() {
        if (brandDescExpanded) {
            brandDescText.setMaxLines(2);
            brandExpandIcon.setImageResource(R.drawable.gouwuche_xia);
        } else {
            brandDescText.setMaxLines(50);
            brandExpandIcon.setImageResource(R.drawable.gouwuche_shang);
        }
    }

    /**
     * Most cases only build an Intent, which is launched once at the end through go. Cases that
     * show a popup, start a search themselves or return early leave it null.
     */
    @Override
    public void onClick(final View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.txt_goto_detail:
                ((GroupActivity) mActivity).showDetailPage();
                break;
            case R.id.image_activity:
                Object tag = v.getTag();
                if (tag != null) {
                    intent = new Intent(mActivity, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY,
                            tag.toString());
                }
                break;
            // Reads the URL from the view tag and passes it to JumpActivity, as the theme banner
            // does.
            case R.id.txt_activity_detail:
                String url = (String) v.getTag();
                intent = new Intent(mActivity, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, url);
                break;
            // Brand name and icon open a brand search tagged "PageSearchBrand", with a filter of
            // type -1 carrying the brand id and name.
            case R.id.image_brand:
            case R.id.txt_brand:
                SearchParamVO param = new SearchParamVO();
                SearchFilter filter = new SearchFilter();
                param.filter = new ArrayList<SearchFilter>();
                filter.type = -1;
                filter.value = brand.name;
                filter.id = brand.id;
                param.filter.add(filter);
                com.valvarel.util.CommonUtils.startSearchActivity(mActivity, param,
                        "PageSearchBrand", new String[]{filter.id + "_" + filter.value});
                break;
            case R.id.image_brand_expand:
                brandDescExpanded = !brandDescExpanded;
                toggleBrandDesc();
                break;
            case R.id.ll_ask:
                intent = new Intent(mActivity, AskActivity.class).putExtra("id", productResult.product.id);
                break;
            case R.id.ll_service:
                // The popup needs tipsResult; until the tips request succeeds, clicks on the
                // service row do nothing.
                if (servicePopup == null && tipsResult != null) {
                    servicePopup = new ServiceTipsPopup(mActivity,
                            tipsResult, productResult.country);
                }
                // The isShowing check keeps repeated taps from showing the popup a second time.
                if (servicePopup != null && !servicePopup.isShowing()) {
                    servicePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                }
                break;
            // Asks the host activity to show its specs panel with arguments 4 and 1.
            case R.id.ll_selected_goods:
                ((GroupActivity) mActivity).showSpecs(4, 1);
                break;
            case R.id.ll_supplier:
                if (productResult.supplier != null) {
                    SearchParamVO param2 = new SearchParamVO();
                    SearchFilter filter2 = new SearchFilter();
                    param2.filter = new ArrayList<SearchFilter>();
                    filter2.type = -1;
                    filter2.value = productResult.supplier.name;
                    filter2.id = productResult.supplier.id;
                    param2.filter.add(filter2);
                    com.valvarel.util.CommonUtils.startSearchActivity(getActivity(), param2,
                            "PageSearchSupplier", new String[]{filter2.id + "_" + filter2.value});
                }
                break;
            case R.id.txt_subscribe:
                // Subscribing needs a logged-in user; otherwise a login prompt is shown and
                // nothing is sent.
                if (getUser() == null) {
                    new LoginPromptPopup(getActivity()).showAtLocation(rootView, Gravity.CENTER, 0,
                            0);
                    return;
                }
                List<EasyMap> subscribes = new ArrayList<EasyMap>();
                subscribes.add(EasyMap.call().chainPut("type", 1)
                        .chainPut("value", brand.id));
                // The request follows the current brand.subscribe value; the flag itself changes
                // only when updateUI receives a success status.
                if (brand.subscribe == 0) {
                    RequestManager.getInstance(mActivity).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class,
                            this, subscribes);
                } else {
                    RequestManager.getInstance(mActivity).request(HostSet.CANCEL_SUBSCRIBE, EasyMap.class,
                            this, subscribes);
                }
                break;
            case R.id.txt_sale_notice:
                if (SharedPrefs.getUser(getActivity()) == null) {
                    new LoginPromptPopup(getActivity()).showAtLocation(rootView, Gravity.CENTER, 0,
                            0);
                    return;
                }
                // Reuses the specs already loaded by the host. If they are absent, they are
                // requested, and the cart popup is opened from the FIND_PRODUCT_SPECS_AND_GOODS
                // reply in updateUI.
                ProductSpecsAndGoodsResult productSpecs = ((GroupActivity) getActivity()).specsAndGoodsResult;
                if (productSpecs != null) {
                    new SubclassCartPopup((BaseActivity) getActivity(), productResult, productSpecs,
                            3, null, 1).showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                } else {
                    RequestManager.getInstance(getActivity()).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS,
                            ProductSpecsAndGoodsResult.class, this, EasyMap.call()
                                    .chainPut("id", productResult.product.id), 2);
                }
                break;
            case R.id.txt_weight:
                // Toggles the weight tips panel and swaps the arrow: the down arrow means
                // collapsed and the up arrow means expanded.
                if (weightServiceLayout.isShown()) {
                    weightServiceLayout.setVisibility(View.GONE);
                    weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_xia,
                            0);
                } else {
                    weightServiceLayout.setVisibility(View.VISIBLE);
                    weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_shang,
                            0);
                }
                break;
            case R.id.txt_service:
                // Chat needs a service user on the product and then a logged-in user. Each failing
                // check shows a tip or login prompt and returns before any Intent is built.
                if (productResult == null || productResult.serviceUser == null) {
                    showTips("联系客服失败!");
                    return;
                } else if (SharedPrefs.getUser(mActivity) == null) {
                    new LoginPromptPopup(mActivity).showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    return;
                } else {
                    intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("head", productResult.serviceUser.headPic);
                    intent.putExtra("chatName", productResult.serviceUser.id + "");
                    intent.putExtra("nickName", productResult.serviceUser.nickname);
                    intent.putExtra("order_id", productResult.product.id);
                    intent.putExtra("order_title", productResult.product.title);
                    intent.putExtra("order_pic", productResult.product.firstPic);
                    intent.putExtra("order_price",
                            "￥" + com.valvarel.util.CommonUtils.formatPrice(productResult.product.price));
                    intent.putExtra("message_type", "weight");
                    intent.putExtra("item_url", productResult.url);
                    intent.putExtra("queueName", "shouqian");
                }
                break;
            case R.id.txt_group_rule:
                // Opens the rules page in WebActivity at a fixed address.
                intent = new Intent(mActivity, WebActivity.class)
                        .putExtra("url", "https://m.shop.example/event/pintuanxiangmu/pintuan.html");
                break;
        }
        // intent stays null for cases that act directly or whose condition failed, such as a
        // banner without a tag.
        if (intent != null) {
            go(intent);
        }
    }

    /**
     * Square image pages for the picture pager. One ImageView is created per position and removed
     * again in destroyItem, so isViewFromObject only compares identity.
     */
    private class PicPagerAdapter extends PagerAdapter {
        /**
         * Screen width in pixels, read once; it is used as both the width and the height of every
         * page.
         */
        private int imageSize;
        private List<String> urls;

        public PicPagerAdapter(List<String> urls) {
            this.urls = urls;
            imageSize = com.valvarel.util.ViewUtils.getActivityScreenWidth(mActivity);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        /**
         * FIT_CENTER on a white background keeps non-square pictures whole inside the square page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(mActivity);
            android.support.v4.view.ViewPager.LayoutParams params = new android.support.v4.view.ViewPager.LayoutParams();
            params.width = imageSize;
            params.height = imageSize;
            image.setLayoutParams(params);
            image.setBackgroundColor(getResources().getColor(R.color.white));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.getInstance().displayImage(urls.get(position), image,
                    com.valvarel.util.ViewUtils.defaultOptions);
            container.addView(image);

            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Builds the picture pager from the goods pictures: at most 5 distinct non-empty URLs, in list
     * order, each with a 6 dp dot in picGroup. With no usable picture, the product's first picture
     * is shown alone with no dots.
     */
    private void setupPicPager() {
        if (specsResult != null) {
            picGroup.removeAllViews();
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < specsResult.productGoodsList.size(); i++) {
                // The cap is checked before each goods, so once 5 URLs are collected, the rest of
                // the list is skipped.
                if (urls.size() >= 5) {
                    break;
                }
                ProductGoods pg = specsResult.productGoodsList.get(i);
                // A URL repeated by several goods is added once, so the dot count always equals
                // the number of pages taken from the list.
                if (!TextUtils.isEmpty(pg.picUrl) && !urls.contains(pg.picUrl)) {
                    urls.add(pg.picUrl);
                    RadioButton radio = new RadioButton(mActivity);
                    radio.setLayoutParams(new LinearLayout.LayoutParams(
                            com.valvarel.util.ViewUtils.dpToPx(mActivity, 6),
                            com.valvarel.util.ViewUtils.dpToPx(mActivity, 6)));
                    radio.setBackgroundResource(R.drawable.bg_home_circle);
                    radio.setButtonDrawable(getResources().getDrawable(R.drawable.transparent));
                    picGroup.addView(radio);
                }
            }
            // The fallback page gets no dot, which is why onPageSelected checks the child count.
            if (com.valvarel.util.CommonUtils.isListEmpty(urls)) {
                urls.add(productResult.product.firstPic);
            }
            picPager.setAdapter(new PicPagerAdapter(urls));
            // A new listener is added on every call, while the dots are rebuilt each time.
            picPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Guards against pages that have no matching dot, such as the fallback first
                    // picture.
                    if (position < picGroup.getChildCount()) {
                        ((RadioButton) picGroup.getChildAt(position)).setChecked(true);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        }
    }

    /**
     * Switches the scroll hint between the pull-up prompt with the shangla icon and the pull-down
     * prompt with the expand icon.
     */
    public void updateDirectionHint(boolean blueArrow) {
        if (blueArrow) {
            this.directionIcon.setBackgroundResource(R.drawable.shangla);
            directionText.setText("上拉查看图文详情");
        } else {
            this.directionIcon.setBackgroundResource(R.drawable.details_body_expand_n);
            directionText.setText("下拉查看商品详情");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate and removal in onDestroy bracket the fragment's lifetime, so
        // onEventMainThread can run before mainCode has bound the views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removes pending ticks with what = 1 so that the countdown stops touching the views after
        // destruction.
        countdownHandler.removeMessages(1);
    }

    /**
     * Reacts to a goods selection for this product. A null productGoods hides the selected goods
     * row. Otherwise it shows the title and weight and updates both prices.
     */
    public void onEventMainThread(EventUpdateProductGoods event) {
        // Events for other products are ignored.
        if (event.goodsId != productResult.product.id) {
            return;
        }
        if (event.productGoods != null) {
            productGoods = event.productGoods;
            selectedGoodsLayout.setVisibility(View.VISIBLE);
            selectedGoodsText.setText(productGoods.title);
            weightText.setText(String.format("商品重量：%dg/件", productGoods.weight));
            // While a promotion applies and the goods has an activity price, the price is left
            // alone because each countdown tick writes the activity price. A goods fee of 0 falls
            // back to the product-level fee; for example, grouponTotalFee 0 shows the product's
            // group price.
            if (productResult.promotion == null || productGoods.activityPrice == null) {
                priceText.setText(com.valvarel.util.CommonUtils
                        .formatPrice(productGoods.grouponTotalFee == 0
                        ? productResult.product.grouponTotalFee : productGoods.grouponTotalFee));
                singlePriceText.setText("单买价￥"
                        + com.valvarel.util.CommonUtils.formatPrice(productGoods.totalFee == 0
                        ? productResult.product.totalFee : productGoods.totalFee));
            }
        } else {
            selectedGoodsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Routes each reply by comparing url with a HostSet code; statusCode 1 is treated as success.
     * On failure, the subscribe calls show obj as a tip, while the other requests are ignored or
     * hide their section.
     */
    @Override
    public void updateUI(Object obj, int url, int statusCode) {
        // Success flips the local subscribe flag and redraws the button without reloading the
        // brand.
        if (url == HostSet.CREATE_SUBSCRIBE.getCode()) {
            if (statusCode == 1) {
                brand.subscribe = 1;
                updateSubscribeButton();
            } else {
                showTips(obj.toString());
            }
        }
        if (url == HostSet.CANCEL_SUBSCRIBE.getCode()) {
            if (statusCode == 1) {
                brand.subscribe = 0;
                updateSubscribeButton();
            } else {
                showTips(obj.toString());
            }
        }
        if (url == HostSet.FIND_PRODUCT_SALE_ACTIVITY.getCode()) {
            if (statusCode == 1) {
                // Only the first entry of the list is checked, and it is shown only when its id
                // matches this product.
                FindProductSaleActivityResult result = (FindProductSaleActivityResult) obj;
                if (result != null && !com.valvarel.util.CommonUtils.isListEmpty(result.productSaleActivityList)) {
                    FindProductSaleActivityResult.ProductSaleActivity saleActivity = result.productSaleActivityList.get(0);
                    if (saleActivity.id == productResult.product.id) {
                        showSaleActivities(saleActivity.productSaleList);
                    }
                }
            }
        }
        if (url == HostSet.FIND_PRODUCT_TIPS.getCode()) {
            if (statusCode == 1) {
                this.tipsResult = (FindProductTipsResult) obj;
            }
        }
        if (url == HostSet.FIND_BRAND_RECOMMEND_PRODUCTS.getCode()) {
            if (statusCode == 1) {
                FindRecommendProductsResult result = (FindRecommendProductsResult) obj;
                // The field must be set before showBrand because the onClick brand cases and
                // updateSubscribeButton read this field, not the reply. A successful reply with a
                // null brand hides the section in showBrand.
                brand = result.brand;
                showBrand(result);
            } else {
                brandLayout.setVisibility(View.GONE);
            }
        }

        // Completes the sale notice click made when the host had no specs; the cart popup opens
        // only for a non-null success reply.
        if (url == HostSet.FIND_PRODUCT_SPECS_AND_GOODS.getCode()) {
            if (statusCode == 1 && obj != null) {
                new SubclassCartPopup((BaseActivity) getActivity(), productResult,
                        (ProductSpecsAndGoodsResult) obj, 3, null, 1)
                        .showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
        }

        if (url == HostSet.FIND_PRODUCT_FEATURES.getCode()) {
            if (statusCode == 1) {
                FindProductFeaturesResult result = (FindProductFeaturesResult) obj;
                showGoodsFeatures(result);
            } else {
                goodsFeaturesLayout.setVisibility(View.GONE);
            }
        }
    }
}
