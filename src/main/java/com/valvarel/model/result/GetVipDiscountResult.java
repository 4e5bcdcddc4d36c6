/*
 * Wraps the Gson-parsed "vip_discount" object, read into a VipDiscount.
 */
package com.valvarel.model.result;

import com.valvarel.model.VipDiscount;
import com.google.gson.annotations.SerializedName;

public class GetVipDiscountResult {
    @SerializedName("vip_discount")
    public VipDiscount vipDiscount;
}
