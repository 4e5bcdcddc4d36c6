/*
 * Gson model for one group-buy or flash-sale entry, holding both the regular price and the deal
 * price as ints.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class HomeGroup {

    @SerializedName(value = "image_url")
    public String imageUrl; // 组图片

    @SerializedName(value = "title")
    public String title; // 标题

    @SerializedName(value = "end_time")
    public String endTime; // 结束时间

    @SerializedName(value = "price")
    public int price; // 原价

    /**
     * The JSON key is group_price; the annotation, not the field name proupPrice, sets it, so
     * renaming the field keeps the mapping.
     */
    @SerializedName(value = "group_price")
    public int proupPrice; // 团购或者秒杀价格

    @SerializedName(value = "target_url")
    public String targetUrl;   // 跳转链接
}
