/*
 * Gson wrapper for a list of Icon entries plus one background image URL.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IconList {

    @SerializedName(value = "list")
    public List<Icon> iconList; // 图标列表

    @SerializedName(value = "background_image")
    public String bg; // 背景图片
}
