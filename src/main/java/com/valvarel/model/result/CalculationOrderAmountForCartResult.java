/*
 * Gson result holding a list of OrderAmount values and an int ID-card flag read from need_id_card.
 */
package com.valvarel.model.result;

import com.valvarel.model.OrderAmount;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalculationOrderAmountForCartResult {

    @SerializedName(value = "order_amounts")
    public List<OrderAmount> orderAmountList;   //价格计算

    @SerializedName(value = "need_id_card")
    public int needIdCard;//需要身份证时用0=>未选择，1=>需要
}
