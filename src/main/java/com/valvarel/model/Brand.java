/*
 * Gson fills the public fields from the keys named in SerializedName. A missing subscribe key
 * leaves 0, which means not subscribed.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A brand; subscribe is 1 while the user subscribes to it.
 */
public class Brand {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("pic_url")
    public String picUrl;

    @SerializedName("description")
    public String description;

    @SerializedName("valid_product_count")
    public int validProductCount;

    @SerializedName("subscribe")
    public int subscribe;
}
