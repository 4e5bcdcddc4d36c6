/*
 * Holds an order's postage, weight, tax and service-fee breakdown as Gson reads it from JSON, with
 * one field per key named in its annotation. Fields typed int read as 0 when their key is missing,
 * while fields typed Integer stay null. The tier-specific weights and postages are Integer, so
 * they need a null check before unboxing.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * Has no methods and every field is public and set by reflection. Renaming a Java field is
 * harmless, but changing a serialized name breaks the mapping.
 */
public class OrderAmount {

    /** 总运费 */
    @SerializedName(value = "official_postage")
    public int officialPostage;

    /** 优惠运费 */
    @SerializedName(value = "subsidy_international_postage")
    public Integer subsidyPostage;

    /** 优惠计费重量 */
    @SerializedName(value = "subsidy_billing_total_weight")
    public Integer subsidyWeight;

    /** 实际运费 */
    @SerializedName(value = "pay_official_postage")
    public int payOfficialPostage;

    /** 黄金计费重量 */
    @SerializedName(value = "vip_billing_total_weight")
    public Integer vipWeight;

    /** 黄金优惠运费 */
    @SerializedName(value = "vip_international_postage")
    public Integer vipPostage;

    /** 钻石计费重量 */
    @SerializedName(value = "bc_vip_billing_total_weight")
    public Integer bcVipWeight;

    /** 钻石运费 */
    @SerializedName(value = "bc_vip_international_postage")
    public Integer bcVipPostage;

    /** 普通计费重量 */
    @SerializedName(value = "common_billing_total_weight")
    public Integer commonWeight;

    /** 普通运费 */
    @SerializedName(value = "common_international_postage")
    public int commonPostage;

    /** 钻石普通计费重量 */
    @SerializedName(value = "bc_common_billing_total_weight")
    public Integer bcCommonWeight;

    /** 钻石普通运费 */
    @SerializedName(value = "bc_common_international_postage")
    public Integer bcCommonPostage;

    /** 实付运费 */
    @SerializedName(value = "pay_international_postage")
    public int payPostage;

    /** 总重量 */
    @SerializedName(value = "total_weight")
    public int totalWeight;

    /** 总关税 */
    @SerializedName(value = "tax_fee")
    public int taxFee;

    /** 支付关税 */
    @SerializedName(value = "pay_tax_fee")
    public int payTaxFee;

    /** 关税类型 */
    @SerializedName(value = "pay_tax_type")
    public int payTaxType;

    /** 关税渠道 */
    @SerializedName(value = "optional_tax_channel_types")
    public int[] optionalTaxChaannelPostage;

    /** 总服务费 */
    @SerializedName(value = "service_fee")
    public int serviceFee;

    /** 支付服务费 */
    @SerializedName(value = "pay_service_fee")
    public int payServiceFee;

    /** 供应商*/
    @SerializedName(value = "supplier_id")
    public int supplierId;

    /** 计费总重量 */
    @SerializedName(value = "billing_total_weight")
    public Integer billingTotalWeight;
}
