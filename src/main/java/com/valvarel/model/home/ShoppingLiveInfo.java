package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Desc: 首页的海淘攻略
 */
public class ShoppingLiveInfo {

    // 攻略列表
    @SerializedName(value = "official_shopping_live_list")
    public List<ShoppingLive> shoppingLiveList;

    // 更多跳转链接
    @SerializedName(value = "more_url")
    public String moreUrl;
}
