/*
 * Gson fills one group-buy post through public fields, including its nested PostAuthorityAttr,
 * PostExtData and ItemPic list. Every nested type must stay Serializable too. Otherwise writing
 * the enclosing GrouponResult into an Intent fails with NotSerializableException.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A group-buy post; travels inside GrouponResult through Intents, so it and its parts are
 * Serializable.
 */
public class Post implements Serializable {

    private static final long serialVersionUID = 1420763533536200708L;

    /**
     * Who may join: onlyNew 1 for users without orders, onlyVip 1 for VIP users.
     */
    public static class PostAuthorityAttr implements Serializable {
        private static final long serialVersionUID = 1420763533536200709L;

        @SerializedName("only_new")
        public int onlyNew;

        @SerializedName("only_vip")
        public int onlyVip;
    }

    @SerializedName("id")
    public int id;

    @SerializedName("user_id")
    public int userId;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("head_pic")
    public String headPic;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("first_pic")
    public String firstPic;

    /**
     * Null when the reply has no item_pics key.
     */
    @SerializedName("item_pics")
    public List<ItemPic> itemPics;

    /**
     * 1 running; 2 and 3 ended.
     */
    @SerializedName("status")
    public int status;

    @SerializedName("begin_time")
    public String beginTime;

    @SerializedName("end_time")
    public String endTime;

    @SerializedName("order_count")
    public int orderCount;

    @SerializedName("comment_count")
    public int commentCount;

    /**
     * 0 is no limit per user.
     */
    @SerializedName("limited_num")
    public int limitedNum;

    /**
     * Boxed so that an absent value (no stock limit) stays null.
     */
    @SerializedName("stock")
    public Integer stock;

    /**
     * 1 postage free, 2 postage free for VIP users.
     */
    @SerializedName("is_postage_free")
    public int isPostageFress;

    @SerializedName("shipping_type")
    public int shippingType;

    /**
     * These booleans default to false when their keys are absent, so a missing flag reads as not
     * needed, not a favourite and not liked.
     */
    @SerializedName("is_need_id_card")
    public boolean isNeedIdCard;

    @SerializedName("is_favorite")
    public boolean isFavorite;

    @SerializedName("is_like")
    public boolean isLike;

    /**
     * Null when the reply has no authority block, so readers must check it before reading onlyNew
     * or onlyVip.
     */
    @SerializedName("post_authority_attr")
    public PostAuthorityAttr postAuthorityAttr;

    /**
     * Likewise null when post_ext_data is missing from the reply.
     */
    @SerializedName("post_ext_data")
    public PostExtData postExtData;
}
