/*
 * Gson wrapper pairing a list of Promotion entries with one URL from key more_url.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromotionContainer {

    @SerializedName(value = "promotion_list")
    public List<Promotion> promotionList;

    @SerializedName(value = "more_url")
    public String moreUrl;
}
