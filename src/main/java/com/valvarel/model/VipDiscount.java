/*
 * Pairs a quantity with a discount; Gson reads both as integers.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class VipDiscount {
    @SerializedName("quantity")
    public int quantity;

    @SerializedName("discount")
    public int discount;
}
