/*
 * A pop-up that lets the user pick one option from each spec group of a product, choose a
 * quantity, and then act on the chosen goods according to the mode. The four modes are add to cart
 * through a network request, order now by opening order submission, open a sale-notice screen, or
 * just post the selection back. The spec groups are built from specsAndGoods. Each selection
 * change calls refreshViews, which enables or disables options by looking at which goods are
 * online and in stock. Confirmed quantities go into countMap, which tryAddCount checks against
 * stock and purchase limits. The cart request's answer comes back through updateUI.
 */
package com.valvarel.view;

import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.CartGood;
import com.valvarel.model.CartItem;
import com.valvarel.model.ProductGoods;
import com.valvarel.model.ProductSpec;
import com.valvarel.model.event.AddCartSuccess;
import com.valvarel.model.event.EventRequestCart;
import com.valvarel.model.event.EventUpdateProductGoods;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.model.result.ProductSpecsAndGoodsResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.GalleryActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.mine.SaleNoticeAddActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GroupActivity;
import com.valvarel.ui.purchase.SubmitOrderForCartsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements UiCallback so that the add-to-cart request started in onClick reports back to
 * updateUI on this same instance.
 */
public class SubclassCartPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener, ResponseHandler.UiCallback {

    /**
     * Goods preselected by the caller. When it is non-null, selectDefault checks its options and
     * leaves every other option enabled.
     */
    private ProductGoods selectedGoods;
    BaseActivity activity;
    private ImageView firstPicView;
    private ImageView firstPicAnimView;
    private TextView perPriceView;
    private TextView selectedSubclassView;
    private TextView stockView;
    private TextView weightView;
    private TextView thirdView;

    private ImageView plusView;
    private ImageView reduceView;
    private EditText countEdit;
    private TextView addCartView;
    private LinearLayout subclassContainer;

    private ProductSpecsAndGoodsResult specsAndGoods;
    /**
     * Decides which branch the confirm button takes in onClick. Mode 3 also skips the availability
     * refresh and the host-activity flags.
     */
    private int mode; //1.加入购物车 2.立即下单 3.开售提醒 4.仅回传所选规格
    private HashMap<String, Integer> countMap = new HashMap<String, Integer>(); //规格对应数量
    /**
     * Index i matches productSpecList index i, and child j of each layout matches specList index
     * j. Every enable/disable loop relies on this pairing.
     */
    private ArrayList<TagFlowLayout> specLayouts = new ArrayList<TagFlowLayout>();
    private GetProductResult productResult;
    private int orderType;
    /**
     * When set, refreshViews shows the goods' activityPrice instead of its price, provided
     * activityPrice is not null.
     */
    private boolean useActivityPrice = false;
    /**
     * Only forwarded, as the source-tag extra, to the order screen in mode 2.
     */
    private ArrayList<String> sourceTags = new ArrayList<String>();

    public SubclassCartPopup(BaseActivity activity, GetProductResult productResult, ProductSpecsAndGoodsResult specsAndGoods, int mode, ProductGoods selectedGoods, int orderType) {
        this.activity = activity;
        this.productResult = productResult;
        this.specsAndGoods = specsAndGoods;
        this.mode = mode;
        this.orderType = orderType;
        this.selectedGoods = selectedGoods;
        // The host activity is only told when the mode is not sale notice. Only GoodsActivity and
        // GroupActivity are recognised; any other host is left untouched.
        if (mode != 3) {
            if (activity instanceof GoodsActivity) {
                ((GoodsActivity) activity).setQuickBuy(true);
            } else if (activity instanceof GroupActivity) {
                ((GroupActivity) activity).setGroupSelected(true);
            }
        }
        // Inflated with a null parent, so the pop-up's own width and height, both match-parent,
        // decide its size.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.view_choose_subclass_cart, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.findViewById(R.id.image_close).setOnClickListener(this);

        firstPicView = (ImageView) contentView.findViewById(R.id.image_first_pic);
        TextView txtTip = (TextView) contentView.findViewById(R.id.tips);
        txtTip.setText(Html.fromHtml("<font color='#ff624a'>温馨提示：</font>以下信息均由海外官网提供，" +
                "仅供参考，恕不接受色差尺码问题的退换货。"));
        firstPicView.setOnClickListener(this);
        firstPicAnimView = (ImageView) contentView.findViewById(R.id.image_first_pic_animation);
        firstPicAnimView.setOnClickListener(this);
        perPriceView = (TextView) contentView.findViewById(R.id.txt_per_price);
        selectedSubclassView = (TextView) contentView.findViewById(R.id.txt_selected_subclass);
        stockView = (TextView) contentView.findViewById(R.id.txt_stock);
        weightView = (TextView) contentView.findViewById(R.id.txt_weight);
        thirdView = (TextView) contentView.findViewById(R.id.txt_third);
        thirdView.setVisibility(View.GONE);
        plusView = (ImageView) contentView.findViewById(R.id.image_plus);
        plusView.setOnClickListener(this);
        reduceView = (ImageView) contentView.findViewById(R.id.image_reduce);
        reduceView.setOnClickListener(this);
        countEdit = (EditText) contentView.findViewById(R.id.edit_count);
        // The field cannot be typed into, so the quantity only changes through the plus and minus
        // buttons, which keep it a whole number of at least 1.
        countEdit.setEnabled(false);
        countEdit.setText("1");
        addCartView = (TextView) contentView.findViewById(R.id.txt_add_cart);
        addCartView.setOnClickListener(this);
        subclassContainer = (LinearLayout) contentView.findViewById(R.id.ll_subclass);

        // The product's first picture shows until a selection supplies goods or option artwork.
        loadPicture(productResult.product.firstPic);
        //清空重建规格
        buildSpecViews();
        selectDefault();

        //刷新控件显示
        refreshViews();

        // Being focusable lets the content view receive the back key handled in onKey. Outside
        // touches are also allowed to dismiss the window.
        setFocusable(true);
        setOutsideTouchable(true);
        contentView.setOnKeyListener(this);
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent));
    }

    /**
     * 刷新控件显示
     */
    private void refreshViews() {
        // Shows the chosen option names even when the selection is incomplete.
        selectedSubclassView.setText(getSelectedSpecNames());
        // getSpecKey returns null as soon as any group has no selection, so a non-empty key means
        // every group has a choice.
        String key = getSpecKey();
        if (!TextUtils.isEmpty(key)) {
            // A complete key can still match no goods, because that combination does not exist.
            // That case is shown as out of stock with no weight.
            ProductGoods goods = findGoods(key);
            if (goods != null) {
                weightView.setText("重量" + goods.weight + "g");
                if(useActivityPrice && goods.activityPrice != null){
                    perPriceView.setText(CommonUtils.formatPriceYuan(goods.activityPrice));
                }else {
                    perPriceView.setText(CommonUtils.formatPriceYuan(goods.price));
                }
                String stockTip = "";
                // A null stock means stock is not tracked and shows no tip. Only stock of 10 or
                // less is mentioned: 0 shows the no-stock text, and 7, for example, shows "only 7
                // left".
                if (goods.stock != null && goods.stock <= 10) {
                    if (goods.stock == 0) {
                        stockTip = "(无库存)";
                    } else {
                        stockTip = "(仅剩" + goods.stock + "件)";
                    }
                }
                stockView.setText(stockTip);
                // sellSide 2 and 3 each get their own label. Any other value hides the label.
                if(goods.sellSide == 2){
                    thirdView.setVisibility(View.VISIBLE);
                    thirdView.setText("第三方商品");
                }else if(goods.sellSide == 3){
                    thirdView.setVisibility(View.VISIBLE);
                    thirdView.setText("会员商品");
                }else{
                    thirdView.setVisibility(View.GONE);
                }
            } else {
                thirdView.setVisibility(View.GONE);
                stockView.setText("(无库存)");
                weightView.setText("");
            }
        } else {
            // With an incomplete selection, the product-level price is shown with a yuan sign in
            // front, and the stock, weight and seller labels are cleared.
            perPriceView.setText("¥" + CommonUtils.formatPrice(productResult.product.price));
            if(orderType != 1) {
                stockView.setText("");
            }else{
                stockView.setText("");
            }
            weightView.setText("");
            thirdView.setVisibility(View.GONE);
        }
        if (mode == 3) {
            //开售提醒不需要刷新可选状态
            return;
        }
        // The incomplete case narrows options in three passes. The first pass is the only place
        // options are re-enabled, so the later passes can only disable more.
        if (TextUtils.isEmpty(key)) {
            //条件不足时
            //遍历不同规格表，设置哪些规格可点
            for (int i = 0; i < specLayouts.size(); i++) {
                TagFlowLayout layout = specLayouts.get(i);
                for (int j = 0; j < specsAndGoods.productSpecList.get(i).specList.size(); j++) {
                    int specId = specsAndGoods.productSpecList.get(i).specList.get(j).id;
                    if (hasAvailableSpec(specId)) {
                        layout.getChildAt(j).setEnabled(true);
                    } else {
                        layout.getChildAt(j).setEnabled(false);
                    }
                }
            }
            // Pass two: for each group that has a selection, disable any option in the other
            // groups that never appears with that selection in an online, not-sold-out goods.
            for (int i = 0; i < specLayouts.size(); i++) {
                TagFlowLayout layout = specLayouts.get(i);
                Set<Integer> list = layout.getSelectedList();
                if (list != null && list.size() > 0) {
                    //有选中项
                    int index = list.iterator().next();
                    int id1 = specsAndGoods.productSpecList.get(i).specList.get(index).id;
                    //查看其余可用的规格
                    for (int k = 0; k < specLayouts.size(); k++) {
                        if (k != i) {
                            TagFlowLayout layout1 = specLayouts.get(k);
                            for (int l = 0; l < specsAndGoods.productSpecList.get(k).specList.size(); l++) {
                                int id2 = specsAndGoods.productSpecList.get(k).specList.get(l).id;
                                if (!isSpecPairAvailable(id1, id2)) {
                                    layout1.getChildAt(l).setEnabled(false);
                                }
                            }
                        }
                    }
                }
            }

            // Pass three uses only the selections in the leading groups, taken in group order. It
            // runs only when at least two of them are selected, and it uses just the first two
            // ids.
            String partialKey = getPartialSpecKey();
            if(!TextUtils.isEmpty(partialKey) && partialKey.contains("_")){
                String[] keys = partialKey.split("_");
                if(keys != null && keys.length >= 2){
                    for(int i = 0; i < specLayouts.size(); i++){
                        TagFlowLayout layout = specLayouts.get(i);
                        Set<Integer> list = layout.getSelectedList();
                        // Only groups with no selection are checked here. Each option stays
                        // enabled only if some goods contains both leading ids and this option.
                        if(list == null || list.size() == 0){
                            for(int j = 0; j < specsAndGoods.productSpecList.get(i).specList.size(); j++){
                                ProductSpec.Spec spec = specsAndGoods.productSpecList.get(i).specList.get(j);
                                //遍历一遍商品，看看第一个符合条件的商品规则是否有库存
                                boolean isPropAvl = false;
                                // The first goods that matches decides the result for this option,
                                // and the loop stops there.
                                for(ProductGoods productGoods : specsAndGoods.productGoodsList){
                                    if(matchesGoods(Integer.valueOf(keys[0]), spec.id, productGoods) && matchesGoods(Integer.valueOf(keys[1]), spec.id, productGoods)){
                                        //满足条件且有库存
                                        if(productGoods.stock != null && productGoods.stock == 0){
                                            isPropAvl = false;
                                            break;
                                        }else{
                                            isPropAvl = true;
                                            break;
                                        }
                                    }
                                }
                                if(!isPropAvl){
                                    layout.getChildAt(j).setEnabled(false);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            //条件足够时，只需获取有无货和下架，遍历表一次
            for (int i = 0; i < specLayouts.size(); i++) {
                TagFlowLayout layout = specLayouts.get(i);
                for (int j = 0; j < specsAndGoods.productSpecList.get(i).specList.size(); j++) {
                    int specId = specsAndGoods.productSpecList.get(i).specList.get(j).id;
                    if(!hasAvailableSpec(specId)){
                        layout.getChildAt(j).setEnabled(false);
                    }
                }
            }
        }
    }
    /**
     * 刷新商品图片
     */
    private void loadPicture(String picUrl) {
        // An empty URL keeps the current image and tag.
        if (TextUtils.isEmpty(picUrl)) {
            return;
        }
        ImageLoader.getInstance().displayImage(picUrl, firstPicView,
                ViewUtils.defaultOptions);
        // The URL is stored as the view's tag because the picture click in onClick reads the tag
        // to open the gallery.
        firstPicView.setTag(picUrl);
        ImageLoader.getInstance().displayImage(picUrl, firstPicAnimView,
                ViewUtils.defaultOptions);
        firstPicAnimView.setTag(picUrl);
    }

    /**
     * Returns true when any goods whose underscore-separated specIds contains this id is online
     * (status 1) and has positive or untracked stock. Otherwise returns false.
     */
    private boolean hasAvailableSpec(int propId) {
        for (int i = 0; i < specsAndGoods.productGoodsList.size(); i++) {
            ProductGoods productGoods = specsAndGoods.productGoodsList.get(i);
            // Ids are compared as strings, so an id of 12 matches the part "12" but not "112".
            String[] ids = productGoods.specIds.split("_");
            if (ids != null) {
                for (String id : ids) {
                    if (id.equalsIgnoreCase("" + propId)) {
                        if (productGoods.onlineStatus == 1 && (productGoods.stock == null || productGoods.stock > 0)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True as soon as one goods passes matchesGoods for this pair. A goods list with no matching
     * entry gives false.
     */
    private boolean isSpecPairAvailable(int id1, int id2) {
        for (ProductGoods productGoods : specsAndGoods.productGoodsList) {
            if(matchesGoods(id1, id2, productGoods)){
                return true;
            }
        }
        return false;
    }

    /**
     * A goods matches only if its specIds has at least two parts and contains both ids. It must
     * also have a stock that is not exactly 0 (null counts as available) and an onlineStatus other
     * than 0.
     */
    private boolean matchesGoods(int id1, int id2, ProductGoods productGoods){
        if(productGoods != null){
            String[] ids = productGoods.specIds.split("_");
            if (ids != null && ids.length >= 2) {
                //第一个值匹配
                boolean match1 = false;
                for (String id : ids) {
                    if (id.equalsIgnoreCase("" + id1)) {
                        match1 = true;
                        break;
                    }
                }
                if (match1) {
                    //继续比较
                    for (String id : ids) {
                        if (id.equalsIgnoreCase("" + id2)) {
                            if ((productGoods.stock == null || productGoods.stock != 0) && productGoods.onlineStatus != 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plain membership test on an underscore-joined id string, with no stock or status checks.
     */
    private boolean specIdsContain(int id, String spec) {
        String[] ids = spec.split("_");
        if (ids != null) {
            for (String idStr : ids) {
                if (idStr.equalsIgnoreCase("" + id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false and shows a tip when the goods is offline, missing, short of stock, or over
     * the per-person limit. Only on success is the running total for the key written back.
     */
    private boolean tryAddCount(String key, int addCount) {
        int count = addCount;
        // The counts add up across presses, so confirming 2 then 3 for one key stores 5 and checks
        // 5 against stock. Order-now (mode 2) clears countMap before each press.
        if (countMap.containsKey(key)) {
            count += countMap.get(key);
        }
        // Example: stock 5 and 3 already stored for this key. Adding 3 gives 6, which exceeds 5,
        // so the stock tip is shown and nothing is stored.
        ProductGoods goods = findGoods(key);
        String tip = "";
        boolean addable = false;
        if (goods != null) {
            if (goods.onlineStatus == 0) {
                tip = "该规则商品已下线";
                addable = false;
            } else if (goods.stock == null || count <= goods.stock) {
                //goods.stock == null表示没设置库存
                //库存够
                //计算一下维护的所有产品数量加上当前新加的是否不超过限购数量
                int totalCount = totalCount();
                totalCount += addCount;
                if (productResult.saleRule.limitedMaxNum == null || totalCount <= productResult.saleRule.limitedMaxNum) {
                    addable = true;
                    countMap.put(key, count);
                } else {
                    addable = false;
                    tip = "该商品每人限购" + productResult.saleRule.limitedMaxNum + "件";
                }
            } else {
                tip = "库存不足";
                addable = false;
            }
        } else {
            tip = "库存不足";
            addable = false;
        }
        if (!addable) {
            activity.showTips(tip);
        }
        return addable;
    }

    /**
     * Matching uses exact string equality, so a goods is found only when its specIds is written
     * exactly as getSpecKey builds keys: ids in ascending numeric order joined by underscores.
     * Null or empty keys return null.
     */
    private ProductGoods findGoods(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        ProductGoods goods = null;
        for (ProductGoods productGoods : specsAndGoods.productGoodsList) {
            if (productGoods.specIds.equals(key)) {
                goods = productGoods;
                break;
            }
        }
        return goods;
    }

    private void buildSpecViews() {
        // Clearing both the views and specLayouts keeps the index pairing with productSpecList if
        // the groups are rebuilt.
        subclassContainer.removeAllViews();
        specLayouts.clear();
        String sizePicUrl = "";
        boolean hasSizePic = false;
        // Only the first picture whose URL contains the size-chart path fragment is used. Without
        // one, the size link and tip icon stay hidden.
        for (GetProductResult.Pic pic : productResult.picList) {
            if (pic.picUrl.contains("cdn.app.example/real/img/size")) {
                sizePicUrl = pic.picUrl;
                hasSizePic = true;
                break;
            }
        }
        for (int i = 0; i < specsAndGoods.productSpecList.size(); i++) {
            final ProductSpec spec = specsAndGoods.productSpecList.get(i);
            View specContainer = LayoutInflater.from(activity).inflate(R.layout.view_specs, null);
            // The size-chart link and the tip icon are shown only on the first spec group.
            if (i == 0 && hasSizePic) {
                //第一个规则表，可能带有尺码
                TextView txtSize = (TextView) specContainer.findViewById(R.id.txt_size);
                txtSize.setVisibility(View.VISIBLE);
                txtSize.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                txtSize.getPaint().setAntiAlias(true);
                // Copied into a final local so the anonymous listener can capture it.
                final String sizeUrl = sizePicUrl;
                txtSize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> urlList = new ArrayList<String>();
                        urlList.add(sizeUrl);
                        activity.startActivity(new Intent(activity, GalleryActivity.class)
                                .putExtra("extra_url_list", urlList));
                    }
                });
                View imgSizeTip = specContainer.findViewById(R.id.image_size_tip);
                imgSizeTip.setVisibility(View.VISIBLE);
                imgSizeTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(activity, WebActivity.class);
                        it.putExtra("url", "http://m.app.example/event/chima/chimabiao.html");
                        activity.startActivity(it);
                    }
                });
            }
            TextView txtPropName = (TextView) specContainer.findViewById(R.id.txt_spec_name);
            txtPropName.setText(spec.name.trim());
            final TagFlowLayout tagLayout = (TagFlowLayout) specContainer.findViewById(R.id.tag_flow_layout);
            // The adapter renders one tag per spec option, in specList order, using its trimmed
            // name.
            tagLayout.setAdapter(new FlowAdapter<ProductSpec.Spec>(spec.specList) {
                @Override
                public View getView(FlowLayout parent, int position, ProductSpec.Spec propItem) {
                    TextView tv = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_tag, tagLayout, false);
                    tv.setText(propItem.name.trim());
                    return tv;
                }
            });
            tagLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                @Override
                public void onSelect(Set<Integer> selectPosSet) {
                    //规格选择改变后，刷新其余控件可选对象
                    refreshViews();
                    //判断能显示哪张图
                    if (!TextUtils.isEmpty(getSpecKey()) && findGoods(getSpecKey()) != null && !TextUtils.isEmpty(findGoods(getSpecKey()).picUrl)) {
                        //如果选择的规格完整且有配图
                        loadPicture(findGoods(getSpecKey()).picUrl);
                    } else if (selectPosSet.iterator().hasNext()) {
                        //如果能获取到选择
                        int index = selectPosSet.iterator().next();
                        String url = spec.specList.get(index).picUrl;
                        if (!TextUtils.isEmpty(url)) {
                            loadPicture(url);
                        }
                    }
                }
            });
            subclassContainer.addView(specContainer);
            specLayouts.add(tagLayout);
        }
    }

    /**
     * Picks a goods to preselect. The caller's goods wins. In sale-notice mode, the only goods is
     * used if the list holds exactly one. In other modes, a goods is used only if it is the single
     * online goods with stock left or untracked stock.
     */
    private void selectDefault() {
        ProductGoods goods = null;
        if (selectedGoods != null) {
            //获取商品发现选择了一个默认规则
            goods = selectedGoods;
        } else {
            if (mode == 3) {
                if (specsAndGoods.productGoodsList.size() == 1) {
                    goods = specsAndGoods.productGoodsList.get(0);
                }
            } else {
                //判断是否只有一个可用的规则
                for (ProductGoods productGoods : specsAndGoods.productGoodsList) {
                    // A second available goods returns immediately, so a product with several
                    // buyable variants starts with nothing selected.
                    if (productGoods.onlineStatus == 1 && (productGoods.stock == null || productGoods.stock > 0)) {
                        if (goods == null) {
                            goods = productGoods;
                        } else {
                            //如果有多个可用的，不默认选择
                            return;
                        }
                    }
                }
            }
        }
        if (goods == null) {
            return;
        } else {
            String key = goods.specIds;
            for (int i = 0; i < specsAndGoods.productSpecList.size(); i++) {
                for (int j = 0; j < specsAndGoods.productSpecList.get(i).specList.size(); j++) {
                    int id = specsAndGoods.productSpecList.get(i).specList.get(j).id;
                    // Example: key "5_12" checks the option with id 5 in one group and id 12 in
                    // another. When no goods was passed in, every other option is disabled.
                    if (specIdsContain(id, key)) {
                        specLayouts.get(i).setChecked(j);
                    } else if(selectedGoods == null){
                        specLayouts.get(i).getChildAt(j).setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Sum of every quantity stored in countMap. This is 0 when nothing has been confirmed.
     */
    private int totalCount() {
        int totalCount = 0;
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            totalCount += entry.getValue();
        }
        return totalCount;
    }

    /**
     * A null minimum always passes. Example: minimum 2 with a total of 1 fails, and onClick then
     * shows the minimum-purchase tip.
     */
    private boolean meetsMinNum() {
        boolean meets = true;
        if (productResult.saleRule.limitedMinNum != null) {
            int count = totalCount();
            if (productResult.saleRule.limitedMinNum > count) {
                meets = false;
            }
        }
        return meets;
    }

    /**
     * Example: selected option ids 12 and 5 give "5_12" after sorting. Any group with nothing
     * selected makes the result null instead.
     */
    private String getSpecKey() {
        String key = "";
        ArrayList<Integer> propIds = new ArrayList<Integer>();
        for (int i = 0; i < specLayouts.size(); i++) {
            TagFlowLayout layout = specLayouts.get(i);
            if (layout.getSelectedList().size() < 1) {
                //某规格未选，失败
                return null;
            }
            int index = layout.getSelectedList().iterator().next();
            propIds.add(specsAndGoods.productSpecList.get(i).specList.get(index).id);
        }
        Collections.sort(propIds);
        for (int i = 0; i < propIds.size(); i++) {
            key += propIds.get(i);
            if (i < propIds.size() - 1) {
                key += "_";
            }
        }
        return key;
    }
    /**
     * Lists, in group order, the name of each group that still has no selection, each followed by
     * a space.
     */
    private String getMissingSpecTip() {
        String tip = "请选择 ";
        for (int i = 0; i < specLayouts.size(); i++) {
            TagFlowLayout layout = specLayouts.get(i);
            if (layout.getSelectedList().size() < 1) {
                tip += specsAndGoods.productSpecList.get(i).name + " ";
            }
        }
        return tip;
    }

    /**
     * Unlike getSpecKey, the ids stay in group order and are not sorted, and collection stops at
     * the first group with no selection. Example: groups picked 7, 3 and none gives "7_3". If the
     * first group has no selection the result is empty.
     */
    private String getPartialSpecKey() {
        String key = "";
        ArrayList<Integer> propIds = new ArrayList<Integer>();
        for (int i = 0; i < specLayouts.size(); i++) {
            TagFlowLayout layout = specLayouts.get(i);
            if (layout.getSelectedList().size() < 1) {
                break;
            }
            int index = layout.getSelectedList().iterator().next();
            propIds.add(specsAndGoods.productSpecList.get(i).specList.get(index).id);
        }
        for (int i = 0; i < propIds.size(); i++) {
            key += propIds.get(i);
            if (i < propIds.size() - 1) {
                key += "_";
            }
        }
        return key;
    }
    /**
     * Example: picks "Red" and "L" in two groups give "Red_L". Groups without exactly one
     * selection are skipped.
     */
    private String getSelectedSpecNames() {
        String subclass = "";
        ArrayList<String> propNames = new ArrayList<String>();
        for (int i = 0; i < specLayouts.size(); i++) {
            TagFlowLayout layout = specLayouts.get(i);
            if (layout.getSelectedList().size() == 1) {
                int index = layout.getSelectedList().iterator().next();
                propNames.add(specsAndGoods.productSpecList.get(i).specList.get(index).name);
            }
        }
        for (int i = 0; i < propNames.size(); i++) {
            subclass += propNames.get(i);
            if (i < propNames.size() - 1) {
                subclass += "_";
            }
        }
        return subclass;
    }

    public void setSourceTags(ArrayList<String> sourceTags) {
        this.sourceTags = sourceTags;
    }
    public void setUseActivityPrice(boolean useActivityPrice) {
        this.useActivityPrice = useActivityPrice;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close: {
                dismiss();
            }
            break;
            case R.id.image_first_pic:
            case R.id.image_first_pic_animation:
                ArrayList<String> list = new ArrayList<String>();
                // Reads the URL that loadPicture stored in the view's tag.
                list.add(v.getTag().toString());
                Intent it = new Intent(activity, GalleryActivity.class)
                        .putStringArrayListExtra("extra_url_list", list)
                        .putExtra("extra_position", 0);
                activity.startActivity(it);
                break;
            case R.id.image_plus:
                try {
                    // No upper bound is applied here. Stock and limits are only checked when the
                    // user confirms. A parse failure leaves the text unchanged.
                    int count = Integer.valueOf(countEdit.getText().toString().trim()) + 1;
                    countEdit.setText(count + "");
                    countEdit.setSelection(countEdit.getText().toString().length());
                } catch (Exception e) {

                }
                break;
            case R.id.image_reduce:
                try {
                    int count = Integer.valueOf(countEdit.getText().toString().trim());
                    // The count never drops below 1.
                    if (count > 1) {
                        countEdit.setText((count - 1) + "");
                        countEdit.setSelection(countEdit.getText().toString().length());
                    }
                } catch (Exception e) {

                }
                break;
            case R.id.txt_add_cart: {
                //检查选项组合完成，未完成吐司
                String key = getSpecKey();
                // An incomplete selection stops here and shows a tip naming the groups that are
                // still unchosen.
                if (TextUtils.isEmpty(key)) {
                    activity.showTips(getMissingSpecTip());
                    break;
                }
                //判断库存是否不足
                int count = Integer.valueOf(countEdit.getText().toString());
                // Sale-notice mode opens its screen with the matching goods and skips the stock
                // and limit checks entirely.
                if (mode == 3) {
                    activity.startActivity(new Intent(activity, SaleNoticeAddActivity.class).putExtra("extra_goods", findGoods(key)));
                    dismiss();
                    return;
                }
                if (mode == 2) {
                    // Clearing first means the stored total equals just this press, so the single
                    // entry read below is the ordered quantity.
                    countMap.clear();
                }
                // In modes 1 and 4, successful presses keep adding to countMap. The limit check
                // therefore counts earlier confirms in the same pop-up.
                if (tryAddCount(key, count)) {
                    //记录数量
                    if (mode == 2) {
                        //立即下单
                        //判断最小起购
                        if (meetsMinNum()) {
                            dismiss();
                            //只处理第一个规格
                            Iterator<Map.Entry<String, Integer>> iterator = countMap.entrySet().iterator();
                            if (iterator.hasNext()) {
                                Map.Entry<String, Integer> entry = iterator.next();
                                if (entry.getValue() > 0) {
                                    //通知所选规格
                                    ProductGoods goods = findGoods(entry.getKey());
                                    // The selection is posted before the order screen opens, so
                                    // listeners hear about the goods even though the pop-up is
                                    // already dismissed.
                                    EventBus.getDefault().post(new EventUpdateProductGoods(goods, productResult.product.id, orderType));
                                    //组合出bean
                                    int quantity = entry.getValue();
                                    CartItem cartItem = new CartItem();
                                    // This assigns a reference, so setting country here also
                                    // writes into productResult.supplier.
                                    cartItem.supplier = productResult.supplier;
                                    cartItem.supplier.country = productResult.country;
                                    cartItem.country = productResult.country;
                                    CartGood cartGood = new CartGood();
                                    cartGood.quantity = quantity;
                                    cartGood.operateStatus = 1;
                                    cartGood.status = 1;
                                    // Both price fields come from the goods' regular price,
                                    // whatever useActivityPrice says.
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
                                    ArrayList<CartItem> datas = new ArrayList<CartItem>();
                                    datas.add(cartItem);
                                    Intent intent = new Intent(activity, SubmitOrderForCartsActivity.class);
                                    intent.putExtra("extra_origin", 2);
                                    intent.putExtra("extra_order_type", orderType);
                                    intent.putExtra("extra_cart_goods", datas);
                                    intent.putStringArrayListExtra("extra_source_tag", sourceTags);
                                    activity.startActivity(intent);
                                }
                            }
                        } else {
                            activity.showTips("该商品" + productResult.saleRule.limitedMinNum + "件起购");
                        }
                    } else if (mode == 1) {
                        //加入购物车
                        activity.showProgress(-1);
                        ArrayList<EasyMap> emList = new ArrayList<EasyMap>();
                        // The request sends this press's count, while countMap keeps the running
                        // total used for the limit check. The pop-up stays open until updateUI
                        // handles the answer.
                        emList.add(EasyMap.call().chainPut("goods_id", findGoods(key).id).chainPut("quantity", count));
                        RequestManager.getInstance(activity).request(HostSet.CREATE_SHOPPING_CARTS, EasyMap.class, this, emList);
                    } else if (mode == 4) {
                        //回传所选规格
                        ProductGoods goods = findGoods(key);
                        EventBus.getDefault().post(new EventUpdateProductGoods(goods, productResult.product.id, orderType));
                        dismiss();
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the back key is consumed. Returning false for other keys lets them go on to normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {
        // Answers for other request codes are ignored. The progress indicator shown in onClick is
        // hidden before the result is examined.
        if (requestCode == HostSet.CREATE_SHOPPING_CARTS.getCode()) {
            activity.dismissProgress();
            if (resultCode == 1) {
                //通知购物车刷新
                EventBus.getDefault().post(new EventRequestCart());
                EventBus.getDefault().post(new AddCartSuccess());
                // The key is rebuilt from the current selection rather than kept from the click,
                // so the posted goods reflects whatever is selected when the answer arrives.
                ProductGoods goods = findGoods(getSpecKey());
                EventBus.getDefault().post(new EventUpdateProductGoods(goods, productResult.product.id, orderType));
                dismiss();
            } else {
                // On failure the pop-up stays open and shows the response data as text.
                activity.showTips(data.toString());
            }
        }
    }
}
