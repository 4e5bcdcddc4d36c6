/*
 * Gson fills one variant of a post, and the class is Serializable because the list travels inside
 * GrouponResult. price is a plain int. vipPrice is boxed, so a variant without a VIP price reads
 * null.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A variant of a group-buy post with its own price (in cents) and stock.
 */
public class PostSubClass implements Serializable {

    private static final long serialVersionUID = 1420763533536200711L;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("pic_url")
    public String picUrl;

    @SerializedName("price")
    public int price;

    @SerializedName("vip_price")
    public Integer vipPrice;

    /**
     * Boxed so that an absent value (no stock limit) stays null.
     */
    @SerializedName("stock")
    public Integer stock;
}
