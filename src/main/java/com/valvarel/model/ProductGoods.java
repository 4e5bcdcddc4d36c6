/*
 * Holds one purchasable goods entry with its prices, stock, activity price, weight and flags, as
 * public fields that Gson fills from the annotated keys. Integer fields stay null when absent,
 * while int fields become 0.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable without a serialVersionUID, so the JVM derives one from the class shape
 * and any field change alters it.
 */
public class ProductGoods implements Serializable {

    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "price")
    public int price;

    @SerializedName(value = "total_fee")
    public int totalFee;

    @SerializedName(value = "groupon_total_fee")
    public int grouponTotalFee;

    @SerializedName(value = "original_price")
    public Integer originalPrice;

    @SerializedName(value = "spec_ids")
    public String specIds;

    @SerializedName(value = "stock")
    public Integer stock;

    @SerializedName(value = "price_activity")
    public Integer activityPrice;

    @SerializedName(value = "activity_price_desc")
    public String activityPriceDesc;

    @SerializedName(value = "pic_url")
    public String picUrl;

    @SerializedName(value = "weight")
    public int weight;

    @SerializedName(value = "pay_tax")
    public int patTax;

    @SerializedName(value = "sell_side")
    public int sellSide;

    @SerializedName(value = "online_status")
    public int onlineStatus;
}
