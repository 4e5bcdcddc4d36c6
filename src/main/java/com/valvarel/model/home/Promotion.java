/*
 * Gson model for one promotion item: ids, an object type, status codes, a title, a picture, a
 * brand, begin and end times and three prices.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class Promotion {

    @SerializedName("id")
    public int id;

    @SerializedName("object_id")
    public int objectId;

    @SerializedName("object_type")
    public int objectType;

    @SerializedName("price")
    public int price;

    @SerializedName("salable")
    public int salable;

    @SerializedName("status")
    public int status;

    @SerializedName("title")
    public String title;

    @SerializedName("pic_url")
    public String picUrl;

    @SerializedName("brand_name")
    public String brandName;

    /**
     * Begin and end times stay as strings; nothing here parses them into dates.
     */
    @SerializedName("begin_time")
    public String beginTime;

    @SerializedName("end_time")
    public String endTime;

    @SerializedName("operate_status")
    public int operateStatus;

    /**
     * An int like price and referPrice; all three come from separate JSON keys, so none is
     * computed from another here.
     */
    @SerializedName(value = "original_price")
    public int originalPrice;    // 促销中原价

    @SerializedName(value = "refer_price")
    public int referPrice;    // 市面价
}
