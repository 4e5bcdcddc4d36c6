/*
 * Gson fills the private fields of one favourite, and callers read them only through getters. type
 * decides which kind of entry this is. price and referPrice are whole ints.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A favourite of the user: a product, or a group-buy post when type is 6.
 */
public class Collect {

    @SerializedName("id")
    private int id;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("type")
    private int type;

    @SerializedName("name")
    private String name;

    @SerializedName("first_pic")
    private String firstPic;

    @SerializedName("source")
    private String source;

    @SerializedName("price")
    private int price;

    @SerializedName("refer_price")
    private int referPrice;

    /**
     * Boxed so that an absent value stays null; anything but 1 shows the item as unavailable.
     */
    @SerializedName("status")
    private Integer status;

    /**
     * Boxed like status, so getOperateStatus and getStatus return null when the key is absent.
     * Unboxing either without a null check throws NullPointerException.
     */
    @SerializedName("operate_status")
    private Integer operateStatus;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFirstPic() {
        return firstPic;
    }

    public String getSource() {
        return source;
    }

    public int getPrice() {
        return price;
    }

    public int getReferPrice() {
        return referPrice;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getOperateStatus() {
        return operateStatus;
    }
}
