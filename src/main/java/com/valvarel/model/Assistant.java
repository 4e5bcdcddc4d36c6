/*
 * Gson model of an assistant's public profile; each field reads the JSON key named in its
 * annotation, and the id field comes from the key userid rather than id.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Assistant {

	/**
	 * id : 用户ID
	 * nickname : 昵称
	 * head_pic : 头像
	 * location : 位置
	 * introduce : 介绍
	 * position : 职位
	 */

    @SerializedName(value = "userid")
    public int id;
    @SerializedName(value = "nickname")
    public String nickName;
    @SerializedName(value = "head_pic")
    public String headPic;
    @SerializedName(value = "location")
    public String location;
    @SerializedName(value = "introduce")
    public String introduce;
    @SerializedName(value = "position")
    public String position;
    
}
