/*
 * Shows a shopping cart as a list of goods grouped under sticky supplier headers, with a checked
 * flag on every good and every supplier. setData flattens the incoming CartItem list into a goods
 * list and a matching supplier list, and links each good back to its supplier. A row's header id
 * is its supplier id, so each supplier's goods must sit next to each other. Clicks on rows or
 * headers go through setGoodChecked or setSupplierChecked, which keep supplier and goods flags
 * consistent and then report the checked count and the all-checked state to the owning fragment.
 * Unavailable goods use a separate read-only layout, and a sale-activity result passed in later
 * adds a promotion tip per product.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.ProductSale;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.Supplier;
import com.valvarel.model.result.FindProductSaleActivityResult;
import com.valvarel.model.result.FindProductSaleActivityResult.ProductSaleActivity;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.purchase.ShoppingCartFragment;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.ResponseHandler.UiCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CartAdapter extends BaseAdapter implements UiCallback, StickyListHeadersAdapter {

    /**
     * Flat list of goods in the order the CartItems supplied them; the index here is the adapter
     * position, and each entry wraps a CartGood.
     */
    private List<CartAdapter.CheckableItem> items = new ArrayList<CartAdapter.CheckableItem>();
    /**
     * Holds one entry per supplier and keeps that supplier's check state, which setGoodChecked,
     * setSupplierChecked and setAllChecked keep in step with its goods.
     */
    private List<CartAdapter.CheckableItem> supplierItems = new ArrayList<CartAdapter.CheckableItem>();

    /**
     * Owning fragment: it receives the checked count and the all-checked state, and supplies the
     * Activity used to start search and goods screens.
     */
    private ShoppingCartFragment page;

    /**
     * Stays null until setSaleActivityResult is called; until then findProductSale returns null
     * and no row shows a promotion tip.
     */
    private FindProductSaleActivityResult saleActivityResult;

    /**
     * The lists are built straight away, so getCount is correct before the list first asks for
     * views.
     */
    public CartAdapter(ShoppingCartFragment page, List<CartItem> items) {
        this.page = page;
        setData(items);
    }

    /**
     * 设置商品的选中状态
     */
    private void setGoodChecked(CartGood good, boolean checked) {
        // Relies on setData having set good.supplier, since CartGood entries from the server are
        // only linked to their supplier there.
        int supplierId = good.supplier.id;
        CheckableItem supplierItem = findSupplierItem(supplierId);

        // 如果此供应商的所有商品都与新的状态一致
        // 则此商品的供应商也要相应的变成该状态
        boolean isAllChecked = true;

        // The caller has already flipped this good's own flag, so the loop checks it too. Example:
        // goods A checked and B unchecked, user checks B; B is now true, every flag matches true,
        // and the supplier becomes checked.
        for (CheckableItem item : items) {
            if (((CartGood) item.item).supplier.getId() == supplierId) {

                // 如果有一个商品的状态与新的状态不同，则不是全部一致
                if (item.checked != checked) {
                    isAllChecked = false;
                    break;
                }
            }
        }

        // Both branches give the same result when checked is false; the supplier ends up checked
        // only when the new state is checked and every one of its goods is checked.
        if (isAllChecked) {
            supplierItem.checked = checked;
        } else {
            // 否则供应商设为非选中状态
            supplierItem.checked = false;
        }

        // Rebinding redraws the header checkbox, which reads the supplier entry; refreshCount then
        // passes the new total to the fragment.
        notifyDataSetChanged();
        refreshCount();
    }

    /**
     * 设置供应商的选中状态
     */
    private void setSupplierChecked(Supplier supplier, boolean checked) {
        // The header click handler has already flipped this entry, so this line confirms the value
        // and the loop then copies it onto every good with the same supplier id.
        CheckableItem supplierItem = findSupplierItem(supplier.id);
        supplierItem.checked = checked;

        // 供应商状态变化时，它的所有商品的状态应该同时变化
        for (CheckableItem item : items) {
            if (((CartGood) item.item).supplier.getId() == supplier.getId()) {
                item.checked = checked;
            }
        }

        notifyDataSetChanged();
        refreshCount();
    }

    private void setData(List<CartItem> items) {

        // Clears both lists so that repeated calls rebuild the cart instead of adding to it.
        this.items.clear();
        this.supplierItems.clear();

        for (CartItem item : items) {

            // Copies the item's country onto the supplier so the header can load the country image
            // from the supplier alone.
            item.supplier.country = item.country;

            // One supplier entry is added per CartItem; findSupplierItem returns the first entry
            // whose id matches.
            CheckableItem supplierItem = new CheckableItem<>(item.supplier);
            this.supplierItems.add(supplierItem);

            for (CartGood good : item.cartGoodList) {
                // This back-reference is what getHeaderId, the divider logic and the check
                // synchronisation read.
                good.supplier = item.supplier;
                // The one-argument constructor leaves every good unchecked after a rebuild.
                CheckableItem goodItem = new CheckableItem<>(good);
                this.items.add(goodItem);
            }
        }
    }

    private boolean isAvailable(CartGood good) {
        // A good is available only when operateStatus and status are both nonzero and its stock is
        // either unknown (null) or nonzero. Example: statuses 1 with null stock is available, and
        // the same good with stock 0 is not. This test decides the row layout and the result of
        // getAvailableGoods.
        return good.operateStatus != 0 && good.status != 0
                && (good.stock == null || good.stock != 0);
    }

    /**
     * Linear scan over supplier entries; returns null when no entry has that id.
     */
    private CheckableItem findSupplierItem(int supplierId) {
        for (CheckableItem item : supplierItems) {
            if (((Supplier) item.item).getId() == supplierId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Counts goods only; supplier entries never add to the number shown on the delete button.
     */
    private int countChecked() {
        int count = 0;

        for (CheckableItem item : items) {
            if (item.checked) {
                count++;
            }
        }

        return count;
    }

    /**
     * 查找商品是否设置了特价
     */
    private ProductSale findProductSale(int goodId) {
        // Either a missing result or an empty activity list means no product has a sale.
        if (saleActivityResult == null
                || CommonUtils.isListEmpty(saleActivityResult.productSaleActivityList)) {
            return null;
        }

        for (ProductSaleActivity activity : saleActivityResult.productSaleActivityList) {

            // Activities are matched by their id against the product id passed in, and an activity
            // with an empty sale list is skipped rather than ending the search.
            if (activity.id != goodId
                    || CommonUtils.isListEmpty(activity.productSaleList)) {
                continue;
            }

            // Only the first sale of the matching activity is used for the tip.
            return activity.productSaleList.get(0);
        }

        return null;
    }

    /**
     * 将选中的商品数量通知页面
     */
    private void refreshCount() {
        page.updateDeleteButton(countChecked());
    }

    /**
     * 是否全部选中
     */
    private boolean isAllChecked() {

        // Considers goods only, and returns true when the cart is empty.
        for (CheckableItem item : items) {
            if (!item.checked) {
                return false;
            }
        }

        return true;
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky-header list groups consecutive rows that share an id under one header, so
        // this relies on setData keeping each supplier's goods adjacent.
        return ((CartGood) items.get(position).item).supplier.getId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // Header views are recycled through the tag, so every field below is set again on each
        // call.
        final SupplierViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_cart_mall, parent, false);

            holder = new SupplierViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SupplierViewHolder) convertView.getTag();
        }

        // The header's state is read from the supplier entry, not from the row's good, so it shows
        // the group's state.
        final CheckableItem item = findSupplierItem(((CartGood) items.get(position).item).supplier.id);
        holder.checkView.setSelected(item.checked);
        holder.checkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the supplier entry, pushes the new state to all its goods, then tells the
                // fragment whether the whole cart is now checked.
                item.checked = !item.checked;
                setSupplierChecked((Supplier) item.item, item.checked);
                page.setAllChecked(isAllChecked());
            }
        });

        holder.jumpLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens search with a single filter of type -1 holding the supplier's name and id;
                // the last argument is a label formed as "id_name".
                SearchParamVO vo = new SearchParamVO();
                SearchFilter selectedFilter = new SearchFilter();
                vo.filter = new ArrayList<>();
                selectedFilter.type = -1;
                selectedFilter.value = ((Supplier) item.item).name;
                selectedFilter.id = ((Supplier) item.item).id;
                vo.filter.add(selectedFilter);
                CommonUtils.startSearchActivity(page.getActivity(), vo, "PageSearchSupplier", selectedFilter.id + "_" + selectedFilter.value);
            }
        });

        ImageLoader.getInstance().displayImage(((Supplier) item.item).country.getPicUrl(),
                holder.countryView, ViewUtils.defaultOptions);

        holder.sourceText.setText(((Supplier) item.item).name);
        // Shipping types 6 and 7 add a bracketed prefix to the postage rule; any other type shows
        // the rule alone.
        if(((Supplier) item.item).shippingType == 6) {
            holder.saleText.setText("[转运] "+((Supplier) item.item).postageRule);
        } else if(((Supplier) item.item).shippingType == 7) {
            holder.saleText.setText("[直邮] "+((Supplier) item.item).postageRule);
        }else {
            holder.saleText.setText(((Supplier) item.item).postageRule);
        }

        // Supplier type 2 shows the auth badge; the visibility is set in both branches because
        // header views are reused.
        if (((Supplier) item.item).type == 2) {
            holder.authView.setVisibility(View.VISIBLE);
        } else {
            holder.authView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a good after the list is rebuilt.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 0 is the editable row and type 1 the disabled row; these values must stay below
        // getViewTypeCount so recycled views come back with the matching holder.
        boolean availble = isAvailable((CartGood) items.get(position).item);
        if (availble) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        int type = getItemViewType(position);

        // New views are inflated only when nothing is recycled; because recycling is per view
        // type, the tag cast in the next switch matches the layout.
        if (convertView == null) {
            switch (type) {
                case 0:
                    view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.view_cart_entry_edit, parent, false);
                    EditViewHolder holder = new EditViewHolder(view);
                    view.setTag(holder);
                    break;

                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.view_cart_entry_diable, parent, false);
                    DisabledViewHolder disabledHolder = new DisabledViewHolder(
                            view);
                    view.setTag(disabledHolder);
                    break;
            }
        }

        switch (type) {

            case 0:

                final EditViewHolder holder = (EditViewHolder) view.getTag();
                final CheckableItem item = items.get(position);

                // The bottom divider is visible only when the next row belongs to the same
                // supplier. Example: rows A1, A2, B1 give A1 a visible divider and A2 and B1 a
                // hidden one. INVISIBLE keeps the divider's space.
                if (position != items.size() - 1
                        && ((CartGood) items.get(position + 1).item).supplier.getId() == ((CartGood) item.item).supplier
                        .getId()) {

                    holder.bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomLayout.setVisibility(View.INVISIBLE);
                }

                // Listeners are attached again on every bind because holders move between
                // positions; each closure captures this position's entry.
                holder.checkView.setSelected(item.checked);
                holder.checkView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is flipped before setGoodChecked, which expects the good to
                        // already hold the new state.
                        item.checked = !item.checked;
                        setGoodChecked((CartGood) item.item, item.checked);
                        page.setAllChecked(isAllChecked());
                    }
                });

                ImageLoader.getInstance().displayImage(((CartGood) item.item).picUrl,
                        holder.picView, ViewUtils.defaultOptions);

                // Looked up by productId, which findProductSale compares with the activity ids.
                ProductSale productSale = findProductSale(((CartGood) item.item).productId);
                if (productSale != null) {
                    holder.saleActivityText.setVisibility(View.VISIBLE);
                    holder.saleActivityText.setText(productSale.shoppingCartTip);
                } else {
                    holder.saleActivityText.setVisibility(View.GONE);
                }

                // sellSide 2 and 3 each show a label; any other value hides it, which clears
                // labels left over from a recycled row.
                if (((CartGood) item.item).sellSide == 2) {
                    holder.thirdLabel.setVisibility(View.VISIBLE);
                    holder.thirdLabel.setText("第三方商品");
                } else if (((CartGood) item.item).sellSide == 3) {
                    holder.thirdLabel.setVisibility(View.VISIBLE);
                    holder.thirdLabel.setText("会员商品");
                } else {
                    holder.thirdLabel.setVisibility(View.GONE);
                }

                holder.picView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(page.getActivity(), GoodsActivity.class);
                        intent.putExtra("extra_goods_id", ((CartGood) item.item).productId);
                        intent.putExtra("extra_refer", "PageShopCart");
                        page.getActivity().startActivity(intent);
                    }
                });
                holder.subclassText.setText(((CartGood) item.item).specName);
                // Quantity is shown in an EditText; the plus and minus handlers below change only
                // the in-memory CartGood and this text.
                holder.countEdit.setText(((CartGood) item.item).quantity + "");

                holder.plusView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((CartGood) item.item).quantity++;
                        holder.countEdit.setText(((CartGood) item.item).quantity + "");
                    }
                });

                holder.reduceView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Decrementing stops at 1, so a click at quantity 1 does nothing.
                        if (((CartGood) item.item).quantity > 1) {
                            ((CartGood) item.item).quantity--;
                            holder.countEdit.setText(((CartGood) item.item).quantity + "");
                        }
                    }
                });
                break;

            case 1:

                // Disabled rows still have a check toggle, so unavailable goods can be checked and
                // are counted by countChecked and returned by getCheckedGoods.
                final DisabledViewHolder holder1 = (DisabledViewHolder) view.getTag();
                final CheckableItem item1 = items.get(position);

                if (position != items.size() - 1
                        && ((CartGood) items.get(position + 1).item).supplier.getId() == ((CartGood) item1.item).supplier
                        .getId()) {

                    holder1.bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    holder1.bottomLayout.setVisibility(View.INVISIBLE);
                }

                holder1.jumpLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(page.getActivity(), GoodsActivity.class);
                        intent.putExtra("extra_goods_id", ((CartGood) item1.item).productId);
                        intent.putExtra("extra_refer", "PageShopCart");
                        page.getActivity().startActivity(intent);
                    }
                });

                holder1.checkView.setSelected(item1.checked);
                holder1.checkView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        item1.checked = !item1.checked;
                        setGoodChecked((CartGood) item1.item, item1.checked);
                        page.setAllChecked(isAllChecked());
                    }
                });

                ViewUtils.displayImage((((CartGood) item1.item).picUrl), holder1.picView);

                ProductSale productSale1 = findProductSale(((CartGood) item1.item).productId);
                if (productSale1 != null) {
                    holder1.saleActivityText.setVisibility(View.VISIBLE);
                    holder1.saleActivityText.setText(productSale1.shoppingCartTip);
                } else {
                    holder1.saleActivityText.setVisibility(View.GONE);
                }

                if (((CartGood) item1.item).sellSide == 2) {
                    holder1.thirdLabel.setVisibility(View.VISIBLE);
                    holder1.thirdLabel.setText("第三方商品");
                } else if (((CartGood) item1.item).sellSide == 3) {
                    holder1.thirdLabel.setVisibility(View.VISIBLE);
                    holder1.thirdLabel.setText("会员商品");
                } else {
                    holder1.thirdLabel.setVisibility(View.GONE);
                }

                // operateStatus 0 takes precedence and shows the expired label; otherwise status 0
                // or a stock of exactly 0 shows the sold-out label. These are the same conditions
                // isAvailable tests.
                if (((CartGood) item1.item).operateStatus == 0) {
                    holder1.statusText.setVisibility(View.VISIBLE);
                    holder1.statusText.setText("已失效");
                } else if (((CartGood) item1.item).status == 0
                        || (((CartGood) item1.item).stock != null && ((CartGood) item1.item).stock == 0)) {
                    holder1.statusText.setVisibility(View.VISIBLE);
                    holder1.statusText.setText("已抢光");
                } else {
                    holder1.statusText.setVisibility(View.GONE);
                }

                holder1.titleText.setText(((CartGood) item1.item).name);
                // The yuan sign is put in front of the price text returned by
                // CommonUtils.formatPrice.
                holder1.priceText.setText("¥"
                        + CommonUtils.formatPrice(((CartGood) item1.item).currentPrice));
                holder1.subclassText.setText(((CartGood) item1.item).specName);
                // Disabled rows show the quantity read-only with an X prefix instead of the
                // editing controls.
                holder1.numText.setText("X" + ((CartGood) item1.item).quantity);
                break;
        }

        return view;
    }

    class SupplierViewHolder {

        ImageView checkView;
        ImageView countryView;
        ImageView authView;
        TextView sourceText;
        TextView saleText;
        LinearLayout jumpLayout;

        public SupplierViewHolder(View view) {
            checkView = (ImageView) view.findViewById(R.id.check);
            countryView = (ImageView) view.findViewById(R.id.image_country);
            authView = (ImageView) view.findViewById(R.id.image_auth);
            sourceText = (TextView) view.findViewById(R.id.txt_source);
            saleText = (TextView) view.findViewById(R.id.txt_sale);
            jumpLayout = (LinearLayout) view.findViewById(R.id.ll_jump);
            // The header layout has a select-all area and a free-delivery text; both are hidden in
            // every supplier header this adapter shows.
            view.findViewById(R.id.rl_all).setVisibility(View.GONE);
            view.findViewById(R.id.txt_free_delivery).setVisibility(View.GONE);
        }

    }

    class EditViewHolder {

        ImageView checkView;
        TextView thirdLabel;
        ImageView picView;
        TextView subclassText;
        ImageView reduceView;
        EditText countEdit;
        ImageView plusView;
        LinearLayout bottomLayout;
        TextView saleActivityText;

        public EditViewHolder(View view) {
            checkView = (ImageView) view.findViewById(R.id.image_check);
            thirdLabel = (TextView) view.findViewById(R.id.txt_third);
            picView = (ImageView) view.findViewById(R.id.image_pic);
            reduceView = (ImageView) view.findViewById(R.id.image_reduce);
            plusView = (ImageView) view.findViewById(R.id.image_plus);
            countEdit = (EditText) view.findViewById(R.id.edit_count);
            subclassText = (TextView) view.findViewById(R.id.txt_subclass);
            saleActivityText = (TextView) view.findViewById(R.id.txt_sale_activity);
            bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
        }

    }

    class DisabledViewHolder {

        ImageView checkView;
        TextView thirdLabel;
        ImageView picView;
        TextView statusText;
        TextView titleText;
        TextView priceText;
        TextView subclassText;
        TextView numText;
        LinearLayout bottomLayout;
        LinearLayout jumpLayout;
        TextView saleActivityText;

        public DisabledViewHolder(View view) {
            checkView = (ImageView) view.findViewById(R.id.image_check);
            thirdLabel = (TextView) view.findViewById(R.id.txt_third);
            picView = (ImageView) view.findViewById(R.id.image_pic);
            statusText = (TextView) view.findViewById(R.id.txt_status);
            titleText = (TextView) view.findViewById(R.id.txt_title);
            priceText = (TextView) view.findViewById(R.id.txt_price);
            subclassText = (TextView) view.findViewById(R.id.txt_subclass);
            numText = (TextView) view.findViewById(R.id.txt_num);
            saleActivityText = (TextView) view.findViewById(R.id.txt_sale_activity);
            bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
            jumpLayout = (LinearLayout) view.findViewById(R.id.ll_jump);
        }

    }

    /**
     * Returns checked goods in list order, including unavailable ones; supplier entries are not
     * included.
     */
    public List<CartGood> getCheckedGoods() {

        List<CartGood> checkedGoods = new ArrayList<>();

        for (CheckableItem item : items) {
            if (item.checked) {
                checkedGoods.add((CartGood) item.item);
            }
        }

        return checkedGoods;
    }

    public void setSaleActivityResult(FindProductSaleActivityResult saleActivityResult) {
        // Rebinding makes visible rows look up their promotion tip against the new result.
        this.saleActivityResult = saleActivityResult;
        notifyDataSetChanged();
    }

    /**
     * Pairs a good or supplier with its flag; the adapter uses it as a raw type and casts item to
     * CartGood or Supplier depending on which list it came from.
     */
    class CheckableItem<T> {
        public T item;
        public boolean checked;

        public CheckableItem(T item) {
            // New entries start unchecked.
            this(item, false);
        }

        public CheckableItem(T item, boolean checked) {
            this.item = item;
            this.checked = checked;
        }

    }

    /**
     * Changes the goods and their supplier entries to the same state.
     */
    public void setAllChecked(boolean ischecked) {

        // Unlike the click handlers, this does not call page.setAllChecked; it only rebinds and
        // reports the new count.
        for (CartAdapter.CheckableItem item : items) {
            item.checked = ischecked;
        }

        for (CartAdapter.CheckableItem supplierItem : supplierItems) {
            supplierItem.checked = ischecked;
        }

        notifyDataSetChanged();
        refreshCount();
    }

    /**
     * 获取所有可用商品
     */
    public List<CartGood> getAvailableGoods() {

        // Ignores checked flags and returns every good that passes isAvailable, in list order.
        List<CartGood> availableGoods = new ArrayList<>();

        for (CartAdapter.CheckableItem item : items) {
            if (isAvailable((CartGood) item.item)) {
                availableGoods.add((CartGood) item.item);
            }
        }

        return availableGoods;
    }

    /**
     * Empty implementation of the UiCallback interface; this adapter does nothing with the data,
     * flag or task id it receives.
     */
    @Override
    public void updateUI(Object data, int accessFlag, int taskId) {

    }
}
