/*
 * Serializable Gson model of a chat participant with id, nickname, avatar and introduction; the
 * user id is kept as a String, not a number.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 返回的聊天的某个用户
 */
public class ChatUser implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized chat users readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1420763733536200718L;

	/**
	 * nickname : 昵称
	 * head_url : 头像
	 * introduce : 介绍内容
	 */
	@SerializedName(value = "user_id")
	private String userId;
	@SerializedName(value = "nickname")
	private String nickName;
	@SerializedName(value = "head_url")
	private String headUrl;
	/**
	 * introduce has no annotation and is read by its field name; missing keys leave any of these
	 * strings null.
	 */
	private String introduce;
	public String getHeadUrl() {
		return headUrl;
	}
	public String getIntroduce() {
		return introduce;
	}
	public String getNickName() {
		return nickName;
	}
	public String getUserId() {
		return userId;
	}
	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
}
