/*
 * Holds a Gson-parsed discount amount and a list of integers; a missing amount key leaves the
 * field at 0.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetDiscountAmountResult {
    @SerializedName("discount_amount")
    public int discountAmount;

    @SerializedName("list")
    public List<Integer> list;
}
