/*
 * Gson model for a promotion news item with ids, text, an update time, several picture URLs and a
 * nested Source block describing where it came from.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Desc: 促销资讯
 */
public class PromotionNews {

    @SerializedName(value = "id")
    public int id;

    /**
     * Separate from targetUrl: more_target_url and target_url are two distinct JSON keys.
     */
    @SerializedName(value = "more_target_url")
    public String moreTargetUrl;

    @SerializedName(value = "source_id")
    public int sourceId;    // 来源id

    @SerializedName(value = "description")
    public String description;  // 描述

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "update_time")
    public String updateTime;

    @SerializedName(value = "target_url")
    public String targetUrl;

    @SerializedName(value = "pic_urls")
    public List<String> picUrls;

    @SerializedName(value = "source")
    public Source source;

    /**
     * Non-static inner class, so plain Java construction needs an enclosing PromotionNews
     * instance; Gson fills it from the nested source object.
     */
    public class Source {

        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "name")
        public String name;

        @SerializedName(value = "object_id")
        public int objectId;

        @SerializedName(value = "pic_url")
        public String picUrl;

        @SerializedName(value = "type")
        public int type;
    }
}
