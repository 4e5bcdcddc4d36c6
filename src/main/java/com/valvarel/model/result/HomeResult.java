/*
 * Holds the Gson-parsed home page: the icon list, group info, a promotion container, billboards,
 * sale activities, page styling and its configuration, the official live-shopping entry and the
 * carefully chosen picks. Each block is its own home model type read from the named JSON key, so a
 * missing key leaves that field null.
 */
package com.valvarel.model.result;

import com.valvarel.model.home.Board;
import com.valvarel.model.home.CarefulChosen;
import com.valvarel.model.home.GroupInfo;
import com.valvarel.model.home.IconList;
import com.valvarel.model.home.IndexCss;
import com.valvarel.model.home.IndexCssConfig;
import com.valvarel.model.home.PromotionContainer;
import com.valvarel.model.home.SaleActivityItem;
import com.valvarel.model.home.ShoppingLiveInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeResult {

    @SerializedName("home_icon_list")
    public IconList iconList;

    @SerializedName("group_info")
    public GroupInfo groupInfo;

    @SerializedName("promotion")
    public PromotionContainer promotion;

    @SerializedName("billboards")
    public List<Board> boardList;

    @SerializedName("sale_activity_ext")
    public List<SaleActivityItem> saleActivityItemList;

    @SerializedName("index_css")
    public IndexCss indexCss;

    @SerializedName("index_css_config")
    public IndexCssConfig indexCssConfig;

    @SerializedName("official_shopping_live")
    public ShoppingLiveInfo shoppingLiveInfo;

    /**
     * The field name shortens the JSON key carefully_chosen.
     */
    @SerializedName("carefully_chosen") // 精选
    public List<CarefulChosen> carefulChosenList;
}
