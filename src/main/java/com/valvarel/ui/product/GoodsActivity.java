/*
 * Shows one product's detail screen: a two-page vertical pager (spec and info page, then rich
 * detail page) over a bottom bar with buy, add-to-cart, favorite, share, customer service and cart
 * actions. On start it reads the goods id from the intent and fires the product request and the
 * specs request side by side. Both responses arrive in updateUI, keyed by HostSet method code, and
 * fill the shared fields productResult and productSpecs. selectedGoods is set from
 * findDefaultGoods and kept in sync through EventUpdateProductGoods events on EventBus, which is
 * registered in mainCode and unregistered in onDestroy. Buying either skips straight to order
 * submission with a one-item cart or opens SubclassCartPopup to choose specs.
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
import com.valvarel.model.event.EventRequestCart;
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

/**
 * Passes itself as the click listener and as the network callback, so clicks land in onClick and
 * request results land in updateUI.
 */
public class GoodsActivity extends BaseActivity {
    private VerticalViewPager viewPager;
    private TextView txtBuy;
    private ShareInfo shareInfo;
    private ProductPagerAdapter pagerAdapter;
    /**
     * Set only when the pager adapter builds page 1.
     */
    private ProductDetailContentFragment detailFragment;//图文详情
    /**
     * Null until the pager adapter builds page 0, which happens only after the product response,
     * so every use checks for null.
     */
    private GoodsDetailInfoFragment specFragment;//商品详情

    /**
     * Product id from the intent; -1 means it was missing. It is sent as the "id" parameter of the
     * product and specs requests.
     */
    private int goodsId;
    /**
     * Null until GET_PRODUCT succeeds; most click paths return early while it is null.
     */
    private GetProductResult productResult;
    /**
     * Also handed to the spec fragment and to the spec popup.
     */
    public ProductSpecsAndGoodsResult productSpecs;//商品规格详情
    /**
     * Replaced by findDefaultGoods when specs arrive, and by any EventUpdateProductGoods event for
     * this product.
     */
    private ProductGoods selectedGoods;//当前选中的商品
    private ShareManager shareHelper;
    private TextView txtAddCart;
    private ImageView imageCart;

    /**
     * -1 means no preference, and findDefaultGoods then falls back to the cheapest available
     * goods.
     */
    private int selectedGoodsId = -1; //要勾选的goodsid 信息
    private ImageView imageFav;
    private ImageView imageCartNew;

    /**
     * Set from outside through setQuickBuy; when true and a goods is selected, buy and add-to-cart
     * skip the spec popup.
     */
    private boolean quickBuy = false;//变形的快速购买
    /**
     * Only forwarded to the spec popup as setUseActivityPrice.
     */
    private boolean specSelected = false; //规格已选完
    private CircleImageView circlePic;

    public GoodsActivity() {
        // Created up front so updateUI can fill its fields in place and the share menu always has
        // an object to show.
        shareInfo = new ShareInfo();
    }

    /**
     * Replaced by the intent extra when present, and forwarded unchanged to order submission and
     * to the spec popup.
     */
    private ArrayList<String> sourceTags = new ArrayList<>();

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Registered before the early finish below; onDestroy still unregisters, so the pairing
        // holds on that path too.
        EventBus.getDefault().register(this);
        hideActionbar();
        setContentView(R.layout.activity_goods_detail);
        initGuide();
        goodsId = getIntent().getIntExtra("extra_goods_id", -1);
        selectedGoodsId = getIntent().getIntExtra("extra_select_goods", -1);
        // Without a product id no request can be built, so it shows a tip and finishes; the return
        // stops the rest of setup on a finishing activity.
        if (goodsId == -1) {
            showTips("商品信息错误");
            finish();
            return;
        }
        if (getIntent().hasExtra("extra_source_tag")) {
            sourceTags = getIntent().getStringArrayListExtra("extra_source_tag");
        }
        initViews();
        shareHelper = new ShareManager(this);
        // Set before any data exists; onClick returns early for buy until productResult is loaded.
        txtBuy.setOnClickListener(this);
        // Cleared by whichever of the product or specs responses arrives first, since both
        // branches call dismissProgress.
        showProgress(-1);
        loadProductData();
        // The specs response may come before or after the product response, which is why the specs
        // branch tolerates a null productResult and the adapter adds specs to arguments only when
        // present.
        RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this, EasyMap.call().chainPut("id", goodsId), 1);
        // Opens the ask screen on top right away while product data is still loading.
        if (getIntent().getBooleanExtra("extra_is_jump_to_ask", false)) {
            go(new Intent(this, AskActivity.class).putExtra("id", goodsId));
        }

    }

    private void initGuide() {
        final View vGoodsGuide = findViewById(R.id.goods_guide);
        ImageView imageView = (ImageView) findViewById(R.id.goods_y2);
        // The guide overlay shows until the user taps goods_y2 once, which stores the flag so it
        // never shows again.
        if (SharedPrefs.isGuideGoodsShown(this)) {
            vGoodsGuide.setVisibility(View.GONE);
        } else {
            vGoodsGuide.setVisibility(View.VISIBLE);
        }
        // An empty listener makes the overlay clickable, so it consumes taps instead of letting
        // them reach the views beneath.
        vGoodsGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefs.setGuideGoodsShown(GoodsActivity.this, true);
                vGoodsGuide.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the spec fragment and page 1 the detail fragment; the spec fragment is
                // told which direction hint to show. The null checks cover page changes before the
                // adapter has created it.
                if (position == 0) {
                    if (specFragment == null) {
                        return;
                    }
                    specFragment.setDirectionHint(true);
                } else if (position == 1) {
                    if (specFragment == null) {
                        return;
                    }
                    specFragment.setDirectionHint(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        txtBuy = (TextView) findViewById(R.id.txt_buy);
        txtAddCart = (TextView) findViewById(R.id.txt_add_cart);
        imageCart = (ImageView) findViewById(R.id.image_cart);
        imageCartNew = (ImageView) findViewById(R.id.image_cart_new);
        // The new-in-cart badge stays hidden until the add-cart animation shows it, and opening
        // the cart hides it again.
        imageCartNew.setVisibility(View.GONE);
        findViewById(R.id.image_back).setOnClickListener(this);
        imageFav = (ImageView) findViewById(R.id.image_fav);
        circlePic = (CircleImageView) findViewById(R.id.circle_pic);
    }

    /**
     * Runs on every successful product load, including the reload after login, and wires the
     * bottom bar that stays inert until then.
     */
    private void bindProductInfo() {
        ImageLoader.getInstance().displayImage(productResult.product.firstPic, circlePic, ViewUtils.defaultOptions);
        findViewById(R.id.image_share).setOnClickListener(this);
        findViewById(R.id.image_service).setOnClickListener(this);
        txtBuy.setOnClickListener(this);
        imageFav.setOnClickListener(this);
        txtAddCart.setOnClickListener(this);
        txtAddCart.setEnabled(true);
        imageCart.setOnClickListener(this);
        // The rules below run in order and each overwrites the label, so the last matching one
        // wins; for example, a new-user-only product that is also sold out ends up showing the
        // sold-out text.
        if (productResult.saleRule.onlyNew == 1 && (productResult.currentUser == null || productResult.currentUser.isBuy == 1)) {
            txtBuy.setEnabled(false);
            txtBuy.setText("新用户专享");
            txtAddCart.setEnabled(false);
        }
        // VIP-only goods are blocked when there is no user info or the user's level is 1.
        if (productResult.saleRule.onlyVip == 1 && (productResult.currentUser == null || productResult.currentUser.level == 1)) {
            txtBuy.setEnabled(false);
            txtBuy.setText("VIP专享");
            txtAddCart.setEnabled(false);
        }
        // The else-if means only one of the sold-out or invalid labels can apply, and the sold-out
        // check on status takes priority.
        if (productResult.product.status != 1) {
            txtBuy.setEnabled(false);
            txtBuy.setText("已抢光");
            txtAddCart.setEnabled(false);
        } else if (productResult.product.operateStatus == 0) {
            txtBuy.setEnabled(false);
            txtBuy.setText("已失效");
            txtAddCart.setEnabled(false);
        }
        // The icon is not set here directly; posting EventFav routes the state through
        // onEventMainThread(EventFav).
        if (productResult.currentUser != null && productResult.currentUser.favorite == 1) {
            EventBus.getDefault().post(new EventFav(true));
        } else {
            EventBus.getDefault().post(new EventFav(false));
        }
    }

    private void loadProductData() {
        // Sends the product request with the goods id, the optional refer and image-key extras,
        // and the page name. For a logged-in user it also prefetches address and ID lists, but
        // only when their cache files are absent.
        EasyMap easyMap = EasyMap.call().chainPut("id", goodsId);
        String refer = null;
        ArrayList<String> imageKeys = null;
        if (getIntent().hasExtra("extra_refer")) {
            refer = getIntent().getStringExtra("extra_refer");
        }
        if (getIntent().hasExtra("extra_key")) {
            imageKeys = getIntent().getStringArrayListExtra("extra_key");
        }
        RequestManager.getInstance(this).request(HostSet.GET_PRODUCT,
                GetProductResult.class, this,
                easyMap, refer, "PageProductDetail", imageKeys);
        // Each cache check sits in its own try, so a failure reading one file does not skip the
        // other, and errors are only printed.
        try {
            if (getCurrentUser() != null) {
                Object address = FileUtils.readObjectFromPath(getFilesDir() + "/.com.first/address.cache");
                if (address == null) {
                    RequestManager.getInstance(this).request(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getCurrentUser() != null) {
                Object address = FileUtils.readObjectFromPath(getFilesDir() + "/.com.first/id.cache");
                if (address == null) {
                    RequestManager.getInstance(this).request(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new EasyMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the preferred goods when it is available; otherwise it returns the cheapest
     * available goods. Available means online status 1 and stock either null or above zero. For
     * example, with prices 30 (no stock), 20 and 25 and no preference, it returns 20. It returns
     * null for an empty list or when nothing is available.
     */
    private ProductGoods findDefaultGoods() {
        ProductGoods result = null;
        if (productSpecs.productGoodsList == null || productSpecs.productGoodsList.size() <= 0) {
            return result;
        }

        for (ProductGoods pg : productSpecs.productGoodsList) {
            if (pg.onlineStatus == 1 && (pg.stock == null || pg.stock > 0)) {
                // The break makes the preferred id win even if a cheaper goods was seen earlier. A
                // preferred goods that is offline or out of stock is ignored, and the cheapest one
                // is used instead.
                if (selectedGoodsId != -1 && pg.id == selectedGoodsId) {
                    result = pg;
                    break;
                }
                // The strict less-than keeps the earlier goods when prices tie.
                if (result == null || pg.price < result.price) {
                    result = pg;
                }
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1024: login request started from showSpecDialog
        if (requestCode == 1024 && resultCode == RESULT_OK) {
            // Reloading after login refreshes the user-dependent parts (favorite flag, new-user
            // and VIP limits); the specs are not requested again.
            loadProductData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_share:
                // shareInfo only gets real values once a product response with share info has
                // arrived.
                if (productResult != null) {
                    shareHelper.showShareMenu(shareInfo, findViewById(R.id.rl_bottom));
                } else {
                    showTips("获取分享地址失败！");
                }
                break;
            case R.id.image_service:
                if (productResult != null && productResult.serviceUser != null) {
                    if (getCurrentUser() == null) {
                        new LoginPromptPopup(this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                        return;
                    }
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("head", productResult.serviceUser.headPic);
                    // The service user's numeric id is passed as a string chat name. The product
                    // fields travel along so the chat can show the item.
                    intent.putExtra("chatName", productResult.serviceUser.id + "");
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
            case R.id.txt_buy: {
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }
                if (productResult == null) {
                    return;
                }
                // Goes straight to order submission when a goods is selected and either quick buy
                // is on or exactly one goods is available; for example, a product with a single
                // in-stock variant skips the popup. Otherwise it opens the spec popup in buy mode
                // (type 2).
                if ((quickBuy && selectedGoods != null) || (countAvailableGoods() == 1 && selectedGoods != null)) {
                    //单个 并且已经选择的商品了
                    CartItem item = new CartItem();
                    // item.supplier is the same object as productResult.supplier, so setting its
                    // country below also changes the loaded product data.
                    item.supplier = productResult.supplier;

                    if (item.supplier != null)
                        item.supplier.country = productResult.country; //这里区分境内商品

                    item.country = productResult.country;

                    // Builds a single line with quantity 1 and both price fields taken from the
                    // selected goods.
                    CartGood good = new CartGood();
                    good.quantity = 1;
                    good.operateStatus = 1;
                    good.status = 1;
                    good.currentPrice = selectedGoods.price;
                    good.price = selectedGoods.price;
                    good.goodsId = selectedGoods.id;
                    good.name = productResult.product.name;
                    // Falls back to the product's first picture when the goods has no picture of
                    // its own.
                    good.picUrl = TextUtils.isEmpty(selectedGoods.picUrl) ? productResult.product.firstPic : selectedGoods.picUrl;
                    good.productId = productResult.product.id;
                    good.stock = selectedGoods.stock;
                    good.specName = selectedGoods.title;
                    good.sellSide = selectedGoods.sellSide;

                    item.cartGoodList = new ArrayList<>();
                    item.cartGoodList.add(good);
                    List<CartItem> data = new ArrayList<>();
                    data.add(item);

                    Intent intent = new Intent(this, SubmitOrderForCartsActivity.class);
                    intent.putExtra("extra_origin", 2);
                    // The cast holds because data was created as an ArrayList.
                    intent.putExtra("extra_cart_goods", (ArrayList<CartItem>) data);
                    intent.putStringArrayListExtra("extra_source_tag", sourceTags);
                    startActivity(intent);
                } else {
                    showSpecDialog(2, 1);
                }

            }
            break;

            case R.id.image_fav: {
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }
                // The toggle reads and later updates currentUser.favorite, so it does nothing
                // without user info in the product result.
                if (productResult == null || productResult.currentUser == null) {
                    return;
                }
                EasyMap easyMap = new EasyMap();
                easyMap.put("item_id", productResult.product.id);
                easyMap.put("type", 10);
                // The current flag picks remove or create; the response handler flips the flag and
                // posts EventFav.
                if (productResult.currentUser.favorite == 1) {
                    // 调取取消收藏
                    RequestManager.getInstance(this).request(HostSet.REMOVE_ITEM_FAVORITE, EasyMap.class, this, easyMap);
                } else {
                    // 调取收藏
                    RequestManager.getInstance(this).request(HostSet.CREATE_ITEM_FAVORITE, EasyMap.class, this, easyMap);
                }
            }
            break;
            case R.id.txt_add_cart:
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }
                // Specs are missing only if their request failed or is still pending, so tapping
                // retries it instead of acting.
                if (productSpecs == null) {
                    //错误状态下 重新请求
                    RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this, EasyMap.call().chainPut("id", goodsId), 1);
                    return;
                }
                if (!hasAvailableGoods(productSpecs)) {
                    showTips("已抢光");
                    return;
                }

                // Same shortcut rule as buy, but it adds one unit to the server cart. Success then
                // drives the cart refresh and the animation through events in updateUI.
                if ((quickBuy || countAvailableGoods() == 1) && selectedGoods != null) {
                    //强制显示快速加入购物车
                    showProgress(-1);
                    List<EasyMap> cartGoods = new ArrayList<>();
                    cartGoods.add(EasyMap.call().chainPut("goods_id", selectedGoods.id).chainPut("quantity", 1));
                    RequestManager.getInstance(this).request(HostSet.CREATE_SHOPPING_CARTS,
                            EasyMap.class, this, cartGoods);
                } else {
                    // Type 1 opens the popup in add-to-cart mode.
                    showSpecDialog(1, 1);
                }
                break;
            case R.id.image_cart:
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                    return;
                }
                go(CartActivity.class);
                imageCartNew.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Uses the same availability rule as findDefaultGoods and returns 0 before specs load; a
     * result of 1 enables the one-tap buy and add-cart paths.
     */
    private int countAvailableGoods() {
        if (productSpecs == null) {
            return 0;
        }
        int count = 0;
        for (ProductGoods pg : productSpecs.productGoodsList) {
            if (pg.onlineStatus == 1 && (pg.stock == null || pg.stock > 0)) {
                //有可用的商品
                count++;
            }
        }
        return count;
    }

    /**
     * Stops at the first goods that is online with null or positive stock; it returns false for
     * null specs, an empty or null list, or no available goods.
     */
    private boolean hasAvailableGoods(ProductSpecsAndGoodsResult productSpecs) {
        if (productSpecs == null) {
            return false;
        }
        boolean haveGoods = false;
        if (productSpecs.productGoodsList != null && productSpecs.productGoodsList.size() > 0) {
            for (ProductGoods pg : productSpecs.productGoodsList) {
                if (pg.onlineStatus == 1) {
                    if (pg.stock == null || pg.stock > 0) {
                        return true;
                    }
                }
            }
        }
        return haveGoods;
    }

    @Override
    public void updateUI(Object object, int method, int requestId) {
        if (method == HostSet.GET_PRODUCT.getCode()) {
            dismissProgress();
            if (requestId == 1) {
                productResult = (GetProductResult) object;
                // Copies into the existing shareInfo so the object the share menu uses keeps its
                // identity.
                if (productResult.shareInfo != null) {
                    shareInfo.setTitle(productResult.shareInfo.title);
                    shareInfo.setDescription(productResult.shareInfo.description);
                    shareInfo.setShareUrl(productResult.shareInfo.shareUrl);
                    shareInfo.setPicUrl(productResult.shareInfo.picUrl);
                }
                // The adapter is created on the first product response; later responses, such as
                // the one after login, only notify it.
                if (pagerAdapter == null) {
                    pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                bindProductInfo();
                // Rebroadcasts the current selection tagged with this product id so other
                // subscribers can sync; this activity's own handler accepts it because the ids
                // match.
                EventBus.getDefault().post(new EventUpdateProductGoods(selectedGoods, productResult.product.id));
            } else {
                showTips(object.toString());
            }
        }
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == method) {
            //个人中心地址
            if (requestId == 1) {
                UserAddressInfosResult result = (UserAddressInfosResult) object;
                try {
                    // The list is written only on success, so the next load skips this request
                    // once the file exists.
                    FileUtils.writeObjectToFile(result.list, getFilesDir() + "/.com.first/address.cache");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (HostSet.FIND_USER_ID_INFO.getCode() == method) {
            if (1 == requestId) {
                FindUserIDResult result = (FindUserIDResult) object;
                // An empty ID list is not cached, so the request repeats on the next load.
                if (result.idNumberList != null && result.idNumberList.size() > 0) {
                    try {
                        //进行保存
                        FileUtils.writeObjectToFile(result.idNumberList, getFilesDir() + "/.com.first/id.cache");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        if (HostSet.CREATE_ITEM_FAVORITE.getCode() == method) {
            if (requestId == 1) {
                // The flag is changed only when user info exists, keeping it consistent with the
                // check in the favorite click.
                if (productResult.currentUser != null) {
                    productResult.currentUser.favorite = 1;
                    EventBus.getDefault().post(new EventFav(true));
                }
            } else {
                showTips(object.toString());
            }
        }
        if (HostSet.REMOVE_ITEM_FAVORITE.getCode() == method) {
            if (requestId == 1) {
                if (productResult.currentUser != null) {
                    productResult.currentUser.favorite = 0;
                    EventBus.getDefault().post(new EventFav(false));
                }
            } else {
                showTips(object.toString());
            }
        }
        // The spec fragment gets the specs directly if it already exists; otherwise the adapter
        // puts them in its arguments when it builds page 0.
        if (HostSet.FIND_PRODUCT_SPECS_AND_GOODS.getCode() == method) {
            dismissProgress();
            if (requestId == 1) {
                productSpecs = (ProductSpecsAndGoodsResult) object;
                if (specFragment != null) {
                    specFragment.setSpecsAndGoods(productSpecs);
                }
                // Only the buy button is disabled here; add-to-cart stays enabled and shows the
                // sold-out tip on tap.
                if (!hasAvailableGoods(productSpecs)) {
                    txtBuy.setEnabled(false);
                    txtBuy.setText("已抢光");
                } else {
                    selectedGoods = findDefaultGoods();
                    // Uses -1 as the product id when the product has not loaded yet; the own
                    // handler still accepts it, because it only filters once productResult is set.
                    EventBus.getDefault().post(new EventUpdateProductGoods(selectedGoods, productResult == null ? -1 : productResult.product.id));
                }
            }
        }
        if (method == HostSet.CREATE_SHOPPING_CARTS.getCode()) {
            dismissProgress();
            if (requestId == 1) {
                // On success it posts three events: a cart refresh, the add-cart animation, and a
                // resync of the selected goods.
                EventBus.getDefault().post(new EventRequestCart());
                EventBus.getDefault().post(new AddCartSuccess());
                EventBus.getDefault().post(new EventUpdateProductGoods(selectedGoods, productResult.product.id));
            } else {
                showTips(object.toString());
            }
        }


    }

    public void showDetailPage() {
        // Moves to the detail page with a smooth scroll.
        viewPager.setCurrentItem(1, true);
    }

    /**
     * 规格页面
     *
     * @param type    1.加入购物车 2.购买
     * @param buyType 类型
     */
    public void showSpecDialog(int type, int buyType) {
        // Sends the user to login with request code 1024; the result handler then reloads the
        // product but does not reopen this popup.
        if (getCurrentUser() == null) {
            startActivityForResult(new Intent(this, LoginActivity.class).putExtra("is_need_go_mainactiity", false), 1024);
            return;
        }

        if (productResult == null) {
            return;
        }
        // When specs are missing it only re-requests them, so the user must tap again once they
        // arrive.
        if (productSpecs != null) {
            SubclassCartPopup popup = new SubclassCartPopup(this, productResult, productSpecs, type, selectedGoods, buyType);
            popup.setUseActivityPrice(specSelected);
            popup.setSourceTags(sourceTags);
            popup.showAtLocation((View) findViewById(R.id.rl_bottom), Gravity.BOTTOM, 0, 0);

        } else {
            RequestManager.getInstance(this).request(HostSet.FIND_PRODUCT_SPECS_AND_GOODS, ProductSpecsAndGoodsResult.class, this, EasyMap.call().chainPut("id", goodsId), 1);
        }
    }

    /**
     * 加入购物车的动画，表现在点击加入购物车并添加成功后
     */
    private void playAddCartAnimation() {
        Toast.makeText(this, "成功添加到购物车", Toast.LENGTH_SHORT).show();

        // Shows the product thumbnail and the cart badge; the thumbnail is hidden again when the
        // animation set ends.
        circlePic.setVisibility(View.VISIBLE);
        imageCartNew.setVisibility(View.VISIBLE);

        // Fade, endless spin, shrink to zero and move are combined on circlePic over about one
        // second.
        AnimationSet set = new AnimationSet(this, null);
        set.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(1, 0.3f);
        set.addAnimation(alpha);
        alpha.setDuration(1000);

        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(100);
        rotate.setRepeatCount(-1);
        set.addAnimation(rotate);

        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, 0.5f, 0.5f);
        scale.setDuration(1000);
        set.addAnimation(scale);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circlePic.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        int[] start_location = new int[2];
        // The start point is a horizontally centered 80dp-wide spot, 150dp from the top. Example:
        // a 1080px-wide screen at density 3 gives x = (1080 - 240) / 2 = 420 and y = 450.
        int[] activityLocation = {(ViewUtils.getActivityScreenWidth(this) - ViewUtils.dpToPx(this, 80)) / 2, ViewUtils.dpToPx(this, 150)};

        imageCart.getLocationOnScreen(start_location);
        // The offsets run from that spot toward the cart icon. Example: cart at (100, 1800) with
        // width 150 gives move_y = 1800 - 450 + 150 = 1500 and move_x = (100 - 420) / 2 = -160, so
        // the move covers half the horizontal distance.
        int move_y = (start_location[1] - activityLocation[1]) + imageCart.getWidth();
        int move_x = (start_location[0] - activityLocation[0]) / 2;
        TranslateAnimation translate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, move_x,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, move_y
        );
        translate.setDuration(1000);
        set.addAnimation(translate);
        circlePic.startAnimation(set);
    }


    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in mainCode, so no events are delivered to a
        // destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    //观察者
    public void onEventMainThread(AddCartSuccess event) {
        // EventBus delivers this on the main thread, so the animation and the Toast touch views
        // safely.
        playAddCartAnimation();
    }

    public void onEventMainThread(EventFav event) {
        if (event.isFav) {
            imageFav.setImageResource(R.drawable.detail_faved);
        } else {
            imageFav.setImageResource(R.drawable.detail_shoucang_n);
        }
    }

    /**
     * Once the product is loaded, it ignores selections for other product ids; before that it
     * accepts any selection.
     */
    public void onEventMainThread(EventUpdateProductGoods event) {
        if (productResult != null) {
            if (event.goodsId != productResult.product.id) {
                return;
            }
        }
        this.selectedGoods = event.productGoods;
    }

    /**
     * Called from outside this class; it only changes which path the next buy or add-cart tap
     * takes.
     */
    public void setQuickBuy(boolean quickBuy) {
        this.quickBuy = quickBuy;
    }

    /**
     * Read only when the next spec popup is built.
     */
    public void setSpecSelected(boolean specSelected) {
        this.specSelected = specSelected;
    }


    /**
     * Two fixed pages; getItem stores each fragment it creates in a field so the activity can
     * reach it. It passes productResult, and productSpecs when loaded, through arguments.
     */
    public class ProductPagerAdapter extends FragmentPagerAdapter {

        public ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                specFragment = new GoodsDetailInfoFragment();
                fragment = specFragment;
                Bundle argument = new Bundle();
                argument.putSerializable("result", productResult);
                // Specs that arrive after this page is built reach it through setSpecsAndGoods in
                // updateUI instead.
                if (productSpecs != null) {
                    argument.putSerializable("goods_spec", productSpecs);
                }
                fragment.setArguments(argument);
            } else {
                detailFragment = new ProductDetailContentFragment();
                fragment = detailFragment;
                Bundle argument = new Bundle();
                argument.putSerializable("result", productResult);
                fragment.setArguments(argument);
            }
            return fragment;
        }

    }

}
