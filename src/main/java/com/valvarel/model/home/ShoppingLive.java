/*
 * Gson model for one guide entry: an image, a brand logo, a target link and discount text, each a
 * String bound by @SerializedName.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

/**
 * Desc: 攻略实体
 */
public class ShoppingLive {

    @SerializedName(value = "image_url")
    public String imageUrl; // 攻略图片

    @SerializedName(value = "logo_image")
    public String logoImage; // 攻略品牌logo图片

    @SerializedName(value = "target_url")
    public String targetUrl;   // 跳转链接

    @SerializedName(value = "discount_info")
    public String discountInfo; // 优惠信息
}
