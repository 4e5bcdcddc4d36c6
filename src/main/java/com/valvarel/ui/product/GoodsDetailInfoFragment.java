/*
 * Builds the upper product-detail panel of a goods page: image pager, title and prices, discount
 * label, promotion countdown, supplier, service, FAQ, feature, sale-activity and brand sections.
 * mainCode reads the product and optional spec data from the arguments, binds views, fires the
 * network requests and draws the product. Request results come back through updateUI, which fills
 * the sections that depend on them. Selection changes made elsewhere arrive as
 * EventUpdateProductGoods events and redraw the price, weight and selected-goods rows. A Handler
 * ticks once a second from server time and keeps the countdown and price tips current until the
 * promotion ends.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.MarqueeView;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ServiceTipsPopup;
import com.valvarel.view.SubclassCartPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Fragment for one product; it handles its own clicks and sends several of them on to the hosting
 * GoodsActivity, which mActivity is cast to.
 */
public class GoodsDetailInfoFragment extends BaseFragment implements OnClickListener {
    private TextView priceTipText;
    private TextView deadlineTipText;
    private TextView promotionDayText;
    private TextView promotionMinuteText;
    private TextView promotionSecondText;
    private TextView promotionPriceText;
    private TextView promotionHourText;
    private TextView promotionTipText;
    private ImageView promotionImage;
    private RelativeLayout promotionLayout;
    /**
     * Product data taken from the "result" argument; most methods read it without a null check, so
     * it must be set before requestData runs.
     */
    private GetProductResult productResult;
    /**
     * Created in mainCode before showProduct can post the first tick; onDestroy removes its
     * pending messages.
     */
    private CountdownHandler countdownHandler;
    private ViewPager picPager;
    private TextView titleText;
    private TextView priceText;
    private TextView originalPriceText;
    private TextView countText;
    private TextView saleNoticeText;
    private ServiceTipsPopup servicePopup;

    private FindProductTipsResult productTips;
    private LinearLayout selectedGoodsLayout;
    private TextView selectedGoodsText;
    private LinearLayout productSaleLayout;
    private TextView saleText;
    private TextView weightText;
    private RelativeLayout weightServiceLayout;
    private LinearLayout serviceLayout;
    private LinearLayout supplierLayout;
    private LinearLayout brandLayout;
    private ImageView countryImage;
    private ImageView authImage;
    private TextView supplierText;
    private TextView serviceText;
    private TextView supplierDeliveryText;
    private ImageView activityImage;
    private RadioGroup picGroup;
    /**
     * Spec and goods list used only to collect the pager images; it may come from the arguments or
     * later through setSpecsAndGoods.
     */
    private ProductSpecsAndGoodsResult specsAndGoods;
    private TextView brandText;
    private ImageView brandImage;
    /**
     * Brand from the recommend-products reply; subscribe state and the brand search clicks read
     * it, so it is only set once that reply succeeds.
     */
    private Brand brand;
    private View rootView;
    private ImageView directionIcon;
    private TextView directionText;
    private LinearLayout askLayout;
    private TextView askText;
    private TextView answerText;
    private LinearLayout faqLayout;
    private ImageView brandExpandIcon;
    private TextView brandDesText;
    /**
     * Starts true to match an unclamped description; each expand-icon tap flips it before
     * toggleBrandDesc applies it.
     */
    private boolean descExpanded = true;
    private LinearLayout brandNameLayout;
    private LinearLayout featuresLayout;
    private TextView optionServiceText;
    /**
     * Goods chosen in the spec dialog, set by onEventMainThread; the countdown reads its activity
     * price once the promotion has begun.
     */
    private ProductGoods selectedGoods;
    private TextView brandCountText;
    private TextView validProductCountText;

    /**
     * Times in milliseconds, -1 until a promotion is shown. currentTime starts at server time and
     * is moved forward by the countdown itself, so the device clock is never used.
     */
    long currentTime = -1, promotionBeginTime = -1, promotionEndTime = -1;

    // Ticks once per second, counting down to the promotion start or end.
    private class CountdownHandler extends Handler {
        /**
         * Each message is one tick. Before the begin time it shows time left until start and the
         * start slot; after it, time left until the end and the current activity price.
         */
        @Override
        public void handleMessage(Message msg) {
            long totalLeftTime = 0l;
            // The tip text is built from the begin time in the default time zone, with the month
            // moved from 0-based Calendar to 1-based.
            if (currentTime < promotionBeginTime) {
                priceTipText.setVisibility(View.GONE);
                promotionPriceText.setVisibility(View.VISIBLE);

                // Until the promotion starts, the countdown measures up to the begin time, not the
                // end time.
                totalLeftTime = promotionBeginTime - currentTime;
                deadlineTipText.setText("\u8ddd\u5f00\u542f\u65f6\u95f4:");

                Date date = new Date(promotionBeginTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.MONTH counts from 0, so March comes back as 2 and is shown as 3.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                promotionTipText.setText(String.format("\u79d2\u6740\u6d3b\u52a8%d\u6708%d\u65e5%d:%d\u573a", month, day, hour, minute));
            } else {
                // With a chosen goods that has an activity price, the main price shows that price
                // once the promotion is running.
                if (selectedGoods != null && selectedGoods.activityPrice != null) {
                    priceText.setText(CommonUtils.formatPrice(selectedGoods.activityPrice));
                } else {
                    promotionPriceText.setVisibility(View.GONE);
                }

                // Once the promotion is running, the price tip is shown and the separate promotion
                // price line is hidden.
                priceTipText.setVisibility(View.VISIBLE);
                promotionPriceText.setVisibility(View.GONE);

                // After the start, the remaining time is measured to the end; past the end this
                // goes negative and is clamped below.
                totalLeftTime = promotionEndTime - currentTime;
                ((GoodsActivity) mActivity).setSpecSelected(true);
                deadlineTipText.setText("\u8ddd\u7ed3\u675f\u65f6\u95f4:");
                promotionTipText.setText("\u9650\u65f6\u6d3b\u52a8\u62a2\u8d2d\u4e2d");
            }
            // Splits the milliseconds into parts. Example: 90061000 ms gives 1 day, 25 - 24 = 1
            // hour, 1501 - 1440 - 60 = 1 minute and 90061 - 86400 - 3600 - 60 = 1 second.
            long day = totalLeftTime / 86400000;
            long hour = totalLeftTime / 3600000 - day * 24;
            long minute = totalLeftTime / 60000 - day * 24 * 60 - hour * 60;
            long second = totalLeftTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
            // A negative span means the end has passed; all fields show zero instead of negative
            // numbers.
            if (totalLeftTime < 0) {
                day = 0;
                hour = 0;
                minute = 0;
                second = 0;
            }
            // Values under 10 get a leading zero, so 7 shows as "07"; days of 100 or more show all
            // their digits.
            promotionDayText.setText(day < 10 ? "0" + day : day + "");
            promotionHourText.setText(hour < 10 ? "0" + hour : hour + "");
            promotionMinuteText.setText(minute < 10 ? "0" + minute : minute + "");
            promotionSecondText.setText(second < 10 ? "0" + second : second + "");
            // Reschedules only while currentTime has not passed the end, adding 1000 ms to match
            // the one-second delay; the tick after the end is the last one.
            if (currentTime <= promotionEndTime) {
                currentTime += 1000;
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * Fills every part that comes from productResult alone; parts that need a network reply are
     * filled later in updateUI. Does nothing if there is no product.
     */
    private void showProduct() {
        if (productResult == null) {
            return;
        }
        // Rebuilds the pager only if spec data is already there; otherwise setSpecsAndGoods builds
        // it later.
        setupPicPager();
        if (productResult.themeActivity != null && !TextUtils.isEmpty(productResult.themeActivity.picUrl)) {
            activityImage.setVisibility(View.VISIBLE);
            ViewUtils.displayImage(productResult.themeActivity.picUrl, activityImage);
            if (!TextUtils.isEmpty(productResult.themeActivity.targetUrl)) {
                activityImage.setTag(productResult.themeActivity.targetUrl);
                activityImage.setOnClickListener(this);
            } else {
                activityImage.setOnClickListener(null);
            }
        } else {
            activityImage.setVisibility(View.GONE);
        }
        // A promotion shows its layout, seeds the three times and posts the first tick right away;
        // without one, both price tips and the layout are hidden.
        if (productResult.promotion != null) {
            promotionLayout.setVisibility(View.VISIBLE);
            // Server time is the start of the local clock, so the countdown does not depend on the
            // phone's time setting.
            currentTime = CommonUtils.parseTimestamp(productResult.serverTime);
            promotionBeginTime = CommonUtils.parseTimestamp(productResult.promotion.beginTime);
            promotionEndTime = CommonUtils.parseTimestamp(productResult.promotion.endTime);
            ViewUtils.displayImage(productResult.promotion.iconUrl, promotionImage);
            countdownHandler.sendEmptyMessage(1);
        } else {
            priceTipText.setVisibility(View.GONE);
            promotionPriceText.setVisibility(View.GONE);
            promotionLayout.setVisibility(View.GONE);
        }
        titleText.setText(productResult.product.name);
        priceText.setText(CommonUtils.formatPrice(productResult.product.price));
        // Picks the crossed-out price: originalPrice if it is positive and above the current
        // price, else referPrice on the same test, else none.
        Integer originalPrice, referPrice = productResult.product.referPrice;
        originalPrice = productResult.product.originalPrice;
        // The empty branch keeps originalPrice as it is.
        if (originalPrice != null && originalPrice > 0 && originalPrice > productResult.product.price) {

        } else if (referPrice != null && referPrice > 0 && referPrice > productResult.product.price) {
            originalPrice = referPrice;
        } else {
            originalPrice = null;
        }

        // A crossed-out price is drawn with a strike-through paint flag and is also the basis for
        // the discount label.
        if (originalPrice != null) {
            originalPriceText.setVisibility(View.VISIBLE);
            originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceText.getPaint().setAntiAlias(true);
            originalPriceText.setText(CommonUtils.formatPriceYuan(originalPrice));
            // Discount in tenths, price over original times 10. Example: price 6000 and original
            // 10000 give 6.0, shown with one decimal.
            float rate = (float) productResult.product.price / originalPrice * 10f;
            // The label is shown only for rates from 0.1 to 8; 9000 over 10000 gives 9.0 and hides
            // it.
            if (rate<=8&&rate>=0.1) {
                saleText.setVisibility(View.VISIBLE);
                saleText.setText(String.format("%.1f\u6298", rate));
            } else {
                saleText.setVisibility(View.GONE);
            }
        } else {
            saleText.setVisibility(View.GONE);
        }
        // A count of zero leaves the sold text as it was in the layout.
        if (productResult.product.salesCount > 0) {
            countText.setText("已售：" + productResult.product.salesCount);
        }

        saleNoticeText.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        weightText.setText(String.format("商品重量：%dg/件", productResult.product.weight));
        weightText.setOnClickListener(this);

        supplierLayout.setOnClickListener(this);
        // Country flag is loaded with the shared default options; productResult.country is read
        // without a null check here and below.
        ImageLoader.getInstance().displayImage(productResult.country.getPicUrl(), countryImage, ViewUtils.defaultOptions);
        if (productResult.supplier != null) {
            supplierText.setText(productResult.supplier.getName());
            if (!TextUtils.isEmpty(productResult.supplier.getPostageRule())) {
                supplierDeliveryText.setVisibility(View.VISIBLE);
                supplierDeliveryText.setText("(" + productResult.supplier.getPostageRule() + ")");
            } else {
                supplierDeliveryText.setVisibility(View.GONE);
            }
            // Supplier type 2 shows the auth badge; any other type hides it.
            if (productResult.supplier.type == 2) {
                authImage.setVisibility(View.VISIBLE);
            } else {
                authImage.setVisibility(View.GONE);
            }
            // formatCountApprox may return an empty string, in which case the count text is
            // cleared rather than showing a bare unit.
            String str = CommonUtils.formatCountApprox(productResult.supplier.validProductCount);
            if (!TextUtils.isEmpty(str)) {
                validProductCountText.setText(str + "件");
            } else {
                validProductCountText.setText("");
            }
        }

        selectedGoodsLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        // For country ids other than 1 and 2, the option service text gets different icons and
        // label; for 1 and 2 the layout's own content stays.
        if(!(productResult.country.getId()==1||productResult.country.getId()==2)){
        	optionServiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_tracing, 0, R.drawable.jifen_next_n, 0);
        	optionServiceText.setText("全程跟踪");
        }
        askLayout.setOnClickListener(this);
        // Without a last FAQ entry the whole FAQ block is hidden, but the ask row stays clickable.
        if (productResult.lastFAQ != null) {
            askText.setText(productResult.lastFAQ.question);
            answerText.setText(productResult.lastFAQ.answer);
        } else {
            faqLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view used later and sets their starting sizes and states; it must run before
     * requestData or showProduct touch any of them.
     */
    private void initViews(View root) {
        picGroup = (RadioGroup) root.findViewById(R.id.pic_group);
        picPager = (ViewPager) root.findViewById(R.id.view_pager_pic);
        // Pager is made square: its height equals the screen width, matching the square pages
        // built in ImagePagerAdapter.
        picPager.getLayoutParams().height = ViewUtils.getActivityScreenWidth(mActivity);
        activityImage = (ImageView) root.findViewById(R.id.image_activity);
        // Banner height is width * 10 / 75, so a 750-pixel-wide screen gives a 100-pixel banner.
        activityImage.getLayoutParams().height = ViewUtils.getActivityScreenWidth(mActivity) * 10 / 75;
        promotionLayout = (RelativeLayout) root.findViewById(R.id.rl_promotion);
        promotionImage = (ImageView) root.findViewById(R.id.image_promotion);
        deadlineTipText = (TextView) root.findViewById(R.id.txt_deadline_tip);
        promotionTipText = (TextView) root.findViewById(R.id.txt_promotion_tip);
        promotionDayText = (TextView) root.findViewById(R.id.txt_promotion_day);
        promotionHourText = (TextView) root.findViewById(R.id.txt_promotion_hour);
        promotionMinuteText = (TextView) root.findViewById(R.id.txt_promotion_minute);
        promotionSecondText = (TextView) root.findViewById(R.id.txt_promotion_second);
        promotionPriceText = (TextView) root.findViewById(R.id.txt_promotion_price);
        // Both price tips start hidden; showProduct and the countdown turn them on only when a
        // promotion exists.
        promotionPriceText.setVisibility(View.GONE);
        priceTipText = (TextView) root.findViewById(R.id.txt_price_tip);
        priceTipText.setVisibility(View.GONE);

        titleText = (TextView) root.findViewById(R.id.txt_title);
        priceText = (TextView) root.findViewById(R.id.txt_price);
        saleText = (TextView) root.findViewById(R.id.txt_sale);
        saleNoticeText = (TextView) root.findViewById(R.id.txt_sale_notice);
        originalPriceText = (TextView) root.findViewById(R.id.txt_original_price);
        countText = (TextView) root.findViewById(R.id.txt_count);
        weightText = (TextView) root.findViewById(R.id.txt_weight);
        weightServiceLayout = (RelativeLayout) root.findViewById(R.id.rl_weight_service);
        // The weight detail opens expanded only the first time; the flag is then stored, so later
        // pages start collapsed with the down icon.
        if (SharedPrefs.isWeightErrorShown(mActivity)) {
            weightServiceLayout.setVisibility(View.GONE);
            weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_xia, 0);
        } else {
            weightServiceLayout.setVisibility(View.VISIBLE);
            weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_shang, 0);
            SharedPrefs.setWeightErrorShown(mActivity);
        }
        serviceText = (TextView) root.findViewById(R.id.txt_service);

        selectedGoodsLayout = (LinearLayout) root.findViewById(R.id.ll_selected_goods);
        selectedGoodsText = (TextView) root.findViewById(R.id.txt_selected_goods);
        productSaleLayout = (LinearLayout) root.findViewById(R.id.ll_product_sale_activity);
        serviceLayout = (LinearLayout) root.findViewById(R.id.ll_service);
        supplierLayout = (LinearLayout) root.findViewById(R.id.ll_supplier);
        countryImage = (ImageView) root.findViewById(R.id.image_country);
        authImage = (ImageView) root.findViewById(R.id.image_auth);
        supplierText = (TextView) root.findViewById(R.id.txt_supplier);
        supplierDeliveryText = (TextView) root.findViewById(R.id.txt_supplier_delivery);
        validProductCountText = (TextView) root.findViewById(R.id.txt_valid_product_count);
        askLayout = (LinearLayout) root.findViewById(R.id.ll_ask);
        faqLayout = (LinearLayout) root.findViewById(R.id.ll_faq);
        askText = (TextView) root.findViewById(R.id.txt_ask);
        answerText = (TextView) root.findViewById(R.id.txt_answer);
        // subscribeText is declared lower down in the class but bound here with the rest.
        subscribeText = (TextView) root.findViewById(R.id.txt_subscribe);

        brandImage = (ImageView) root.findViewById(R.id.image_brand);
        brandText = (TextView) root.findViewById(R.id.txt_brand);
        brandCountText = (TextView) root.findViewById(R.id.txt_brand_valid_product_count);
        brandDesText = (TextView) root.findViewById(R.id.txt_brand_des);
        brandLayout = (LinearLayout) root.findViewById(R.id.ll_brand);
        brandNameLayout = (LinearLayout) root.findViewById(R.id.ll_brand_name);
        brandNameLayout.setOnClickListener(this);
        brandExpandIcon = (ImageView) root.findViewById(R.id.image_brand_expand);
        directionIcon = (ImageView) root.findViewById(R.id.image_direction);
        directionText = (TextView) root.findViewById(R.id.txt_direction);
        root.findViewById(R.id.txt_goto_detail).setOnClickListener(this);

        featuresLayout = (LinearLayout) root.findViewById(R.id.ll_goods_features);
        optionServiceText = (TextView) root.findViewById(R.id.txt_option_service);
    }

    /**
     * Redraws the feature rows for this product only. Entries for other ids are skipped; a
     * matching entry with no features hides the section, and no match at all hides it too.
     */
    private void showFeatures(FindProductFeaturesResult data) {
        featuresLayout.removeAllViews();
        // data.productFeaturesList is used without a null or empty check; an empty list falls
        // through to hiding the section.
        for (FindProductFeaturesResult.ProductFeatures pf : data.productFeaturesList) {
            if (pf.id == productResult.product.id) {
                if (!CommonUtils.isListEmpty(pf.features)) {
                    featuresLayout.setVisibility(View.VISIBLE);
                    for (String feature : pf.features) {
                        View view = mActivity.getLayoutInflater().inflate(R.layout.item_goods_feature, null);
                        ((TextView) view.findViewById(R.id.txt_goods_feature)).setText(feature);
                        featuresLayout.addView(view);
                    }
                } else {
                    featuresLayout.setVisibility(View.GONE);
                }
                // Stops at the first matching id, so a duplicate entry for the same product is
                // never drawn.
                return;
            }
        }
        // Reached only when no entry matched the current product id.
        featuresLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the brand section from the recommend-products reply; a reply without a brand hides the
     * whole section.
     */
    private void showBrand(FindRecommendProductsResult result) {
        if (result.brand != null) {
            Brand brand = result.brand;
            ImageLoader.getInstance().displayImage(brand.picUrl, brandImage, ViewUtils.defaultOptions);
            brandText.setText(TextUtils.isEmpty(brand.name) ? "" : brand.name);
            brandImage.setOnClickListener(this);
            String countText = CommonUtils.formatCountApprox(result.brand.validProductCount);
            if (!TextUtils.isEmpty(countText)) {
                brandCountText.setVisibility(View.VISIBLE);
                brandCountText.setText(countText + "件畅销商品");
            } else {
                brandCountText.setVisibility(View.GONE);
                brandCountText.setText("");
            }
            brandExpandIcon.setOnClickListener(this);
            brandText.setOnClickListener(this);
            subscribeText.setOnClickListener(this);
            // Needs the brand field set, which updateUI does just before calling this method.
            updateSubscribeState();

            if (!TextUtils.isEmpty(brand.description)) {
                brandDesText.setText(brand.description);
            } else {
                // Without a description the expand icon is hidden, so the description cannot be
                // toggled.
                brandExpandIcon.setVisibility(View.GONE);
            }
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the sale-activity rows; an empty or null list leaves the layout emptied. Each row
     * opens a search filtered to that sale's id.
     */
    private void showSaleActivities(List<ProductSale> list) {
        productSaleLayout.removeAllViews();
        if (CommonUtils.isListEmpty(list)) {
            return;
        }
        // Marquee width is the screen width minus 130 dp; for example 1080 px minus 390 px at 3x
        // density gives 690 px.
        int firstMessageWidth = ViewUtils.getActivityScreenWidth(mActivity) - ViewUtils.dpToPx(mActivity, 130);
        for (final ProductSale sale : list) {
            View view = mActivity.getLayoutInflater().inflate(R.layout.product_sale_activity, null);
            ((MarqueeView) view.findViewById(R.id.txt_activity_name)).setMarqueeText(sale.discountRule, firstMessageWidth);
            ((TextView) view.findViewById(R.id.txt_activity_detail)).setText("查看活动");
            // Tapping the row starts SearchActivity with one filter of type -1 whose value carries
            // this sale's id.
            view.findViewById(R.id.ll_activity).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    SearchParamVO searchVO = new SearchParamVO();
                    searchVO.filter = new ArrayList<>();
                    SearchFilter filter = new SearchFilter();
                    filter.type = -1;
                    filter.value = "活动id:" + sale.id;
                    searchVO.filter.add(filter);
                    startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("key", searchVO));
                }
            });
            productSaleLayout.addView(view);
        }
    }

    /**
     * Collects up to 5 distinct, non-empty goods image URLs, adds one 6 dp indicator dot for each
     * and binds a new adapter. Without spec data nothing changes.
     */
    private void setupPicPager() {
        if (specsAndGoods != null) {
            picGroup.removeAllViews();
            List<String> imgUrls = new ArrayList<>();
            // The loop stops at 5 collected URLs or at the end of the list, so repeated or empty
            // URLs do not use up the limit.
            for (int i = 0; imgUrls.size() < 5 && i < specsAndGoods.productGoodsList.size(); i++) {
                ProductGoods goods = specsAndGoods.productGoodsList.get(i);
                if (!TextUtils.isEmpty(goods.picUrl) && !imgUrls.contains(goods.picUrl)) {
                    imgUrls.add(goods.picUrl);
                    RadioButton button = new RadioButton(mActivity);
                    button.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(mActivity, 6), ViewUtils
                            .dpToPx(mActivity, 6)));
                    button.setBackgroundResource(R.drawable.bg_home_circle);
                    button.setButtonDrawable(getResources().getDrawable(R.drawable.transparent));
                    picGroup.addView(button);
                }
            }
            // If no goods had a picture, the product's first picture is used alone, with no
            // indicator dots.
            if (CommonUtils.isListEmpty(imgUrls)) {
                imgUrls.add(productResult.product.firstPic);
            }
            // A fresh adapter replaces any earlier one each time this runs, for example after
            // setSpecsAndGoods.
            picPager.setAdapter(new ImagePagerAdapter(imgUrls));
            picPager.addOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int index) {
                    // The fallback page has no dot, so the index is checked against the number of
                    // dots before checking one.
                    if (index < picGroup.getChildCount()) {
                        ((RadioButton) picGroup.getChildAt(index)).setChecked(true);
                    }
                }
            });
        }
    }

    /**
     * Square image pages, one per URL, created on demand and removed by the pager when it is done
     * with them.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<String> imageUrls;
        private int imageSize;

        public ImagePagerAdapter(List<String> urls) {
            imageUrls = urls;
            // Side length of each page is taken from the screen width when the adapter is built.
            imageSize = ViewUtils.getActivityScreenWidth(mActivity);
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // The object given back by instantiateItem is the view itself, so it is removed from
            // the container directly.
            view.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            ImageView imageView = new ImageView(mActivity);

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = imageSize;
            params.height = imageSize;
            imageView.setLayoutParams(params);
            imageView.setBackgroundColor(getResources().getColor(R.color.white));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView, ViewUtils.defaultOptions);

            view.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view as its key object.
            return view == object;
        }

    }

    /**
     * Fires the sale-activity, features, brand-recommend and tips requests; each reply is handled
     * in updateUI under its own HostSet code.
     */
    private void requestData() {
        // The same one-element list holding the product id serves as params for both the
        // sale-activity and features requests.
        List<Object> params = new ArrayList<>();
        params.add(productResult.product.id);
        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_SALE_ACTIVITY,
                FindProductSaleActivityResult.class, this, params);
        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_FEATURES, FindProductFeaturesResult.class,
                this, params);
        // Without a brand id no brand request is sent and the section is hidden at once; with one,
        // the first 12 recommended rows are asked for.
        if (productResult.product.brandId != null) {
            EasyMap map = EasyMap.call().chainPut("product_id", productResult.product.id)
                    .chainPut("brand_id", productResult.product.brandId).chainPut("start_row", 0).chainPut("page_size", 12);
            RequestManager.getInstance(mActivity).request(HostSet.FIND_BRAND_RECOMMEND_PRODUCTS,
                    FindRecommendProductsResult.class, this, map);
        } else {
            brandLayout.setVisibility(View.GONE);
        }
        // Tips come without parameters; the reply is kept in productTips for the service popup.
        RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_TIPS, FindProductTipsResult.class, this,
                EasyMap.call());
    }

    /**
     * Lets the host pass spec data that arrived after the fragment was created, and rebuilds the
     * image pager with it.
     */
    public void setSpecsAndGoods(ProductSpecsAndGoodsResult specsAndGoods) {
        this.specsAndGoods = specsAndGoods;
        setupPicPager();
    }

    /**
     * Applies descExpanded: collapsed clamps the description to 2 lines with a down icon, expanded
     * allows 50 lines with an up icon.
     */
    private void toggleBrandDesc() {
        if (descExpanded) {
            brandDesText.setMaxLines(2);
            brandExpandIcon.setImageResource(R.drawable.gouwuche_xia);
        } else {
            brandDesText.setMaxLines(50);
            brandExpandIcon.setImageResource(R.drawable.gouwuche_shang);
        }
    }

    /**
     * Subscribe button of the brand section; bound in initViews.
     */
    private TextView subscribeText;

    /**
     * Draws the button from brand.subscribe: 0 gives the red label with its icon, any other value
     * the grey label with no icon.
     */
    private void updateSubscribeState() {
        if (brand.subscribe == 0) {
            subscribeText.setText("订阅");
            subscribeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pinpai_dingyue, 0, 0, 0);
            subscribeText.setTextColor(getResources().getColor(R.color.text_red));
        } else {
            subscribeText.setText("取消订阅");
            subscribeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            subscribeText.setTextColor(getResources().getColor(R.color.main_text_grey));
        }
    }

    /**
     * Entry point of the view: reads the arguments, creates the handler, binds views, sends
     * requests and draws the product, in that order, since each step uses what the one before set
     * up.
     */
    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // "result" is read without a check; "goods_spec" is optional and may arrive later through
        // setSpecsAndGoods.
        productResult = (GetProductResult) getArguments().getSerializable("result");
        if (getArguments().containsKey("goods_spec")) {
            specsAndGoods = (ProductSpecsAndGoodsResult) getArguments().getSerializable("goods_spec");
        }
        // The handler must exist before showProduct, which posts the first tick when there is a
        // promotion.
        countdownHandler = new CountdownHandler();
        rootView = inflater.inflate(R.layout.fragment_goods_detail_info, null);
        // Views must be bound before requestData, which may hide the brand layout at once.
        initViews(rootView);
        requestData();
        showProduct();
        return rootView;
    }

    /**
     * Sets the pull hint shown at the panel's edge; true gives the upward arrow and its label,
     * false the other icon and label.
     */
    public void setDirectionHint(boolean isUp) {
        if (isUp) {
            directionIcon.setBackgroundResource(R.drawable.shangla);
            directionText.setText("上拉查看图文详情");
        } else {
            directionIcon.setBackgroundResource(R.drawable.details_body_expand_n);
            directionText.setText("下拉查看商品详情");
        }
    }

    /**
     * Cases that build an intent break out to go(intent) at the end; the rest act in place and
     * return.
     */
    @Override
    public void onClick(View view) {
        // Stays null for every case that returns, so go is only reached with an intent that was
        // set.
        Intent intent = null;
        switch (view.getId()) {
        case R.id.txt_activity_detail:
            intent = new Intent(mActivity, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY,
                    (String) view.getTag());
            break;
        case R.id.ll_selected_goods:
            ((GoodsActivity) mActivity).showSpecDialog(4, 1);
            return;
        case R.id.txt_sale_notice:
            // Without a signed-in user a login prompt is shown; otherwise the cart popup opens,
            // using the host's spec data if present or after requesting it.
            if (SharedPrefs.getUser(getActivity()) == null) {
                new LoginPromptPopup(getActivity()).showAtLocation(rootView, Gravity.CENTER, 0, 0);
            } else {
                // Spec data is read from the host activity, not from this fragment's specsAndGoods
                // field.
                ProductSpecsAndGoodsResult mresult = ((GoodsActivity) getActivity()).productSpecs;
                if (mresult != null) {
                    new SubclassCartPopup((BaseActivity) getActivity(), productResult, mresult, 3, null, 1)
                            .showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                } else {
                    // The reply is handled in updateUI, which opens the same popup once the specs
                    // arrive.
                    RequestManager.getInstance(getActivity()).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS,
                            ProductSpecsAndGoodsResult.class, this,
                            EasyMap.call().chainPut("id", productResult.product.id), 1);
                }
            }
            return;
        case R.id.ll_service:
            // The popup is made once and reused, and only after the tips reply has arrived; before
            // that, a tap does nothing.
            if (servicePopup == null && productTips != null) {
                servicePopup = new ServiceTipsPopup(mActivity, productTips, productResult.country);
            }
            // Not shown again while already showing.
            if (servicePopup != null && !servicePopup.isShowing()) {
                servicePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
            return;
        case R.id.txt_subscribe:
            if (getUser() == null) {
                new LoginPromptPopup(getActivity()).showAtLocation(rootView, Gravity.CENTER, 0, 0);
                return;
            }
            // One filter of type 1 holding the brand id; subscribe value 0 sends a create request,
            // anything else a cancel request, and updateUI flips the stored value on success.
            List<EasyMap> params = new ArrayList<>();
            params.add(EasyMap.call().chainPut("type", 1).chainPut("value", brand.id));
            // The state is not changed here; it changes only when updateUI sees a successful
            // reply.
            if (brand.subscribe == 0) {
                RequestManager.getInstance(mActivity).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class, this, params);
            } else {
                RequestManager.getInstance(mActivity).request(HostSet.CANCEL_SUBSCRIBE, EasyMap.class, this, params);
            }
            return;
        case R.id.ll_supplier:
            if (productResult.supplier != null) {
                SearchParamVO searchVO = new SearchParamVO();
                SearchFilter filter = new SearchFilter();
                searchVO.filter = new ArrayList<>();
                filter.type = -1;
                filter.value = productResult.supplier.name;
                filter.id = productResult.supplier.id;
                searchVO.filter.add(filter);
                CommonUtils.startSearchActivity(getActivity(), searchVO, "PageSearchSupplier",
                        new String[]{filter.id + "_" + filter.value});
            }
            return;
        case R.id.image_activity:
            // Only a banner that got a target URL as its tag in showProduct opens the jump page;
            // without one, the tap returns.
            Object tag = view.getTag();
            if (tag != null) {
                intent = new Intent(mActivity, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, tag.toString());
                break;
            }
            return;
        case R.id.txt_weight:
            // Toggles the weight detail and swaps the arrow icon to match; isShown is used as the
            // current state.
            if (weightServiceLayout.isShown()) {
                weightServiceLayout.setVisibility(View.GONE);
                weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_xia, 0);
            } else {
                weightServiceLayout.setVisibility(View.VISIBLE);
                weightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gouwuche_shang, 0);
            }
            return;
        case R.id.image_brand:
        case R.id.txt_brand:
            SearchParamVO searchVO = new SearchParamVO();
            SearchFilter filter = new SearchFilter();
            searchVO.filter = new ArrayList<>();
            filter.type = -1;
            filter.value = brand.name;
            filter.id = brand.id;
            searchVO.filter.add(filter);
            CommonUtils.startSearchActivity(mActivity, searchVO, "PageSearchBrand",
                    new String[]{filter.id + "_" + filter.value});
            return;
        case R.id.image_brand_expand:
            // Flips the state first, so toggleBrandDesc applies the new state.
            descExpanded = !descExpanded;
            toggleBrandDesc();
            return;
        case R.id.txt_service:
            // Chat needs a service user on the product and a signed-in user; the product's id,
            // title, picture, price and URL go along in the intent.
            if (productResult != null && productResult.serviceUser != null) {
                if (SharedPrefs.getUser(mActivity) == null) {
                    new LoginPromptPopup(mActivity).showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    return;
                }
                intent = new Intent(mActivity, ChatActivity.class);
                intent.putExtra("head", productResult.serviceUser.headPic);
                intent.putExtra("chatName", productResult.serviceUser.id + "");
                intent.putExtra("nickName", productResult.serviceUser.nickname);
                intent.putExtra("order_id", productResult.product.id);
                intent.putExtra("order_title", productResult.product.title);
                intent.putExtra("order_pic", productResult.product.firstPic);
                intent.putExtra("order_price", "￥" + CommonUtils.formatPrice(productResult.product.price));
                intent.putExtra("message_type", "weight");
                intent.putExtra("item_url", productResult.url);
                intent.putExtra("queueName", "shouqian");
            } else {
                this.showTips("联系客服失败!");
                return;
            }
            break;
        case R.id.ll_ask:
            intent = new Intent(mActivity, AskActivity.class).putExtra("id", productResult.product.id);
            break;
        case R.id.txt_goto_detail:
            ((GoodsActivity) mActivity).showDetailPage();
            return;
        default:
            return;
        }
        // Reached only by the cases that broke out of the switch with an intent set.
        go(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for EventUpdateProductGoods; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops any pending tick so the countdown stops touching views after the fragment is gone.
        countdownHandler.removeMessages(1);
    }

    /**
     * Redraws the selection-dependent parts when the chosen goods change. A null goods hides the
     * selected-goods row and leaves the prices as they were.
     */
    public void onEventMainThread(EventUpdateProductGoods event) {
        // Events for other products are ignored.
        if (event.goodsId != productResult.product.id) {
            return;
        }
        if (event.productGoods != null) {
            selectedGoods = event.productGoods;
            selectedGoodsLayout.setVisibility(View.VISIBLE);
            selectedGoodsText.setText(selectedGoods.title);
            weightText.setText(String.format("商品重量：%dg/件", selectedGoods.weight));
            // During a promotion with an activity price, the price tip and promotion price line
            // are rewritten; otherwise the main price takes the goods' own price.
            if (productResult.promotion != null && selectedGoods.activityPrice != null) {
                priceTipText.setText(TextUtils.isEmpty(selectedGoods.activityPriceDesc) ? ""
                        : selectedGoods.activityPriceDesc);
                promotionPriceText.setText((TextUtils.isEmpty(selectedGoods.activityPriceDesc) ? ""
                        : selectedGoods.activityPriceDesc) + CommonUtils.formatPriceYuan(selectedGoods.activityPrice));
            } else {
                priceText.setText(CommonUtils.formatPrice(selectedGoods.price));
            }
            if (selectedGoods.originalPrice != null) {
                originalPriceText.setVisibility(View.VISIBLE);
                originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                originalPriceText.getPaint().setAntiAlias(true);
                originalPriceText.setText(CommonUtils.formatPriceYuan(selectedGoods.originalPrice));
                // The discount uses the activity price once the promotion has begun. With no
                // promotion both times stay -1, the test fails, and the plain price is used.
                int tempPrice = selectedGoods.price;
                if (promotionBeginTime < currentTime && selectedGoods.activityPrice != null) {
                    tempPrice = selectedGoods.activityPrice;
                }
                // Same rule as in showProduct: price 7500 over original 10000 gives 7.5 and is
                // shown; above 8 the label is hidden.
                float rate = (float) tempPrice / selectedGoods.originalPrice * 10f;
                if(rate<=8&&rate>=0.1){
                    saleText.setVisibility(View.VISIBLE);
                    saleText.setText(String.format("%.1f折", rate));
                }else{
                    saleText.setVisibility(View.GONE);
                }
            } else {
                originalPriceText.setVisibility(View.GONE);
                saleText.setVisibility(View.GONE);
            }
        } else {
            selectedGoodsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every reply this fragment requested, keyed by its HostSet code; status 1 marks
     * success. The checks are separate ifs, so each reply runs only its own block.
     */
    @Override
    public void updateUI(Object result, int what, int status) {
        if (what == HostSet.CREATE_SUBSCRIBE.getCode()) {
            if (status == 1) {
                brand.subscribe = 1;
                updateSubscribeState();
            } else {
                showTips(result.toString());
            }
        }
        if (what == HostSet.CANCEL_SUBSCRIBE.getCode()) {
            if (status == 1) {
                brand.subscribe = 0;
                updateSubscribeState();
            } else {
                showTips(result.toString());
            }
        }
        // Only the first activity entry is looked at, and only if its id is this product's id.
        if (what == HostSet.FIND_PRODUCT_SALE_ACTIVITY.getCode() && status == 1) {
            FindProductSaleActivityResult saleResult = (FindProductSaleActivityResult) result;
            if (saleResult != null && !CommonUtils.isListEmpty(saleResult.productSaleActivityList)) {
                FindProductSaleActivityResult.ProductSaleActivity pa = saleResult.productSaleActivityList.get(0);
                if (pa.id == productResult.product.id) {
                    showSaleActivities(pa.productSaleList);
                }
            }
        }
        if (what == HostSet.FIND_PRODUCT_TIPS.getCode() && status == 1) {
            // Stored for the service popup; nothing is drawn now.
            productTips = (FindProductTipsResult) result;
        }
        // Sets the brand field before showBrand, which reads it through updateSubscribeState; a
        // failed reply hides the section.
        if (what == HostSet.FIND_BRAND_RECOMMEND_PRODUCTS.getCode()) {
            if (status == 1) {
                FindRecommendProductsResult r = (FindRecommendProductsResult) result;
                brand = r.brand;
                showBrand(r);
            } else {
                brandLayout.setVisibility(View.GONE);
            }
        }
        if (what == HostSet.FIND_PRODUCT_FEATURES.getCode()) {
            if (status == 1) {
                showFeatures((FindProductFeaturesResult) result);
            } else {
                featuresLayout.setVisibility(View.GONE);
            }
        }
        // Reply to the spec request from the sale-notice tap; it opens the cart popup with the
        // fetched specs.
        if (what == HostSet.FIND_PRODUCT_SPECS_AND_GOODS.getCode() && status == 1) {
            ProductSpecsAndGoodsResult specsResult = (ProductSpecsAndGoodsResult) result;
            if (specsResult != null) {
                new SubclassCartPopup((BaseActivity) getActivity(), productResult, specsResult, 3, null, 1)
                        .showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
        }
    }
}
