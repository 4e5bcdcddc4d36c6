/*
 * Serializable Gson model of a coupon: its code, type, amounts, usage counters, target goods and
 * users, and the sale activity it belongs to.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Discount implements Serializable {
    private static final long serialVersionUID = 1490763333536200518L;

    /**
     * remainCount, amount and minUseAmount below are boxed Integers, so absent keys leave them
     * null rather than 0, and unboxing them unchecked throws NullPointerException.
     */
    @SerializedName(value = "id")
    public int id;
    /**
     * code : 优惠券编号
     */
    @SerializedName(value = "code")
    public String code;
    /**
     * type : 优惠券类型
     */
    
    @SerializedName(value = "type")
    public int type;
    /**
     * 过期时间
     */
    @SerializedName(value = "expiry_date")
    public String expiryDate;
    /**
     * remain_count : 剩余可使用个数
     */
    @SerializedName(value = "remain_count")
    public Integer remainCount;
    /**
     * 优惠金额
     */
    @SerializedName(value = "amount")
    public Integer amount;
    /**
     * 最小使用金额
     */
    @SerializedName(value = "min_use_amount")
    public Integer minUseAmount;
    /**
     * status : 领取状态
     */
    @SerializedName(value = "status")
    public int status;
    /**
     * use_mark : 使用标记
     */
    @SerializedName(value = "use_mark")
    public int useMark;
    /**
     * target_goods : 适用商品
     */
    @SerializedName(value = "target_goods")
    public String targetGoods;
    /**
     * target_user : 适用用户
     */
    @SerializedName(value = "target_user")
    public String targetUser;
    
    /**
     * create_time : 创建时间
     */
    @SerializedName(value = "create_time")
    public String createTime;

    /**
     * 活动ID
     */
    @SerializedName(value = "sale_activity_id")
    public int saleActivityId;
    
    /**
     * 活动名称
     */
    @SerializedName(value = "sale_activity_name")
    public String saleActivityName;
    
    /**
     * These strings are copied from JSON unparsed; an absent key leaves null.
     */
    @SerializedName(value = "time_description")
    public String timeDescription;
    
    @SerializedName(value = "description")
    public String description;
    @SerializedName(value = "discount_rule")
    public String discountRule;
    @SerializedName(value = "target_url")
    public String targetUrl;
    @SerializedName(value = "type_desc")
    public String typeDesc;
    
    
}
