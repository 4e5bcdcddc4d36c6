/*
 * Holds Gson-parsed discount options: an invite-code discount, whether the invite code may be
 * used, and the available cash coupons.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetDiscountInfoResult {
    @SerializedName("invite_code_discount")
    public int inviteCodeDiscount;

    /**
     * A missing key leaves this false.
     */
    @SerializedName("is_can_use_invite_code")
    public boolean isCanUseInviteCode;

    @SerializedName("cash_coupon_list")
    public List<CashCoupon> cashCouponList;

    /**
     * One cash coupon with its amount, minimum-use threshold, expiry text and status.
     */
    public class CashCoupon {
        @SerializedName("id")
        public int id;

        @SerializedName("amount")
        public int amount;

        @SerializedName("expiry_date")
        public String expiryDate;

        @SerializedName("time_description")
        public String timeDescription;

        @SerializedName("min_use_amount")
        public int minUseAmount;

        @SerializedName("min_use_amount_type")
        public int minUseAmountType;

        @SerializedName("description")
        public String description;

        @SerializedName("type")
        public String type;

        @SerializedName("status")
        public int status;

        /**
         * Boxed, so an absent or null supplier_id stays null, unlike the int fields, which default
         * to 0.
         */
        @SerializedName("supplier_id")
        public Integer supplierId;
    }
}
