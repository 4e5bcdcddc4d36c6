/*
 * Gson model that adds alpha, a picture, a "more" picture and a target link to the font and
 * background color pair.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class IndexCssConfig {

    @SerializedName(value = "font_color")
    public String fontColor;

    @SerializedName(value = "background_color")
    public String bgColor;

    /**
     * Kept as a String, so any numeric use needs parsing by the caller.
     */
    @SerializedName(value = "alpha")
    public String alpha;

    // 图片
    @SerializedName(value = "pic_url")
    public String picUrl;

    // "查看更多"图片
    @SerializedName(value = "more_pic")
    public String morePic;

    // 跳转链接
    @SerializedName(value = "target_url")
    public String targetUrl;
}
