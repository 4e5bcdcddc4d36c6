/*
 * Holds Gson-parsed rules, each pairing a minimum-to-maximum amount range with a cash coupon
 * amount.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetRulesResult {
    @SerializedName("list")
    public List<Rule> ruleList;

    public class Rule{
        @SerializedName("min_amount")
        public int minAmount;

        @SerializedName("max_amount")
        public int maxAmount;

        @SerializedName("cash_coupon_amount")
        public int cashCouponAmount;

    }
}
