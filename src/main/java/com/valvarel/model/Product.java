/*
 * Gson fills the public fields of one product, and the class is Serializable so it can be passed
 * as an Intent extra. price, totalFee and grouponTotalFee are plain ints that read 0 when missing.
 * referPrice and brandId are boxed and read null, so callers must check them before unboxing.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product as shown on its detail page and in product cards; prices are in cents.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 1420763533536200704L;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("title")
    public String title;

    @SerializedName("first_pic")
    public String firstPic;

    @SerializedName("supplier_pic")
    public String supplierPic;

    @SerializedName("url")
    public String url;

    @SerializedName("description")
    public String description;

    @SerializedName("description_cn")
    public String descriptionCn;

    @SerializedName("price")
    public int price;

    /**
     * Boxed so that an absent value stays null rather than 0.
     */
    @SerializedName("original_price")
    public Integer originalPrice;

    @SerializedName("refer_price")
    public Integer referPrice;

    @SerializedName("total_fee")
    public int totalFee;

    @SerializedName("groupon_total_fee")
    public int grouponTotalFee;

    @SerializedName("sales_count")
    public int salesCount;

    /**
     * Weight in grams.
     */
    @SerializedName("weight")
    public int weight;

    /**
     * 1 is on sale.
     */
    @SerializedName("status")
    public int status;

    @SerializedName("operate_status")
    public int operateStatus;

    /**
     * Null when the key is absent, which is distinct from a brand whose id is 0.
     */
    @SerializedName("brand_id")
    public Integer brandId;
}
