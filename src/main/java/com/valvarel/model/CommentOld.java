/*
 * Gson fills the public fields of one comment. The comment carries the buyer's nickname and head
 * picture, so a list can show them directly. An absent reply key leaves replyToUserId at 0 and
 * replyToUserNick null. The class is Serializable so it can travel inside GrouponResult.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A comment on a product or group-buy post, possibly a reply to another user.
 */
public class CommentOld implements Serializable {

    private static final long serialVersionUID = 1420763533536200707L;

    @SerializedName("id")
    public int id;

    @SerializedName("item_id")
    public int itemId;

    @SerializedName("seller_id")
    public int sellerId;

    @SerializedName("buyer_id")
    public int buyerId;

    @SerializedName("buyer_head_pic")
    public String buyerHeadPic;

    @SerializedName("buyer_nickname")
    public String buyerNickname;

    @SerializedName("reply_to_user_id")
    public int replyToUserId;

    @SerializedName("reply_to_user_nick")
    public String replyToUserNick;

    @SerializedName("create_time")
    public String createTime;

    @SerializedName("content")
    public String content;
}
