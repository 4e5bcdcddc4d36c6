/*
 * Describes one promotion attached to a product as public fields read from JSON. It covers the
 * promotion's type, the tip and rule texts shown to the user, the remaining uses, the targeting
 * codes and the rule data.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class ProductSale {

    /** 促销id */
    @SerializedName(value = "id")
    public int id;
    
    /** 促销类型 */
    @SerializedName(value = "type")
    public int type;
    
    /** 活动文字提示 */
    @SerializedName(value = "discount_tip")
    public String discountTip;
    
    /** 参加条件规则说明 */
    @SerializedName(value = "discount_rule")
    public String discountRule;
    
    /** 购物车/提交订单提醒 */
    @SerializedName(value = "shopping_cart_tip")
    public String shoppingCartTip;
    
    /** 剩余优惠机会次数 */
    @SerializedName(value = "usable_count")
    public int usableCount;
    
    /** 活动目标用户 */
    @SerializedName(value = "target_user")
    public int targetUser;
    
    /** 活动具体商品 */
    @SerializedName(value = "target_goods")
    public int targetGoods;
    
    /** 活动返回的兑换码 */
    @SerializedName(value = "exchange_code")
    public String exchangeCode;
    
    /**
     * Like the text fields, stays null when target_url is missing, whereas the int codes fall back
     * to 0.
     */
    @SerializedName(value = "target_url")
    public String targetUrl;
    
    /** 参加条件规则类型 */
    @SerializedName(value = "promotion_rule_type")
    public int promotionRuleType;
    
    /** 活动规则数据说明 */
    @SerializedName(value = "promotion_rule_data")
    public String promotionRuleData;
    
}
