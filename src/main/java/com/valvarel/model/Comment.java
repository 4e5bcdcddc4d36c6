/*
 * Gson model of a comment on a share, with its author and the user it replies to, filled from the
 * keys in the annotations.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * 评论
 */
public class Comment {

	/**
	 * user_id : 评论发表者ID
	 * reply_to_user_id : 被回复者ID
	 * reply_to_user_nickname : 被回复者昵称
	 * id : 评论Id
	 * nickname : 评论发表者昵称
	 * head_pic : 评论发表者头像
	 * share_id : 评论的分享ID
	 * content : 评论内容
	 * create_time : 创建时间
	 */
    @SerializedName(value = "user_id")
    public int userId;
    /**
     * replyToUserId is a primitive int, so a comment whose JSON has no reply target reads 0 here,
     * and its nickname stays null.
     */
    @SerializedName(value = "reply_to_user_id")
    public int replyToUserId;
    @SerializedName(value = "reply_to_user_nickname")
    public String replyToUserNickname;
    @SerializedName(value = "id")
    public int id;
    @SerializedName(value = "nickname")
    public String nickname;
    @SerializedName(value = "head_pic")
    public String headPic;
    @SerializedName(value = "share_id")
    public int shareId;
    @SerializedName(value = "content")
    public String content;
    @SerializedName(value = "create_time")
    public String createTime;
    
}
