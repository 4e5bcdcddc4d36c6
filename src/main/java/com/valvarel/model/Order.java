/*
 * Gson fills the private fields of one list tile, and callers read them through getters. Only
 * discountTip and featureList are public. price and exPrice are doubles, so a cent value may carry
 * a fraction, while groupPrice is an int. Fields left out of the reply keep Java defaults: 0 for
 * primitives and null for the boxed and object fields.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A post or product tile of the topic, category, VIP and group-buy lists; prices are in cents.
 */
public class Order {

    @SerializedName("id")
    private int id;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("title")
    private String title;

    @SerializedName("desc")
    private String desc;

    @SerializedName("source")
    private String source;

    @SerializedName("first_pic")
    private String firstPic;

    @SerializedName("index_pic")
    private String indexPic;

    @SerializedName("mark_pic")
    private String markPic;

    @SerializedName("price")
    private double price;

    /**
     * The earlier (reference) price; 0 when there is none.
     */
    @SerializedName("ex_price")
    private double exPrice;

    /**
     * 1 is on sale.
     */
    @SerializedName("status")
    private int status;

    /**
     * 2 is sold out.
     */
    @SerializedName("product_status")
    private int productStatus;

    /**
     * Boxed so that an absent value stays null rather than 0.
     */
    @SerializedName("stock")
    private Integer stock;

    /**
     * Boxed like stock, so a missing key gives null, and unboxing it without a check throws.
     */
    @SerializedName("is_new")
    private Integer isNew;

    /**
     * Discount in tenths, e.g. 8.5; shown only between 0 and 10.
     */
    @SerializedName("discount")
    private double discount;

    /**
     * groupCount and groupPrice hold the group-buy figures. groupPrice is an int, unlike the
     * double price.
     */
    @SerializedName("group_count")
    private int groupCount;

    @SerializedName("group_price")
    private int groupPrice;

    /**
     * Kept as the raw string from the JSON, and nothing here parses it.
     */
    @SerializedName("end_time")
    private String endTime;

    @SerializedName("discount_tip")
    public String discountTip;

    /**
     * Null when the key is absent, not an empty list.
     */
    @SerializedName("feature_list")
    public List<String> featureList;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSource() {
        return source;
    }

    public String getFirstPic() {
        return firstPic;
    }

    public String getIndexPic() {
        return indexPic;
    }

    public String getMarkPic() {
        return markPic;
    }

    public double getPrice() {
        return price;
    }

    public double getExPrice() {
        return exPrice;
    }

    public int getStatus() {
        return status;
    }

    public int getProductStatus() {
        return productStatus;
    }

    public Integer getStock() {
        return stock;
    }

    public Integer getIsNew() {
        return isNew;
    }

    public double getDiscount() {
        return discount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getGroupPrice() {
        return groupPrice;
    }

    public String getEndTime() {
        return endTime;
    }
}
