/*
 * Gson model for an icon entry: a name, a picture, a target link and an int sort value read from
 * key sort.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

/**
 * Desc: 图标(最新的元素, 便捷入口等)
 */
public class Icon {

    @SerializedName(value = "name")
    public String name; // 名字

    @SerializedName(value = "target_url")
    public String targetUrl;   // 跳转链接

    @SerializedName(value = "pic_url")
    public String picUrl;   // 图片地址

    @SerializedName(value = "sort")
    public int sort;   // 排序
}
