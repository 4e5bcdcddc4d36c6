/*
 * Backs a sticky-header shopping-cart list in which each row is a cart good and each header groups
 * the consecutive goods of one supplier. loadItems flattens the CartItem list into two lists of
 * CheckedItem wrappers, one for goods and one for suppliers, and their checked flags are the
 * selection state that every method shares. A click on a row or header checkbox toggles a flag,
 * brings the other level into line, tells the fragment whether every available good is selected,
 * and calls refreshAmount, which posts the selected goods to the order-amount service. updateUI
 * stores the reply in amountResult, and supplier postage and the totals sent to the fragment's
 * updateSummary are read from that stored reply, so they lag until it arrives and fall to zero
 * when it fails.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.OrderAmount;
import com.valvarel.model.ProductSale;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.Supplier;
import com.valvarel.model.User;
import com.valvarel.model.result.CalculationOrderAmountForCartResult;
import com.valvarel.model.result.FindProductSaleActivityResult;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.purchase.ShoppingCartFragment;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler.UiCallback;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Registers itself as the UiCallback for its own amount request, so the reply comes back through
 * updateUI on this instance.
 */
public class CartAdapter2 extends BaseAdapter implements UiCallback, StickyListHeadersAdapter {

    /**
     * Supplies the Activity context, receives updateSummary totals and receives the select-all
     * state through setAllChecked.
     */
    private ShoppingCartFragment purchaseFragment;
    /**
     * Holds one entry per cart good, kept grouped by supplier because loadItems appends them
     * supplier by supplier; list positions are adapter positions.
     */
    private List<CheckedItem> goodsList = new ArrayList<>();
    /**
     * Holds one entry per CartItem; its checked flag drives the header checkbox.
     */
    private List<CheckedItem> supplierList = new ArrayList<>();

    /**
     * Holds the last successful amount reply; it is null before any reply, when nothing is
     * selected, or after a failed request.
     */
    private CalculationOrderAmountForCartResult amountResult;
    /**
     * Set from outside through setSaleActivityResult and read by findSaleForActivity when rows are
     * bound.
     */
    private FindProductSaleActivityResult saleActivityResult;

    public CartAdapter2(ShoppingCartFragment fragment, List<CartItem> cartList) {
        purchaseFragment = fragment;
        loadItems(cartList);
    }

    // Amount still missing to reach the supplier's free postage price
    private int calcPostageGap(Supplier supplier) {
        int currentPrice = calcSupplierPrice(supplier);
        // Callers must check postageRuleJson for null first. For example, a free price of 9900
        // with 7500 of checked goods gives 2400, and the result turns negative once the threshold
        // is passed.
        return supplier.postageRuleJson.postageFreePrice - currentPrice;
    }

    /**
     * Runs after the row's own flag has already been toggled, and only brings the supplier header
     * into line with it.
     */
    private void setGoodChecked(CartGood good, boolean selected) {

        boolean selectAll = true;
        int supplierId = good.supplier.id;
        CheckedItem findSup = findSupplierEntry(supplierId);

        // Looks only at available goods of the same supplier, so a sold-out item never keeps the
        // header unchecked; with three available goods where two are checked and the third is now
        // checked, no mismatch is found and the header becomes checked.
        for (CheckedItem cartGood : goodsList) {
            CartGood cart = (CartGood) cartGood.value;
            if (cart.supplier.getId() == supplierId) {
                if (isGoodAvailable(cart) && cartGood.checked != selected) {
                    selectAll = false;
                    break;
                }
            }
        }

        // When selected is false both branches clear the header; only a full match while checking
        // turns it on.
        if (selectAll) {
            findSup.checked = selected;
        } else {
            findSup.checked = false;
        }

        // Totals pushed here still use the previous amountResult for postage until refreshAmount's
        // reply arrives.
        notifyDataSetChanged();
        notifyTotals();
    }

    /**
     * Cascades the header state to its goods, but forces unavailable goods to false even when
     * checking so they never join the selection.
     */
    private void setSupplierChecked(Supplier supplier, boolean checked) {
        findSupplierEntry(supplier.id).checked = checked;
        for (CheckedItem cartGood : goodsList) {
            CartGood good = (CartGood) cartGood.value;
            if (good.supplier.getId() == supplier.getId()) {
                if (!isGoodAvailable(good)) {
                    cartGood.checked = false;
                } else {
                    cartGood.checked = checked;
                }
            }
        }
        notifyDataSetChanged();
        notifyTotals();
    }

    /**
     * Clears both lists first so a reload replaces the previous contents, and every new entry
     * starts unchecked.
     */
    private void loadItems(List<CartItem> cartList) {
        goodsList.clear();
        supplierList.clear();
        for (CartItem item : cartList) {
            // Later code reaches the country only through supplier.country and the supplier only
            // through good.supplier, so both links are copied in here.
            item.supplier.country = item.country;
            CheckedItem supItem = new CheckedItem(item.supplier);
            supplierList.add(supItem);
            for (CartGood good : item.cartGoodList) {
                good.supplier = item.supplier;
                CheckedItem goodItem = new CheckedItem(good);
                goodsList.add(goodItem);
            }
        }
    }

    /**
     * Matches the status labels in getView: an operateStatus or status of 0, or a stock of exactly
     * 0, makes a good unavailable, while a null stock counts as available.
     */
    private boolean isGoodAvailable(CartGood good) {
        return good.operateStatus != 0 && good.status != 0 && (good.stock == null || good.stock != 0);
    }

    /**
     * Sums currentPrice times quantity over the checked, available goods of one supplier; for
     * example, 2 x 1500 plus 1 x 3000 gives 6000 in the same units that formatPrice displays.
     */
    private int calcSupplierPrice(Supplier supplier) {
        int priceSup = 0;
        for (int i = 0; i < goodsList.size(); i++) {
            CartGood good = (CartGood) goodsList.get(i).value;
            if (good.supplier.getId() == supplier.getId() && isGoodAvailable(good) && goodsList.get(i).checked) {
                priceSup += good.currentPrice * good.quantity;
            }
        }
        return priceSup;
    }

    /**
     * Performs a linear search by id and returns null when no supplier entry matches.
     */
    private CheckedItem findSupplierEntry(int supplierId) {
        for (CheckedItem entry : supplierList) {
            if (((Supplier) entry.value).getId() == supplierId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The result already contains all postage, so the first value passed to updateSummary includes
     * the second.
     */
    private int calcSelectedTotal() {

        int total = 0;

        for (CheckedItem cartGood : goodsList) {
            CartGood good = (CartGood) cartGood.value;
            if (isGoodAvailable(good) && cartGood.checked) {
                total += good.currentPrice * good.quantity;
            }
        }

        total += calcTotalPostage();

        return total;
    }

    /**
     * Adds weight times quantity only for checked, available goods; a result of 0 hides the
     * header's footer row.
     */
    private int calcSupplierWeight(Supplier supplier) {
        int weight = 0;
        for (int i = 0; i < goodsList.size(); i++) {
            CartGood good = (CartGood) goodsList.get(i).value;
            if (good.supplier.getId() == supplier.getId() && isGoodAvailable(good) && goodsList.get(i).checked) {
                weight += good.weight * good.quantity;
            }
        }
        return weight;
    }

    /**
     * Returns null when no reply is stored or when the reply has no entry for this supplier, and
     * callers treat that as zero postage.
     */
    private OrderAmount findOrderAmount(int supplierId) {
        if (amountResult != null) {
            for (OrderAmount orderAmount : amountResult.orderAmountList) {
                if (orderAmount.supplierId == supplierId) {
                    return orderAmount;
                }
            }
        }
        return null;
    }

    /**
     * Loops over every supplier, not only the selected ones; suppliers missing from the reply add
     * 0.
     */
    private int calcTotalPostage() {
        int postageTotal = 0;
        for (CheckedItem supplierItem : supplierList) {
            Supplier supplier = (Supplier) supplierItem.value;
            postageTotal += calcSupplierPostage(supplier);
        }
        return postageTotal;
    }

    /**
     * Adds two independent parts. The first needs a stored user, shippingType 6 and a nonzero
     * payPostage, and a VIP with a vipPostage of 800 and a subsidyPostage of 600 pays 600. The
     * second adds officialPostage whenever payOfficialPostage is nonzero, whether or not a user
     * exists.
     */
    private int calcSupplierPostage(Supplier supplier) {
        OrderAmount amount = findOrderAmount(supplier.id);
        User user = SharedPrefs.getUser(purchaseFragment.getActivity());

        int postage = 0;
        if (amount != null && user != null) {
            if (supplier.shippingType == 6 && amount.payPostage != 0) {
                // VIP users pay the lower of the VIP and the subsidised postage
                if (user.isVip()) {
                    int min = Math.min(amount.vipPostage, amount.subsidyPostage);
                    postage += min;
                } else {
                    postage += amount.subsidyPostage;
                }
            }
        }

        if (amount != null && amount.payOfficialPostage != 0) {
            postage += amount.officialPostage;
        }

        return postage;
    }

    /**
     * Callers pass a productId, so activity ids are matched against product ids; only the first
     * ProductSale of a matching activity is returned, and null is returned otherwise.
     */
    private ProductSale findSaleForActivity(int activityId) {
        if (saleActivityResult != null) {
            if (!CommonUtils.isListEmpty(saleActivityResult.productSaleActivityList)) {
                for (FindProductSaleActivityResult.ProductSaleActivity activity : saleActivityResult.productSaleActivityList) {
                    if (activity.id == activityId) {
                        if (!CommonUtils.isListEmpty(activity.productSaleList)) {
                            return activity.productSaleList.get(0);
                        }
                    }
                }
            }
        }

        return null;
    }

    private void notifyTotals() {
        // The count is the number of checked entries from getSelectedGoods.
        purchaseFragment.updateSummary(calcSelectedTotal(), calcTotalPostage(), getSelectedGoods().size());
    }

    /**
     * Ignores unavailable goods, so a cart whose goods are all unavailable, or an empty cart,
     * counts as fully selected.
     */
    private boolean isAllSelected() {
        for (CheckedItem cartGood : goodsList) {
            CartGood good = (CartGood) cartGood.value;
            if (isGoodAvailable(good)) {
                if (!cartGood.checked) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * With an empty selection no request is sent; the stored reply is cleared and the list and
     * totals are refreshed locally instead.
     */
    private void refreshAmount() {
        List params = new ArrayList();
        ArrayList<CartItem> selectedItems = getSelectedItems();
        if (CommonUtils.isListEmpty(selectedItems)) {
            amountResult = null;
            notifyDataSetChanged();
            notifyTotals();
            return;
        }
        // Sends one goods_id and quantity map per checked good, in supplier order; the reply
        // reaches updateUI through this adapter as the callback.
        for (CartItem item : selectedItems) {
            for (CartGood good : item.cartGoodList) {
                params.add(EasyMap.call()
                        .chainPut("goods_id", good.goodsId)
                        .chainPut("quantity", good.quantity));
            }
        }
        RequestManager.getInstance(purchaseFragment.getActivity()).request(HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART, CalculationOrderAmountForCartResult.class, this, 1, params);
    }

    /**
     * StickyListHeaders draws one header over consecutive rows that share an id, so using the
     * supplier id depends on the grouping that loadItems produces.
     */
    @Override
    public long getHeaderId(int i) {
        return ((CartGood) goodsList.get(i).value).supplier.getId();
    }

    /**
     * Draws the header of the supplier that owns row i and reuses convertView through the
     * SupplierViewHolder stored in its tag.
     */
    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        SupplierViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_cart_mall, viewGroup, false);
            holder = new SupplierViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SupplierViewHolder) convertView.getTag();
        }

        final Supplier supplier = ((CartGood) goodsList.get(i).value).supplier;
        // The listener captures this shared supplier entry, so toggling it changes the state that
        // every later lookup sees.
        final CheckedItem checked = findSupplierEntry(supplier.id);
        holder.checkBox.setSelected(checked.checked);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the cascade because setSupplierChecked receives the
                // new value; the fragment's select-all state and the amount request follow from
                // it.
                checked.checked = !checked.checked;
                setSupplierChecked(supplier, checked.checked);
                purchaseFragment.setAllChecked(isAllSelected());
                refreshAmount();
            }
        });
        holder.jumpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens supplier search with a single filter of type -1 that carries the
                // supplier's name and id, and passes a tag built as id_name, such as 12_Name.
                SearchParamVO vo = new SearchParamVO();
                SearchFilter filter = new SearchFilter();
                vo.filter = new ArrayList<>();
                filter.type = -1;
                filter.value = supplier.name;
                filter.id = supplier.id;
                vo.filter.add(filter);
                CommonUtils.startSearchActivity(purchaseFragment.getActivity(), vo, "PageSearchSupplier", filter.id + "_" + filter.value);
            }
        });

        ViewUtils.displayImage(supplier.country.getPicUrl(), holder.countryImage);
        holder.sourceText.setText(supplier.name);

        // A null postageRule is shown as empty text; shippingType 6 is prefixed with a
        // transshipment label and 7 with a direct-mail label.
        String deliveryTip = supplier.postageRule;
        if (supplier.postageRule == null) {
            deliveryTip = "";
        }
        if (supplier.shippingType == 6) {
            holder.saleText.setText("[转运] " + deliveryTip);
        } else if (supplier.shippingType == 7) {
            holder.saleText.setText("[直邮] " + deliveryTip);
        } else {
            holder.saleText.setText(deliveryTip);
        }

        // The hint appears only for rule type 2 when the gap is positive and below
        // postageOriginPrice; a gap equal to postageFreePrice means nothing from this supplier is
        // selected, so it is hidden. For example, a free price of 10000, an origin price of 5000
        // and 7000 selected give a gap of 3000, which is shown.
        if (supplier.postageRuleJson != null) {
            int priceDiff = calcPostageGap(supplier);
            if (supplier.postageRuleJson.type == 2 &&
                    priceDiff < supplier.postageRuleJson.postageOriginPrice &&
                    priceDiff > 0 &&
                    priceDiff != supplier.postageRuleJson.postageFreePrice) {
                holder.freeDeliveryText.setVisibility(View.VISIBLE);
                holder.freeDeliveryText.setText("仅差¥" + CommonUtils.formatPrice(priceDiff) + "即可免官网邮费");
            } else {
                holder.freeDeliveryText.setVisibility(View.GONE);
            }
        } else {
            holder.freeDeliveryText.setVisibility(View.GONE);
        }

        if (supplier.type == 2) {
            holder.authImage.setVisibility(View.VISIBLE);
        } else {
            holder.authImage.setVisibility(View.GONE);
        }

        // The weight and fee footer appears only when this supplier has checked, available goods
        // with weight, and the fee text is blanked when postage is 0.
        int supplierWeight = calcSupplierWeight(supplier);
        if (supplierWeight > 0) {
            holder.allLayout.setVisibility(View.VISIBLE);
            holder.weightText.setText("重量总计：" + supplierWeight + "g");
            int postage = calcSupplierPostage(supplier);
            if (postage > 0) {
                holder.weightFeeText.setText("运费小计: ¥" + CommonUtils.formatPrice(postage));
            } else {
                holder.weightFeeText.setText("");
            }
        } else {
            holder.allLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Collects every checked entry as a CartGood, in list order.
     */
    public List<CartGood> getSelectedGoods() {
        List<CartGood> checkedList = new ArrayList<>();

        for (CheckedItem cartGood : goodsList) {
            if (cartGood.checked) {
                checkedList.add((CartGood) cartGood.value);
            }
        }

        return checkedList;
    }

    /**
     * Redraws the rows so the sale tips from the new result appear.
     */
    public void setSaleActivityResult(FindProductSaleActivityResult saleActivityResult) {
        this.saleActivityResult = saleActivityResult;
        notifyDataSetChanged();
    }

    /**
     * Available goods follow the flag and unavailable ones are forced off, while every supplier
     * header takes the flag; refreshAmount then redraws the list and pushes new totals.
     */
    public void setAllSelected(boolean selected) {

        for (CheckedItem cartGood : goodsList) {
            if (isGoodAvailable((CartGood) cartGood.value)) {
                cartGood.checked = selected;
            } else {
                cartGood.checked = false;
            }
        }

        for (CheckedItem cartSupplier : supplierList) {
            cartSupplier.checked = selected;
        }

        refreshAmount();
    }

    /**
     * Builds new CartItem objects per supplier in supplierList order that hold only the checked
     * goods, and leaves out suppliers with none; the Supplier and CartGood references themselves
     * are shared.
     */
    public ArrayList<CartItem> getSelectedItems() {

        ArrayList<CartItem> checkedItems = new ArrayList<>();

        for (CheckedItem suplierEntry : supplierList) {
            Supplier supplier = (Supplier) suplierEntry.value;

            CartItem cartItem = new CartItem();
            cartItem.supplier = supplier;
            cartItem.country = supplier.country;
            cartItem.cartGoodList = new ArrayList<>();

            for (CheckedItem goodEntry : goodsList) {
                CartGood cartGood = (CartGood) goodEntry.value;
                if (cartGood.supplier.getId() == supplier.getId()) {
                    if (goodEntry.checked) {
                        cartItem.cartGoodList.add(cartGood);
                    }
                }
            }

            if (cartItem.cartGoodList.size() > 0) {
                checkedItems.add(cartItem);
            }
        }

        return checkedItems;
    }

    @Override
    public int getCount() {
        // Counts goods rows only; headers are drawn separately by the sticky-header list.
        return goodsList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the CheckedItem wrapper, not the CartGood inside it.
        return goodsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position itself as the row id.
        return i;
    }

    /**
     * Pairs a model object with its selection flag; it is used raw, so callers cast value to
     * CartGood or Supplier.
     */
    class CheckedItem<T> {
        public T value;
        public boolean checked;

        public CheckedItem(T value) {
            this(value, false);
        }

        public CheckedItem(T v, boolean c) {
            value = v;
            checked = c;
        }
    }

    /**
     * Caches the row's view lookups and is stored as the view tag so recycled rows skip
     * findViewById.
     */
    class GoodViewHolder {

        ImageView checkBox;
        ImageView picImage;
        ImageView statusImage;
        TextView thirdTagText;
        TextView statusText;
        TextView titleText;
        TextView priceText;
        TextView subclassText;
        TextView numText;
        TextView saleTipText;
        LinearLayout bottomLayout;
        LinearLayout jumpLayout;
        TextView saleActivityText;

        public GoodViewHolder(View view) {
            checkBox = (ImageView) view.findViewById(R.id.check);
            picImage = (ImageView) view.findViewById(R.id.image_pic);
            statusImage = (ImageView) view.findViewById(R.id.image_status);
            thirdTagText = (TextView) view.findViewById(R.id.txt_third);
            statusText = (TextView) view.findViewById(R.id.txt_status);
            titleText = (TextView) view.findViewById(R.id.txt_title);
            priceText = (TextView) view.findViewById(R.id.txt_price);
            subclassText = (TextView) view.findViewById(R.id.txt_subclass);
            numText = (TextView) view.findViewById(R.id.txt_num);
            saleTipText = (TextView) view.findViewById(R.id.txt_sale_tip);
            saleActivityText = (TextView) view.findViewById(R.id.txt_sale_activity);
            bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
            jumpLayout = (LinearLayout) view.findViewById(R.id.ll_jump);
        }
    }

    /**
     * Caches the header's view lookups in the same way as GoodViewHolder.
     */
    class SupplierViewHolder {

        ImageView checkBox;
        ImageView countryImage;
        ImageView authImage;
        TextView sourceText;
        TextView saleText;
        TextView freeDeliveryText;
        LinearLayout jumpLayout;
        RelativeLayout allLayout;
        TextView weightText;
        TextView weightFeeText;

        public SupplierViewHolder(View view) {
            checkBox = (ImageView) view.findViewById(R.id.check);
            countryImage = (ImageView) view.findViewById(R.id.image_country);
            authImage = (ImageView) view.findViewById(R.id.image_auth);
            sourceText = (TextView) view.findViewById(R.id.txt_source);
            saleText = (TextView) view.findViewById(R.id.txt_sale);
            freeDeliveryText = (TextView) view.findViewById(R.id.txt_free_delivery);
            jumpLayout = (LinearLayout) view.findViewById(R.id.ll_jump);
            allLayout = (RelativeLayout) view.findViewById(R.id.rl_all);
            weightText = (TextView) view.findViewById(R.id.txt_weight);
            weightFeeText = (TextView) view.findViewById(R.id.txt_weight_fee);
        }
    }

    /**
     * Binds one good row and reuses convertView through the GoodViewHolder in its tag.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        GoodViewHolder holder = null;
        if (convertView == null) {
            convertView = purchaseFragment.getActivity().getLayoutInflater().inflate(R.layout.view_cart_entry, null);
            holder = new GoodViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GoodViewHolder) convertView.getTag();
        }
        // Listeners are set again on every bind, so a recycled view always acts on the entry of
        // its current position.
        final CheckedItem checked = goodsList.get(i);
        holder.jumpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(purchaseFragment.getActivity(), GoodsActivity.class);
                intent.putExtra("extra_goods_id", ((CartGood) checked.value).productId);
                intent.putExtra("extra_select_goods", ((CartGood) checked.value).goodsId);
                intent.putExtra("extra_refer", "PageShopCart");
                purchaseFragment.getActivity().startActivity(intent);
            }
        });
        holder.checkBox.setSelected(checked.checked);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the row flag first, then setGoodChecked decides the header state from it.
                checked.checked = !checked.checked;
                setGoodChecked((CartGood) checked.value, checked.checked);
                purchaseFragment.setAllChecked(isAllSelected());
                refreshAmount();
            }
        });

        ViewUtils.displayImage(((CartGood) checked.value).picUrl, holder.picImage);
        ProductSale sale = findSaleForActivity(((CartGood) checked.value).productId);
        if (sale != null) {
            holder.saleActivityText.setVisibility(View.VISIBLE);
            holder.saleActivityText.setText(sale.shoppingCartTip);
        } else {
            holder.saleActivityText.setVisibility(View.GONE);
        }

        // Resets every status view and the checkbox before applying the row's state, because a
        // recycled view would otherwise keep the labels of an earlier row.
        holder.statusImage.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.thirdTagText.setVisibility(View.GONE);
        holder.checkBox.setEnabled(true);

        // An operateStatus of 0 shows the invalid label and takes precedence over the sold-out
        // check; both cases disable the checkbox, under the same conditions as isGoodAvailable.
        if (((CartGood) checked.value).operateStatus == 0) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText("已失效");
            holder.checkBox.setEnabled(false);
        } else {
            if (((CartGood) checked.value).status == 0 || (((CartGood) checked.value).stock != null && ((CartGood) checked.value).stock == 0)) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("已抢光");
                holder.checkBox.setEnabled(false);
            }
        }

        // A sellSide of 2 is tagged as a third-party good and 3 as a member good; any other value
        // leaves the tag hidden.
        if (((CartGood) checked.value).sellSide == 2) {
            holder.thirdTagText.setVisibility(View.VISIBLE);
            holder.thirdTagText.setText("第三方商品");
        } else if (((CartGood) checked.value).sellSide == 3) {
            holder.thirdTagText.setVisibility(View.VISIBLE);
            holder.thirdTagText.setText("会员商品");
        }

        holder.titleText.setText(((CartGood) checked.value).name);
        holder.priceText.setText("¥" + CommonUtils.formatPrice(((CartGood) checked.value).currentPrice));
        holder.subclassText.setText(((CartGood) checked.value).specName);
        holder.numText.setText("X" + ((CartGood) checked.value).quantity);

        // Shows the drop from price to currentPrice; for example, 5900 minus 4900 shows a drop of
        // formatPrice(1000). INVISIBLE keeps the space of the hidden tip.
        int priceDiff = ((CartGood) checked.value).price - ((CartGood) checked.value).currentPrice;
        if (priceDiff > 0) {
            holder.saleTipText.setVisibility(View.VISIBLE);
            holder.saleTipText.setText("降¥" + CommonUtils.formatPrice(priceDiff));
        } else {
            holder.saleTipText.setVisibility(View.INVISIBLE);
        }

        // The bottom layout is visible only when the next row has the same supplier, so it is
        // hidden on the last row of each supplier and on the final row.
        if (i < goodsList.size() - 1) {
            if (((CartGood) checked.value).supplier.getId() == (((CartGood) goodsList.get(i + 1).value).supplier.getId())) {
                holder.bottomLayout.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.bottomLayout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public void updateUI(Object _return, int what, int result) {

        if (HostSet.CALCULATION_ORDER_AMOUNT_FOR_CART.getCode() == what) {
            amountResult = result == 1 ? (CalculationOrderAmountForCartResult) _return : null;
            notifyDataSetChanged();
            notifyTotals();
        }
    }
}
