/*
 * Gson fills the whole group-buy detail, including the nested post, its variants, its comments and
 * the service user. Every nested type has to be Serializable for the Intent extra to work.
 */
package com.valvarel.model.result;

import com.valvarel.model.CommentOld;
import com.valvarel.model.Post;
import com.valvarel.model.PostSubClass;
import com.valvarel.model.ServiceUser;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the group-buy detail calls; passed on to the order screen as a Serializable extra.
 */
public class GrouponResult implements Serializable {

    private static final long serialVersionUID = 1420763533536200712L;

    @SerializedName("post")
    public Post post;

    @SerializedName("post_sub_class_list")
    public List<PostSubClass> postSubClassList;

    @SerializedName("comment_list")
    public List<CommentOld> commentOldList;

    /**
     * 2 is VIP.
     */
    @SerializedName("user_level")
    public int userLevel;

    /**
     * Reads 0 when the key is absent.
     */
    @SerializedName("user_order_count")
    public int userOrderCount;

    /**
     * Kept as the raw string from the reply, and nothing here parses it.
     */
    @SerializedName("server_time")
    public String serverTime;

    @SerializedName("url")
    public String url;

    @SerializedName("service_user")
    public ServiceUser serviceUser;
}
