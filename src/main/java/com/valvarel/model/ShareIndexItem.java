/*
 * Bundles one entry of a share feed: the share itself, its author, comments, counters, like flag
 * and the linked product and supplier. Each is read from the JSON key in its annotation.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShareIndexItem {
    @SerializedName(value = "share")
    public BuyShare buyShare;

    @SerializedName(value = "user")
    public User user;

    @SerializedName(value = "share_comments")
    public List<Comment> commentList;

    @SerializedName(value = "comment_count")
    public int commentCount;

    @SerializedName(value = "like_count")
    public int likeCount;

    @SerializedName(value = "is_like")
    public boolean isLike;

    @SerializedName(value = "view_count")
    public int viewCount;
    
    @SerializedName(value = "product")
    public Product product;
    
    @SerializedName(value = "supplier")
    public Supplier supplier;
}
