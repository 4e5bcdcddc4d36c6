/*
 * Gson model for one picked entry; each field binds to the snake_case JSON key named in its
 * @SerializedName, and keys missing from the JSON leave that field null.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

/**
 * Desc: 小编精选实体
 */
public class CarefulChosen {

    @SerializedName(value = "category_name")
    public String categoryName; // 分类名

    @SerializedName(value = "pic_url")
    public String picUrl;   // 图片地址

    @SerializedName(value = "title")
    public String title;   // 标题

    @SerializedName(value = "target_url")
    public String targetUrl;   // 跳转链接

    @SerializedName(value = "discount_info")
    public String discountInfo; // 优惠信息
}
