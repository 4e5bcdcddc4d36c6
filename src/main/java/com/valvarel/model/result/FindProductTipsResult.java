/*
 * Gson result holding seven independent string lists of tips, each from its own snake_case key; a
 * key absent from the JSON leaves that list null, not empty.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindProductTipsResult {

    @SerializedName(value = "service_direct")
    public List<String> serviceDirect;

    @SerializedName(value = "service_tax")
    public List<String> serviceTax;

    @SerializedName(value = "speed_transfer")
    public List<String> speedTransfer;

    @SerializedName(value = "buy_before_tips")
    public List<String> buyBeforeTips;

    @SerializedName(value = "buy_attention_tips")
    public List<String> buyAttentionTips;

    @SerializedName(value = "service_overtime")
    public List<String> serviceOvertime;

    @SerializedName(value = "service_tracing")
    public List<String> serviceTracing;
}
