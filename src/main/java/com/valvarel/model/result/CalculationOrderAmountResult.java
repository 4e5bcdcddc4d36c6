/*
 * Gson result carrying a single OrderAmount, unlike the list in
 * CalculationOrderAmountForCartResult.
 */
package com.valvarel.model.result;

import com.valvarel.model.OrderAmount;
import com.google.gson.annotations.SerializedName;

public class CalculationOrderAmountResult {


    @SerializedName(value = "order_amount")
    public OrderAmount orderAmount;   //价格计算
}
