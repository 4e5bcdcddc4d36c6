/*
 * Gson fills the public fields from the post_ext_data object of a post. The class is Serializable
 * because it travels inside Post. The int fields read 0 when their keys are missing.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Prices (in cents), weight and buying details of a group-buy post.
 */
public class PostExtData implements Serializable {

    private static final long serialVersionUID = 1420763533536200710L;

    /**
     * estimatePrice, grouponPrice and referPrice are three separate figures, and none is derived
     * from another here.
     */
    @SerializedName("estimate_price")
    public int estimatePrice;

    @SerializedName("groupon_price")
    public int grouponPrice;

    /**
     * Boxed so that an absent value stays null; only a positive one is a VIP price.
     */
    @SerializedName("vip_price")
    public Integer vipPrice;

    @SerializedName("refer_price")
    public int referPrice;

    @SerializedName("international_postage")
    public int internationalPostage;

    @SerializedName("weight")
    public int weight;

    /**
     * Days until arrival.
     */
    @SerializedName("arrival_time")
    public String arrivalTime;

    @SerializedName("source")
    public String source;

    /**
     * Where it is bought, a link when it starts with "http".
     */
    @SerializedName("buy_channel")
    public String buyChannel;
}
