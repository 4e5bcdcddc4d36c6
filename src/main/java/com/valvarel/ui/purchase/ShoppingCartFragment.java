/*
 * Shows the signed-in user's shopping cart and lets them either choose goods for checkout or edit
 * quantities and delete goods. onRefresh requests the cart and a coupon message, and every server
 * reply comes back through updateUI, matched by request code. A full cart reply shows the list and
 * requests sale-activity data for its goods. switchMode then builds a CartAdapter2 for checkout
 * (mode 1) or a CartAdapter for editing (mode 2). A successful cart change posts EventRequestCart,
 * which this fragment receives and answers by reloading. The adapters are given this fragment, and
 * its public methods let outside code update the footer totals, the select-all icon and the delete
 * button.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.CartAdapter;
import com.valvarel.adapter.CartAdapter2;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.Supplier;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.result.FindProductSaleActivityResult;
import com.valvarel.model.result.FindShoopingCartsResult;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CustomSwipeRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 购物车
 */
public class ShoppingCartFragment extends BaseFragment implements View.OnClickListener, CustomSwipeRefreshLayout.OnPullRefreshListener {

    /**
     * 1 is checkout mode and 2 is edit mode. The value survives reloads because updateUI calls
     * switchMode(mode) with it.
     */
    private int mode = 1;

    private LinearLayout emptyLayout;
    private RelativeLayout cartLayout;

    private CustomSwipeRefreshLayout refreshLayout;
    private StickyListHeadersListView listView;

    private CartAdapter2 cartAdapter;
    private CartAdapter editAdapter;
    /**
     * Holds the last successful cart reply. switchMode reads cartResult.cartItemList, so this must
     * be set before switchMode runs.
     */
    private FindShoopingCartsResult cartResult;

    // 优惠券提示
    private TextView couponMessageText;

    // 底部
    private ImageView checkBox;
    private TextView priceText;
    private TextView postageText;
    private TextView submitButton;
    private LinearLayout priceLayout;

    private ImageView backButton;
    private TextView controlText;

    /**
     * Kept so that adapters rebuilt later in switchMode receive it too. It stays null until the
     * sale-activity reply arrives.
     */
    private FindProductSaleActivityResult saleActivityResult;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        // Views are bound before onRefresh because its signed-out branch changes them. The
        // progress shown here is dismissed when the cart reply arrives, or at once when no user is
        // signed in.
        initViews(view);
        showProgress(-1);
        onRefresh();
        fetchUserCaches();
        return view;
    }

    private void initViews(View view) {
        cartLayout = (RelativeLayout) view.findViewById(R.id.rl_cart);
        // The cart area stays hidden until a reply with at least one cart item arrives.
        cartLayout.setVisibility(View.GONE);

        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_empty);

        backButton = (ImageView) view.findViewById(R.id.image_back);
        backButton.setOnClickListener(this);

        view.findViewById(R.id.txt_guang).setOnClickListener(this);

        controlText = (TextView) view.findViewById(R.id.txt_control);
        controlText.setOnClickListener(this);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list);
        listView.setDividerHeight(0);
        refreshLayout.setOnPullRefreshListener(this);

        List<CartItem> list = new ArrayList<CartItem>();
        // test begin
        for (int i = 0; i < 4; i++) {
            CartItem cartItem = new CartItem();
            cartItem.supplier = new Supplier();

            cartItem.cartGoodList = new ArrayList<CartGood>();
            for (int j = 0; j < 3; j++) {
                CartGood good = new CartGood();
                cartItem.cartGoodList.add(good);
            }

            list.add(cartItem);
        }

        // test end

        checkBox = (ImageView) view.findViewById(R.id.check);
        checkBox.setOnClickListener(this);
        view.findViewById(R.id.txt_select_all).setOnClickListener(this);

        priceText = (TextView) view.findViewById(R.id.txt_price);
        postageText = (TextView) view.findViewById(R.id.txt_postage_fee);
        submitButton = (TextView) view.findViewById(R.id.txt_submit);
        submitButton.setOnClickListener(this);

        priceLayout = (LinearLayout) view.findViewById(R.id.ll_price);

        couponMessageText = (TextView) view.findViewById(R.id.txt_cash_coupon_message);
    }

    /**
     * Each of the two caches is requested from the server only when a user is signed in and
     * reading its file gives null. The replies are written to those same paths in updateUI.
     * Separate try blocks mean a failure on the address cache does not skip the ID cache.
     */
    private void fetchUserCaches() {
        try {
            if (getUser() != null) {
                Object object = FileUtils.readObjectFromPath(mActivity.getFilesDir() + "/.com.first/address.cache");
                if (object == null) {
                    RequestManager.getInstance(mActivity).request(
                            HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class,
                            this, new Object[]{new EasyMap()});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getUser() != null) {
                Object object = FileUtils.readObjectFromPath(mActivity.getFilesDir() + "/.com.first/id.cache");
                if (object == null) {
                    RequestManager.getInstance(mActivity).request(
                            HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this,
                            new Object[]{new EasyMap()});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param mode 1 计算模式 2 编辑模式
     */
    private void switchMode(int mode) {

        // Every call builds a new adapter from cartResult, so selections made in the previous
        // adapter are not carried over. The footer checkbox is also cleared.
        this.mode = mode;
        if (mode == 1) {
            controlText.setText("编辑");
            controlText.setTextColor(getResources().getColor(R.color.main_text_black));

            // Passing a price of 0 makes updateSummary disable the button and reset its label.
            updateSummary(0, 0, 0);

            submitButton.setEnabled(false);
            submitButton.setText("结算");
            priceLayout.setVisibility(View.VISIBLE);
            checkBox.setSelected(false);

            cartAdapter = new CartAdapter2(this, cartResult.cartItemList);
            cartAdapter.setSaleActivityResult(saleActivityResult);
            listView.setAdapter(cartAdapter);
        } else {
            controlText.setText("完成");
            controlText.setTextColor(getResources().getColor(R.color.main_text_red));

            submitButton.setEnabled(false);
            submitButton.setText("删除");
            priceLayout.setVisibility(View.GONE);
            checkBox.setSelected(false);

            editAdapter = new CartAdapter(this, cartResult.cartItemList);
            editAdapter.setSaleActivityResult(saleActivityResult);
            listView.setAdapter(editAdapter);
        }
    }

    /**
     * Does nothing without a non-empty cart. Otherwise it flattens the productId of every good in
     * every item into one list, keeping duplicates. For example, 2 items with 3 goods each send 6
     * ids.
     */
    private void requestSaleActivity() {
        if (cartResult == null || CommonUtils.isListEmpty(cartResult.cartItemList))
            return;
        List<Integer> goodsIds = new ArrayList<>();
        for (CartItem cartItem : cartResult.cartItemList) {
            for (CartGood cartGood : cartItem.cartGoodList) {
                goodsIds.add(cartGood.productId);
            }
        }
        RequestManager.getInstance(mActivity).request(
                HostSet.FIND_PRODUCT_SALE_ACTIVITY, FindProductSaleActivityResult.class, this,
                goodsIds);
    }

    @Override
    public void onRefresh() {
        // The cart and coupon requests are sent together, and their replies may reach updateUI in
        // either order.
        if (getUser() != null) {
            RequestManager.getInstance(getActivity()).request(HostSet.FIND_SHOPPING_CARTS,
                    FindShoopingCartsResult.class, this, EasyMap.call());
            RequestManager.getInstance(getActivity()).request(HostSet.GET_COUPON_MESSAGE,
                    EasyMap.class, this, EasyMap.call());
        } else {
            // When signed out, the empty view is shown, the edit and coupon controls are hidden,
            // and progress is dismissed here because no reply will come to dismiss it.
            emptyLayout.setVisibility(View.VISIBLE);
            cartLayout.setVisibility(View.GONE);
            controlText.setVisibility(View.GONE);
            couponMessageText.setVisibility(View.GONE);
            dismissProgress();
        }
    }

    @Override
    public void onPullDistance(int rawY) {

    }

    @Override
    public void onStateChanged(boolean isRefreshing) {

    }

    public void updateSummary(int price, int postagePrice, int itemsCheckedNum) {
        // Prices are integers, and CommonUtils.formatPrice turns them into display text.
        priceText.setText(Html.fromHtml("￥" + CommonUtils.formatPrice(price)));
        postageText.setText("(含运费¥" + CommonUtils.formatPrice(postagePrice) + ")");
        // A price of 0 disables checkout whatever the count is. A non-zero price with 3 checked
        // goods shows the label "结算（3)".
        if (price == 0) {
            submitButton.setEnabled(false);
            submitButton.setText("结算");
        } else {
            submitButton.setEnabled(true);
            submitButton.setText("结算（" + itemsCheckedNum + ")");
        }
    }

    public void showBackButton() {
        // The null check lets this be called before initViews has bound the button.
        if (backButton != null)
            backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check:
            case R.id.txt_select_all: {
                // Flips the footer icon, then applies the new state to whichever adapter the
                // current mode is showing.
                boolean select = !checkBox.isSelected();
                checkBox.setSelected(select);
                if (mode == 1) {
                    cartAdapter.setAllSelected(select);
                } else {
                    editAdapter.setAllChecked(select);
                }
            }
            break;

            case R.id.image_back: {
                getActivity().finish();
            }
            break;

            case R.id.txt_control: {
                if (mode == 1) {
                    // Entering edit mode only swaps the adapter. Nothing is sent to the server.
                    switchMode(2);
                } else {
                    // switchMode(1) replaces cartAdapter but not editAdapter, so the next line
                    // still reads the goods from the edit list.
                    switchMode(1);
                    List<CartGood> list = editAdapter.getAvailableGoods();
                    List<EasyMap> maps = new ArrayList<>();
                    for (CartGood cartGood : list) {
                        // Each available good is sent with its current quantity, so any quantity
                        // changes made while editing are saved.
                        EasyMap easyMap = EasyMap.call()
                                .chainPut("goods_id", cartGood.goodsId)
                                .chainPut("quantity", cartGood.quantity);
                        maps.add(easyMap);
                    }

                    // This progress is dismissed by the reloaded cart reply after success, or by
                    // the modify reply when it fails.
                    showProgress(-1);
                    RequestManager.getInstance(getActivity()).request(HostSet.MODIFY_SHOPPING_CARTS, EasyMap.class, this, maps);
                }
            }
            break;

            case R.id.txt_guang: {
                go(MainActivity.class);
            }
            break;

            case R.id.txt_submit: // 1 结算 2 删除
            {
                // Deletion reuses the modify request and sets the quantity of each checked good to
                // 0.
                if (mode == 2) {
                    List<CartGood> list = editAdapter.getCheckedGoods();
                    List<EasyMap> maps = new ArrayList<>();
                    for (CartGood cartGood : list) {
                        EasyMap easyMap = EasyMap.call()
                                .chainPut("goods_id", cartGood.goodsId)
                                .chainPut("quantity", 0);
                        maps.add(easyMap);
                    }

                    showProgress(-1);
                    RequestManager.getInstance(getActivity()).request(HostSet.MODIFY_SHOPPING_CARTS, EasyMap.class, this, maps);

                } else {
                    // Checkout hands the selected items, origin 1 and a "shopping_cart" source tag
                    // to the order screen.
                    ArrayList<CartItem> items = cartAdapter.getSelectedItems();

                    Intent intent = new Intent(getActivity(), SubmitOrderForCartsActivity.class);
                    intent.putExtra("extra_origin", 1);
                    intent.putExtra("extra_cart_goods", items);
                    ArrayList<String> sourceTag = new ArrayList<>();
                    sourceTag.add("shopping_cart");
                    intent.putExtra("extra_source_tag", sourceTag);
                    go(intent);
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events reach this fragment for
        // the whole time it exists, even while its view is not showing.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread, which lets onRefresh change views directly.
     */
    public void onEventMainThread(EventRequestCart event) {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateUI(Object object, final int requestCode, int errorCode) {

        // An errorCode of 1 means success in every branch here. Any other value treats object as
        // an error message.
        if (requestCode == HostSet.FIND_SHOPPING_CARTS.getCode()) {
            dismissProgress();
            // Stops the pull-to-refresh spinner when the reload was started by a swipe.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            if (errorCode == 1) {
                cartResult = (FindShoopingCartsResult) object;
                // A null or empty item list shows the empty view. Otherwise the sale-activity
                // request goes out and the current mode is applied again with new adapters.
                if (cartResult.cartItemList == null || cartResult.cartItemList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    cartLayout.setVisibility(View.GONE);
                    controlText.setVisibility(View.GONE);
                } else {
                    requestSaleActivity();
                    emptyLayout.setVisibility(View.GONE);
                    cartLayout.setVisibility(View.VISIBLE);
                    controlText.setVisibility(View.VISIBLE);
                    switchMode(mode);
                }
            } else {
                showTips(object.toString());
            }
        }

        if (requestCode == HostSet.MODIFY_SHOPPING_CARTS.getCode()) {
            if (errorCode == 1) {
                // Success leaves progress showing. The posted event reloads the cart, and that
                // reply dismisses it.
                EventBus.getDefault().post(new EventRequestCart());
            } else {
                dismissProgress();
                showTips(object.toString());
            }
        }

        if (requestCode == HostSet.GET_COUPON_MESSAGE.getCode()) {
            if (errorCode == 1) {
                EasyMap easyMap = (EasyMap) object;
                String message = easyMap.getString("message");
                // An empty or missing message hides the coupon line instead of showing blank text.
                if (!TextUtils.isEmpty(message)) {
                    couponMessageText.setVisibility(View.VISIBLE);
                    couponMessageText.setText(message);
                } else {
                    couponMessageText.setVisibility(View.GONE);
                }
            } else {
                couponMessageText.setVisibility(View.GONE);
            }
        }

        if (requestCode == HostSet.FIND_PRODUCT_SALE_ACTIVITY.getCode()) {
            if (errorCode == 1) {
                saleActivityResult = (FindProductSaleActivityResult) object;
                // Only the adapter for the current mode gets the result now. The other adapter
                // gets it from the field when switchMode next builds it.
                if (mode == 1) {
                    cartAdapter.setSaleActivityResult(saleActivityResult);
                } else {
                    editAdapter.setSaleActivityResult(saleActivityResult);
                }
            }
        }
        //缓存用户地址列表
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == requestCode) {
            if (errorCode == 1) {
                // Stores the address list at the same path fetchUserCaches checks, so later visits
                // skip this request once the write succeeds.
                UserAddressInfosResult result = (UserAddressInfosResult) object;
                try {
                    FileUtils.writeObjectToFile(result.list, mActivity.getFilesDir() + "/.com.first/address.cache");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (HostSet.FIND_USER_ID_INFO.getCode() == requestCode && 1 == errorCode) {
            FindUserIDResult result = (FindUserIDResult) object;
            // An empty or null ID list is not written. The cache then stays absent, and the next
            // fetchUserCaches call requests it again.
            if (result.idNumberList != null && result.idNumberList.size() > 0) {
                try {
                    FileUtils.writeObjectToFile(result.idNumberList, mActivity.getFilesDir() + "/.com.first/id.cache");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //全选
    public void setAllChecked(boolean isAllSelected) {
        // Changes only the footer icon. The adapters' own selections are left alone.
        if (checkBox != null)
            checkBox.setSelected(isAllSelected);
    }

    //更新删除按钮
    public void updateDeleteButton(int num) {
        // A count of 0 disables deletion. A count of 2 shows the label "删除 (2)" with the button
        // enabled.
        if (num == 0) {
            submitButton.setEnabled(false);
            submitButton.setText("删除");
        } else {
            submitButton.setEnabled(true);
            submitButton.setText("删除 (" + num + ")");
        }
    }

}
