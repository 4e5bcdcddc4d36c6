/*
 * Holds the Gson-parsed detail of a share: the share itself, a user, view, like and comment
 * counts, whether the viewer liked it, and lists of comments, liking users, marks and content
 * blocks.
 */
package com.valvarel.model.result;

import com.valvarel.model.BuyShare;
import com.valvarel.model.Comment;
import com.valvarel.model.ShareContent;
import com.valvarel.model.ShareMark;
import com.valvarel.model.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetShareResult {
    @SerializedName("share")
    public BuyShare buyShare;

    @SerializedName("user")
    public User user;

    @SerializedName("view_count")
    public int viewCount;

    @SerializedName("like_count")
    public int likeCount;

    @SerializedName("comment_count")
    public int commentCount;

    /**
     * A missing key leaves this false.
     */
    @SerializedName("is_like")
    public boolean isLike;

    @SerializedName("share_comments")
    public List<Comment> commentList;

    @SerializedName("like_users")
    public List<User> likeUserList;

    /**
     * The field name says tags, but the JSON key is share_marks.
     */
    @SerializedName("share_marks")
    public List<ShareMark> tagList;

    @SerializedName("share_contents")
    public List<ShareContent> shareContentList;

    @SerializedName("server_time")
    public String serverTime;
}
