/*
 * Holds a Gson-parsed discount list, declared as an ArrayList rather than a List.
 */
package com.valvarel.model.result;

import com.valvarel.model.Discount;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetDiscountResult {
    @SerializedName("list")
    public ArrayList<Discount> discountList;
}
