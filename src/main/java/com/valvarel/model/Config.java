/*
 * Gson model of app-wide server config: a default search term and three int switches for CMB pay,
 * overtime compensation and red envelopes.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Config {

	/**
	 * default_search_term : 默认搜索词
	 */
    @SerializedName(value = "default_search_term")
    public DefaultSearchTerm defaultSearchTerm;

    /**
     * 是否开启招商银行支付
     */
    @SerializedName(value = "open_cmb_pay")
    public int openCmbPay;
    
    /**
     * 是否开启超时补单
     */
    @SerializedName(value = "open_overtime_compensate")
    public int openOvertimeCompensate;
    
    /**
     * 是否开启红包
     */
    @SerializedName(value = "open_red_envelope")
    public int openRedEnvelope;

    /**
     * Nested default search term; a missing default_search_term key leaves the outer field null,
     * and the switches default to 0.
     */
    public class DefaultSearchTerm{
        /**
         * display_key : 显示给用户的搜索词
         * real_key : 实际的搜索词
         * target_url : 外链链接
         */
        @SerializedName(value = "display_key")
        public String displayKey;
        @SerializedName(value = "real_key")
        public String realKey;
        @SerializedName(value = "target_url")
        public String targetUrl;
    }

    
    
}
