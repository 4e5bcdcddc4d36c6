/*
 * Supplier record that Gson maps from snake_case JSON and that is Serializable for Java
 * serialization, including its two nested postage classes. Postage appears twice: as a raw string
 * (postage_rule) and as a structured object (postage_rule_json) holding a list of amount ranges.
 * Fields typed Integer stay null when the JSON omits their key, while int and boolean fields fall
 * back to 0 or false.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Supplier implements Serializable {

    /**
     * Fixed id, so serialized forms stay readable while the field layout keeps compatible.
     */
    private static final long serialVersionUID = 1420763533536200618L;

    public class PostageRuleJson implements Serializable {
        private static final long serialVersionUID = 1420763933536200618L;

        @SerializedName("postage_free_price")
        public int postageFreePrice;
        @SerializedName("postage_origin_price")
        public int postageOriginPrice;
        @SerializedName("list")
        public List<PostageRule> postageRuleList;
        @SerializedName("type")
        public int type;
    }

    /**
     * One postage band; the min_amount, max_amount and postage values are Integer, so a missing
     * bound reads as null rather than 0.
     */
    public class PostageRule implements Serializable {
        private static final long serialVersionUID = 1420768933536200618L;

        @SerializedName("min_amount")
        public Integer minAmount;
        @SerializedName("max_amount")
        public Integer maxAmount;
        @SerializedName("postage")
        public Integer postage;

    }

    @SerializedName("description")
    public String description;
    @SerializedName("id")
    public int id;
    @SerializedName("pic_url")
    public String picUrl;
    @SerializedName("name")
    public String name;
    /**
     * Raw text form of the rule, kept separate from the parsed postageRuleJson below.
     */
    @SerializedName("postage_rule")
    public String postageRule;
    @SerializedName("postage_rule_json")
    public PostageRuleJson postageRuleJson;

    @SerializedName("valid_product_count")
    public int validProductCount;

    @SerializedName("arrival_time")
    public String arrivalTime;
    public Country country;

    @SerializedName("shipping_type")
    public int shippingType;

    @SerializedName("is_need_id_card")
    public boolean isNeedIdCard;
    @SerializedName("type")
    public int type;

    @SerializedName("gather_topic_id")
    public Integer gatherTopicId;
    @SerializedName("tag")
    public String tag;
    @SerializedName("transshipment_channel_id")
    public Integer transshipmentChannelId;
    @SerializedName("transshipment_rule")
    public String transshipmentRule;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPostageRule() {
        return postageRule;
    }

    /**
     * Autoboxes the int field, so the result is never null.
     */
    public Integer getShippingType() {
        return shippingType;
    }

    public String getTag() {
        return tag;
    }

    public Integer getType() {
        return type;
    }

    public int getValidProductCount() {
        return validProductCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPostageRule(String postageRule) {
        this.postageRule = postageRule;
    }

    /**
     * Unboxes into an int field, so passing null throws NullPointerException; the same holds for
     * setType.
     */
    public void setShippingType(Integer shippingType) {
        this.shippingType = shippingType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setValidProductCount(int validProductCount) {
        this.validProductCount = validProductCount;
    }
}
