package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Desc: 首页的团购, 秒杀
 */
public class GroupInfo {

    // 团购列表
    @SerializedName(value = "group_list")
    public List<HomeGroup> groupList;

    // 跳转链接
    @SerializedName(value = "more_url")
    public String moreUrl;
}
