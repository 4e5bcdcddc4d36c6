/*
 * Shows one group-buy product: a two-page vertical pager with product info and detail content,
 * plus a bottom bar with regular and group purchase buttons, favorite, cart, share and customer
 * service. mainCode starts the product request and the first of two chained specs requests.
 * updateUI receives every network response, keyed by request code, and fills the shared fields
 * productResult, specsAndGoodsResult and commonSpecsResult. EventBus events carry favorite state,
 * add-to-cart success and the selected goods between this activity and the views it opens. The buy
 * buttons build a single-item cart and pass it to the order submission screen.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.ShareInfo;
import com.valvarel.model.event.AddCartSuccess;
import com.valvarel.model.event.EventFav;
import com.valvarel.model.event.EventUpdateProductGoods;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.model.result.ProductSpecsAndGoodsResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.purchase.CartActivity;
import com.valvarel.ui.purchase.SubmitOrderForCartsActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ShareManager;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.SubclassCartPopup;
import com.valvarel.view.VerticalViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseActivity {
    private ProductDetailFragment infoFragment;
    private ProductDetailContentFragment commentFragment;
    private VerticalViewPager viewPager;
    private TextView groupPriceText;
    private TextView originalPriceText;

    private ImageView favImage;
    private ImageView cartImage;
    private ImageView cartNewImage;
    private CircleImageView circleImage;

    private int goodsId;

    private GetProductResult productResult;

    private ShareManager shareHelper;

    private ShareInfo shareInfo = new ShareInfo();
    private GroupActivity.GroupPagerAdapter pagerAdapter;

    /**
     * Id of the chosen goods (one purchasable variant); -1 means nothing chosen. It is set from
     * the launching intent and from EventUpdateProductGoods.
     */
    private int selectedGoodsId = -1;
    /**
     * Set only through setGroupSelected. Together with selectedGoodsId, it decides whether a buy
     * button skips the specs popup.
     */
    private boolean groupSelected = false;
    private boolean commonSelected = false;
    /**
     * Goods list used for group orders (orderType 2). It is filled by the first specs response and
     * passed to the info fragment.
     */
    public ProductSpecsAndGoodsResult specsAndGoodsResult;
    /**
     * Goods list used for regular orders (orderType 1). It is filled by the second specs response.
     */
    private ProductSpecsAndGoodsResult commonSpecsResult;
    /**
     * Tells updateUI which field a specs response belongs to. It starts at 2 and switches to 1
     * once the group result is stored, so the two chained requests must finish in that order.
     */
    private int specsPhase = 2;
    private TextView onlyText;
    private View originalLayout;
    private View groupLayout;

    /**
     * Looks up selectedGoodsId in the group list, or in the regular list when orderType is 1. It
     * returns null when no entry matches, which includes selectedGoodsId -1. For orderType 1 it
     * still returns null while the group result is missing, even if the regular result is present.
     */
    private ProductGoods findSelectedGoods(int orderType) {
        if (specsAndGoodsResult == null) return null;

        List<ProductGoods> productGoodsList = specsAndGoodsResult.productGoodsList;

        if (orderType == 1) {
            if (commonSpecsResult == null) return null;
            productGoodsList = commonSpecsResult.productGoodsList;
        }

        for (ProductGoods goods : productGoodsList) {
            if (goods.id == selectedGoodsId) return goods;
        }
        return null;
    }

    /**
     * The guide overlay stays visible until the goods_y2 image is tapped. That tap stores the
     * shown flag, so later launches start with the overlay hidden.
     */
    private void setupGuide() {
        final View guideView = findViewById(R.id.goods_guide);
        ImageView goodsY2 = (ImageView)findViewById(R.id.goods_y2);
        boolean shown = SharedPrefs.isGuideGoodsShown(this);
        guideView.setVisibility(shown ? View.GONE : View.VISIBLE);
        // The empty listener makes the overlay clickable, so it takes taps instead of passing them
        // to the views underneath.
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        goodsY2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPrefs.setGuideGoodsShown(GroupActivity.this, true);
                guideView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Registered before the early finish below; onDestroy unregisters it in either case.
        EventBus.getDefault().register(this);
        hideActionbar();
        setContentView(R.layout.activity_group_detail);

        setupGuide();
        // -1 is the missing-extra default, and the check below treats it as an error that closes
        // the screen.
        goodsId = getIntent().getIntExtra("extra_goods_id", -1);

        selectedGoodsId = getIntent().getIntExtra("extra_select_goods", -1);

        if (goodsId == -1) {
            showTips("商品信息错误");
            finish();
            return;
        }

        initViews();

        shareHelper = new ShareManager(this);

        // The progress indicator is dismissed in updateUI by the product response or by a specs
        // response.
        showProgress(-1);

        loadData();

        // This is the first of the two chained specs requests; its trailing value is the current
        // phase, 2. When it succeeds, updateUI issues the second request with phase 1.
        RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class,
                this, EasyMap.call().chainPut("id", goodsId), specsPhase);

        // When the launching intent asks for it, the question screen is opened right away for the
        // same goods id, on top of this one.
        if (getIntent().getBooleanExtra("extra_is_jump_to_ask", false)) {
            Intent i = new Intent(GroupActivity.this, AskActivity.class);
            i.putExtra("id", goodsId);
            go(i);
        }
    }

    /**
     * True if at least one goods entry is online (status 1) and has stock that is either null or
     * above zero. For example, entries with {status 1, stock 0} and {status 1, stock null} give
     * true because of the second entry. A null or empty list gives false.
     */
    private boolean hasOnlineGoods(ProductSpecsAndGoodsResult result) {
        if (result == null) return false;

        if (result.productGoodsList != null && result.productGoodsList.size() > 0) {
            for (ProductGoods goods : result.productGoodsList) {
                if (goods.onlineStatus == 1 && (goods.stock == null || goods.stock > 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void initViews() {
        viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        // Page 0 is the info fragment and page 1 the detail content. The info fragment's direction
        // hint is switched to match the selected page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    if (infoFragment == null) return;
                    infoFragment.updateDirectionHint(true);
                }
                if (i == 1) {
                    if (infoFragment == null) return;
                    infoFragment.updateDirectionHint(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        groupPriceText = (TextView) findViewById(R.id.txt_group_price);
        originalPriceText = (TextView) findViewById(R.id.txt_original_price);
        onlyText = (TextView)findViewById(R.id.txtOnly);
        originalLayout = findViewById(R.id.ll_original);
        groupLayout = findViewById(R.id.ll_group);

        cartImage = (ImageView) findViewById(R.id.image_cart);
        cartNewImage = (ImageView) findViewById(R.id.image_cart_new);

        cartNewImage.setVisibility(View.GONE);
        findViewById(R.id.image_back).setOnClickListener(this);
        favImage = (ImageView) findViewById(R.id.image_fav);
        circleImage = (CircleImageView) findViewById(R.id.circle_pic);
    }

    /**
     * Must run only after productResult is set, because it reads product, saleRule and currentUser
     * without null checks. Both buy buttons are shown first; each later rule that applies hides
     * them and overwrites onlyText, so the last matching rule sets the text.
     */
    private void bindProduct() {
        originalPriceText.setText(CommonUtils.formatPrice(productResult.product.totalFee));
        groupPriceText.setText(CommonUtils.formatPrice(productResult.product.grouponTotalFee));

        ImageLoader.getInstance().displayImage(productResult.product.firstPic, circleImage, ViewUtils.defaultOptions);

        findViewById(R.id.image_share).setOnClickListener(this);
        findViewById(R.id.image_service).setOnClickListener(this);

        originalLayout.setVisibility(View.VISIBLE);
        originalLayout.setOnClickListener(this);

        groupLayout.setVisibility(View.VISIBLE);
        groupLayout.setOnClickListener(GroupActivity.this);


        onlyText.setVisibility(View.GONE);
        originalLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);

        favImage.setOnClickListener(this);
        cartImage.setOnClickListener(this);

        // A logged-out user (null currentUser) counts as restricted here and in the VIP rule
        // below.
        if (productResult.saleRule.onlyNew == 1) {
            if (productResult.currentUser == null || productResult.currentUser.isBuy == 1) {
                originalLayout.setVisibility(View.GONE);
                groupLayout.setVisibility(View.GONE);
                onlyText.setVisibility(View.VISIBLE);
                onlyText.setText("新用户专享");
            }
        }
        if (productResult.saleRule.onlyVip == 1) {
            if (productResult.currentUser == null || productResult.currentUser.level == 1) {
                originalLayout.setVisibility(View.GONE);
                groupLayout.setVisibility(View.GONE);
                onlyText.setVisibility(View.VISIBLE);
                onlyText.setText("VIP专享");
            }
        }
        // Product status and operate status are checked last, so their labels replace any new-user
        // or VIP label. For example, onlyNew 1 with status 0 ends with the status != 1 label.
        if(productResult.product.status != 1){

            originalLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
            onlyText.setVisibility(View.VISIBLE);
            onlyText.setText("已抢光");
        } else if(productResult.product.operateStatus == 0){
            originalLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
            onlyText.setVisibility(View.VISIBLE);
            onlyText.setText("已失效");
        }
        // Favorite state goes out as an event, and this activity's own onEventMainThread(EventFav)
        // receives it to set the icon.
        if (productResult.currentUser != null && productResult.currentUser.favorite == 1) {
            EventBus.getDefault().post(new EventFav(true));
        } else {
            EventBus.getDefault().post(new EventFav(false));
        }
    }

    /**
     * Requests the group product, passing the optional refer tag and key list from the intent
     * along with the page name. For a logged-in user it also fetches the address and ID lists, but
     * only when their cache file does not exist yet. onActivityResult calls this again after a
     * login.
     */
    private void loadData() {
        EasyMap params = EasyMap.call().chainPut("id", goodsId);
        String tag = null;
        if (getIntent().hasExtra("extra_refer")) {
            tag = getIntent().getStringExtra("extra_refer");
        }
        ArrayList<String> field = null;
        if (getIntent().hasExtra("extra_key")) {
            field = getIntent().getStringArrayListExtra("extra_key");
        }

        RequestManager.getInstance(GroupActivity.this).request(HostSet.GET_GROUP, GetProductResult.class, GroupActivity.this, params,
                tag, "PageGroupDetail", field);

        try {
            // The cache read and the request are inside one try block, so an exception from
            // reading the file skips the request and is only printed.
            if (getCurrentUser() != null && FileUtils.readObjectFromPath(getFilesDir() + "/.com.first/address.cache") == null) {
                RequestManager.getInstance(this).request(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //获取身份证信息
        try {
            if (getCurrentUser() != null && FileUtils.readObjectFromPath(getFilesDir() + "/.com.first/id.cache") == null) {
                RequestManager.getInstance(this).request(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new EasyMap());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;

            // Cart, favorite, service and both buy buttons first require a logged-in user;
            // otherwise they show the login prompt anchored to the bottom bar.
            case R.id.image_cart:
                if (null == getCurrentUser()) {
                    new LoginPromptPopup(GroupActivity.this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }
                go(CartActivity.class);
                cartNewImage.setVisibility(View.GONE);
                break;

            case R.id.image_fav:
                if (null == getCurrentUser()) {
                    new LoginPromptPopup(GroupActivity.this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }

                // The request follows the current favorite flag. The flag itself changes only when
                // updateUI gets a successful response, so taps before that response send the same
                // request again.
                if (productResult != null && productResult.currentUser != null) {
                    EasyMap easyMap = new EasyMap();
                    easyMap.put("item_id", productResult.product.id);
                    easyMap.put("type", 10);
                    if (productResult.currentUser.favorite == 1) {
                        RequestManager.getInstance(this).request(HostSet.REMOVE_ITEM_FAVORITE, EasyMap.class, this, easyMap);
                    } else {
                        RequestManager.getInstance(this).request(HostSet.CREATE_ITEM_FAVORITE, EasyMap.class, this, easyMap);
                    }
                }

                break;

            case R.id.image_service:
                if (productResult != null && null != productResult.serviceUser) {
                    if (null == getCurrentUser()) {
                        new LoginPromptPopup(GroupActivity.this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                        return;
                    }

                    Intent intent = new Intent(this, ChatActivity.class);

                    intent.putExtra("head", productResult.serviceUser.headPic);
                    // The service user's numeric id is turned into a string for the chat name.
                    intent.putExtra("chatName", "" + productResult.serviceUser.id);
                    intent.putExtra("nickName", productResult.serviceUser.nickname);

                    intent.putExtra("order_id", productResult.product.id);
                    intent.putExtra("order_title", productResult.product.title);
                    intent.putExtra("order_pic", productResult.product.firstPic);
                    intent.putExtra("order_price", "￥" + CommonUtils.formatPrice(productResult.product.price));
                    intent.putExtra("message_type", "track");
                    intent.putExtra("item_url", productResult.url);
                    intent.putExtra("queueName", "shouqian");
                    go(intent);
                } else {
                    showTips("联系客服失败!");
                }
                break;

            case R.id.image_share:
                if (productResult != null) {
                    shareHelper.showShareMenu(shareInfo, findViewById(R.id.rl_bottom));
                } else {
                    showTips("获取分享地址失败！");
                }
                break;

            case R.id.ll_original:
                if (null == getCurrentUser()) {
                    new LoginPromptPopup(GroupActivity.this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }

                if (productResult == null) return;

                // The specs popup opens unless a group choice was made with a goods id. The
                // exception is exactly one online goods with a goods id already set, for example
                // one passed in the launch intent. With groupSelected false, selectedGoodsId 17
                // and one online group goods, the popup is skipped and the purchase goes ahead.
                if (!groupSelected || selectedGoodsId == -1) {
                    // countOnlineGoods counts the group list, even on this regular-purchase path.
                    if (!(countOnlineGoods() == 1 && selectedGoodsId != -1)) {
                        showSpecs(2, 1);
                        return;
                    }
                }

                // Regular purchase, so the goods is looked up in the regular list; nothing happens
                // if it is not there.
                ProductGoods goods = findSelectedGoods(1);
                if (goods == null) return;

                //立即购买
                CartItem cartItem = new CartItem();
                // cartItem.supplier is the same object as productResult.supplier, so setting its
                // country also changes the product result's supplier.
                cartItem.supplier = productResult.supplier;
                if (cartItem.supplier != null) {
                    cartItem.supplier.country = productResult.country;
                }
                cartItem.country = productResult.country;
                CartGood cartGood = new CartGood();
                // Buying directly always means one unit, with the goods price as both the current
                // and list price. The goods picture falls back to the product's first picture when
                // empty.
                cartGood.quantity = 1;
                cartGood.operateStatus = 1;
                cartGood.status = 1;
                cartGood.currentPrice = goods.price;
                cartGood.price = goods.price;
                cartGood.goodsId = goods.id;
                cartGood.name = productResult.product.name;
                cartGood.picUrl = TextUtils.isEmpty(goods.picUrl) ? productResult.product.firstPic : goods.picUrl;
                cartGood.productId = productResult.product.id;
                cartGood.stock = goods.stock;
                cartGood.specName = goods.title;
                cartGood.sellSide = goods.sellSide;
                cartItem.cartGoodList = new ArrayList<CartGood>();
                cartItem.cartGoodList.add(cartGood);

                ArrayList<CartItem> items = new ArrayList<>();
                items.add(cartItem);
                Intent i = new Intent(GroupActivity.this, SubmitOrderForCartsActivity.class);
                // No order type extra is sent here; the group branch below sends extra_order_type
                // 2.
                i.putExtra("extra_origin", 2);
                i.putExtra("extra_cart_goods", items);
                ArrayList<String> tags = new ArrayList<>();
                tags.add("group_common_page");
                i.putExtra("extra_source_tag", tags);
                startActivity(i);

                break;

            case R.id.ll_group:
                if (null == getCurrentUser()) {
                    new LoginPromptPopup(GroupActivity.this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }

                if (productResult == null) return;

                // Same gate as the regular branch, but the popup opens with orderType 2.
                if (!groupSelected || selectedGoodsId == -1) {
                    if (!(countOnlineGoods() == 1 && selectedGoodsId != -1)) {
                        showSpecs(2, 2);
                        return;
                    }
                }


                // Group purchase, so the goods is looked up in the group list. The lines below
                // read goods1 without a null check.
                ProductGoods goods1 = findSelectedGoods(2);

                //立即购买
                CartItem cartItem1 = new CartItem();
                cartItem1.supplier = productResult.supplier;
                if (cartItem1.supplier != null) {
                    cartItem1.supplier.country = productResult.country;
                }
                cartItem1.country = productResult.country;
                CartGood cartGood1 = new CartGood();
                cartGood1.quantity = 1;
                cartGood1.operateStatus = 1;
                cartGood1.status = 1;
                cartGood1.currentPrice = goods1.price;
                cartGood1.price = goods1.price;
                cartGood1.goodsId = goods1.id;
                cartGood1.name = productResult.product.name;
                cartGood1.picUrl = TextUtils.isEmpty(goods1.picUrl) ? productResult.product.firstPic : goods1.picUrl;
                cartGood1.productId = productResult.product.id;
                cartGood1.stock = goods1.stock;
                cartGood1.specName = goods1.title;
                cartGood1.sellSide = goods1.sellSide;
                cartItem1.cartGoodList = new ArrayList<CartGood>();
                cartItem1.cartGoodList.add(cartGood1);

                ArrayList<CartItem> items1 = new ArrayList<>();
                items1.add(cartItem1);
                Intent intent1 = new Intent(GroupActivity.this, SubmitOrderForCartsActivity.class);
                intent1.putExtra("extra_origin", 2);
                intent1.putExtra("extra_order_type", 2);
                intent1.putExtra("extra_cart_goods", items1);
                ArrayList<String> tags1 = new ArrayList<>();
                tags1.add("group_page");
                intent1.putExtra("extra_source_tag", tags1);
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1024 is the request code showSpecs uses for the login screen. After a successful login
        // the product is reloaded, so currentUser reflects the new session.
        if (requestCode == 1024 && resultCode == RESULT_OK) {
            loadData();
        }
    }

    /**
     * Uses the same online-and-stock test as hasOnlineGoods on the group list, but counts matches;
     * it returns 0 before the group result arrives.
     */
    private int countOnlineGoods() {
        if (specsAndGoodsResult == null) return 0;

        int count = 0;
        for (ProductGoods goods : specsAndGoodsResult.productGoodsList) {
            if (goods.onlineStatus == 1 && (goods.stock == null || goods.stock > 0)) {
                count++;
            }
        }

        return count;
    }


    /**
     * originType is passed through to the popup; orderType picks the data set (2 is group, 1 is
     * regular) and the source tag. A logged-out user is sent to login for a result instead of
     * seeing the popup.
     */
    public void showSpecs(int originType, int orderType) {
        if (null == getCurrentUser()) {
            startActivityForResult(new Intent(GroupActivity.this, LoginActivity.class).putExtra("is_need_go_mainactiity", false), 1024);
            return;
        }


        //先加载商品数据
        if (productResult == null) return;

        // If the needed specs result has not arrived, the specs request is sent again with
        // orderType as its trailing value, and the popup is not shown. The response is stored by
        // specsPhase, not by this value, so once specsPhase is 1 it lands in commonSpecsResult.
        if (orderType == 2) {
            if (specsAndGoodsResult != null) {
                SubclassCartPopup subclassCartPopup = new SubclassCartPopup(this, productResult, specsAndGoodsResult, originType, findSelectedGoods(orderType), orderType);
                // "commonSelected || false" is just commonSelected.
                subclassCartPopup.setUseActivityPrice(commonSelected || false);
                ArrayList<String> tags = new ArrayList<>();
                tags.add("group_page");
                subclassCartPopup.setSourceTags(tags);
                subclassCartPopup.showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.BOTTOM, 0, 0);
            } else {
                RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class,
                        this, EasyMap.call().chainPut("id", goodsId), orderType);
            }
        } else if (orderType == 1) {
            if (commonSpecsResult != null) {
                SubclassCartPopup subclassCartPopup = new SubclassCartPopup(this, productResult, commonSpecsResult, originType, findSelectedGoods(orderType), orderType);
                subclassCartPopup.setUseActivityPrice(commonSelected || false);
                ArrayList<String> tags = new ArrayList<>();
                tags.add("group_common_page");
                subclassCartPopup.setSourceTags(tags);
                subclassCartPopup.showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.BOTTOM, 0, 0);
            } else {
                RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class,
                        this, EasyMap.call().chainPut("id", goodsId), orderType);
            }
        }


    }

    public void setGroupSelected(boolean selected) {
        groupSelected = selected;
    }

    public void setCommonSelected(boolean selected) {
        commonSelected = selected;
    }

    public void showDetailPage() {
        // Scrolls the vertical pager to the detail content page with animation.
        viewPager.setCurrentItem(1, true);
    }

    /**
     * Shows the new-item badge on the cart and animates the product's circle picture toward the
     * cart icon. During the animation the picture fades to 30%, spins, shrinks and moves, and it
     * is hidden when the set ends. The badge stays until the cart button is tapped.
     */
    private void playAddCartAnimation() {
        Toast.makeText(GroupActivity.this, "成功添加到购物车", Toast.LENGTH_SHORT).show();
        circleImage.setVisibility(View.VISIBLE);
        cartNewImage.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(GroupActivity.this, null);
        set.setDuration(1000);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.3f);
        set.addAnimation(alphaAnimation);
        alphaAnimation.setDuration(1000);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(100);
        // A repeat count of -1 is Animation.INFINITE, so the rotation keeps repeating until the
        // set ends.
        rotateAnimation.setRepeatCount(-1);
        set.addAnimation(rotateAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, 0.5f, 0.5f);
        scaleAnimation.setDuration(1000);
        set.addAnimation(scaleAnimation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circleImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int[] itemLocation = new int[2];
        int[] cartLocation = new int[2];
        // Fixed screen point the movement is measured from: horizontally centred for an 80dp-wide
        // view, 150dp from the top. For example, a 1080px screen at density 3 gives (1080 - 240) /
        // 2 = 420 and a y of 450.
        cartLocation[0] = (ViewUtils.getActivityScreenWidth(GroupActivity.this) - ViewUtils.dpToPx(GroupActivity.this, 80)) / 2;
        cartLocation[1] = ViewUtils.dpToPx(GroupActivity.this, 150);
        cartImage.getLocationOnScreen(itemLocation);
        // Distance from that point to the cart icon. With the icon at (60, 1700) and 90px wide:
        // toX is -360 and toY is 1250, so the picture moves -180 across and 1340 down. Only half
        // the horizontal distance is travelled, and the vertical distance is lengthened by the
        // icon's width.
        int toX = itemLocation[0] - cartLocation[0];
        int toY = itemLocation[1] - cartLocation[1];
        int offsety = toY + cartImage.getWidth();
        int offsetx = toX / 2;
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, offsetx,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, offsety);
        translateAnimation.setDuration(1000);
        set.addAnimation(translateAnimation);
        circleImage.startAnimation(set);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted when an add-to-cart succeeds; delivered on the main thread because the handler
     * touches views.
     */
    public void onEventMainThread(AddCartSuccess e) {
        playAddCartAnimation();
    }

    /**
     * Sent by bindProduct and by the favorite responses in updateUI.
     */
    public void onEventMainThread(EventFav e) {
        favImage.setImageResource(e.isFav ? R.drawable.detail_faved : R.drawable.detail_shoucang_n);
    }

    /**
     * Ignored when no goods is given, or when a loaded product's id differs from the event's id.
     * The event also arrives before any product loads, and then the lookup below is what decides.
     * The selected id is kept before the lookup, so it is stored even when the price update is
     * skipped.
     */
    public void onEventMainThread(EventUpdateProductGoods e) {
        if (e.productGoods == null) return;

        if (productResult != null && (e.goodsId != productResult.product.id)) return;

        selectedGoodsId = e.productGoods.id;

        ProductGoods goods = findSelectedGoods(e.orderType);
        if (goods == null || productResult == null) return;

        // A goods fee of 0 means the goods has no price of its own, so the product-level price is
        // shown instead.
        if (goods.grouponTotalFee == 0) {
            groupPriceText.setText(CommonUtils.formatPrice(productResult.product.grouponTotalFee));
        } else {
            groupPriceText.setText(CommonUtils.formatPrice(goods.grouponTotalFee));
        }

        if (goods.totalFee == 0) {
            originalPriceText.setText(CommonUtils.formatPrice(productResult.product.totalFee));
        } else {
            originalPriceText.setText(CommonUtils.formatPrice(goods.totalFee));
        }
    }

    @Override
    public void updateUI(Object resultData, int requestCode, int how) {

        if (requestCode == HostSet.GET_GROUP.getCode()) {
            dismissProgress();

            if (how == 1) {
                productResult = (GetProductResult) resultData;

                if (productResult.shareInfo != null) {
                    shareInfo.setTitle(productResult.shareInfo.title);
                    shareInfo.setDescription(productResult.shareInfo.description);
                    shareInfo.setShareUrl(productResult.shareInfo.shareUrl);
                    shareInfo.setPicUrl(productResult.shareInfo.picUrl);
                }

                // The adapter is created on the first product response, so its fragments always
                // get a non-null productResult. Later responses only notify it, and
                // FragmentPagerAdapter keeps fragments it already made with their original
                // arguments.
                if (pagerAdapter == null) {
                    pagerAdapter = new GroupActivity.GroupPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                bindProduct();

                // Pushes the preselected group goods so the prices update. When nothing is
                // selected, the event carries null and its handler returns at once.
                EventBus.getDefault().post(new EventUpdateProductGoods(findSelectedGoods(2), productResult.product.id, 2));

            } else {
                showTips(resultData.toString());
            }
        }

        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == requestCode) {
            if (how == 1) {
                UserAddressInfosResult result = (UserAddressInfosResult) resultData;
                try {
                    FileUtils.writeObjectToFile(result.list, getFilesDir() + "/.com.first/address.cache");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (HostSet.FIND_USER_ID_INFO.getCode() == requestCode) {
            // The ID list is cached only when non-empty, so an empty answer is fetched again on
            // every loadData.
            if (1 == how) {
                FindUserIDResult result = (FindUserIDResult) resultData;
                if (result.idNumberList != null && result.idNumberList.size() > 0) {
                    try {
                        FileUtils.writeObjectToFile(result.idNumberList, getFilesDir() + "/.com.first/id.cache");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (HostSet.CREATE_ITEM_FAVORITE.getCode() == requestCode) {
            if (how == 1) {
                if (productResult.currentUser != null) {
                    productResult.currentUser.favorite = 1;
                    EventBus.getDefault().post(new EventFav(true));
                }
            } else {
                showTips(resultData.toString());
            }
        }

        if (HostSet.REMOVE_ITEM_FAVORITE.getCode() == requestCode) {
            if (how == 1) {
                if (productResult.currentUser != null) {
                    productResult.currentUser.favorite = 0;
                    EventBus.getDefault().post(new EventFav(false));
                }
            } else {
                showTips(resultData.toString());
            }
        }

        if (HostSet.FIND_PRODUCT_SPECS_AND_GOODS.getCode() == requestCode) {
            dismissProgress();
            if (how == 1) {
                // First specs response: it goes to the group list and the info fragment, and it
                // decides whether the buy buttons are replaced by the sold-out label. It then
                // moves to phase 1 and asks for the regular list with the same goods id.
                if (specsPhase == 2) {
                    specsAndGoodsResult = (ProductSpecsAndGoodsResult) resultData;
                    if (infoFragment!=null) {
                        infoFragment.setSpecsAndGoods(specsAndGoodsResult);
                    }

                    if (!hasOnlineGoods(specsAndGoodsResult)) {
                        originalLayout.setVisibility(View.GONE);
                        groupLayout.setVisibility(View.GONE);
                        onlyText.setVisibility(View.VISIBLE);
                        onlyText.setText("已抢光");
                    } else {
                        // -1 stands in for the product id when the product response has not
                        // arrived yet. The event handler still accepts it in that case, because it
                        // only compares ids once a product is loaded.
                        EventBus.getDefault().post(new EventUpdateProductGoods(findSelectedGoods(2), (productResult == null ? -1 : productResult.product.id), 2));
                    }

                    specsPhase = 1;

                    RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class,
                            this, EasyMap.call().chainPut("id", goodsId), specsPhase);
                } else if (specsPhase == 1) {
                    commonSpecsResult = (ProductSpecsAndGoodsResult) resultData;
                }
            }
        }

    }

    /**
     * Two fixed pages: 0 is the info fragment (product, and specs if already loaded), 1 is the
     * detail content fragment (product only).
     */
    public class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                // The infoFragment field is replaced every time the pager asks for page 0.
                // updateUI and onPageSelected use this field to reach the fragment.
                infoFragment = new ProductDetailFragment();

                Bundle data = new Bundle();
                data.putSerializable("result", productResult);
                // Specs are added only if they arrived before the page was created; otherwise
                // updateUI passes them on later through setSpecsAndGoods.
                if (specsAndGoodsResult != null) {
                    data.putSerializable("goods_spec", specsAndGoodsResult);
                }

                infoFragment.setArguments(data);
                return infoFragment;
            } else {
                commentFragment = new ProductDetailContentFragment();
                Bundle data = new Bundle();
                data.putSerializable("result", productResult);
                commentFragment.setArguments(data);
                return commentFragment;
            }
        }
    }
}
