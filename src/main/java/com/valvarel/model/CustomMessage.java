/*
 * Serializable Gson model of a message in the user's message list. Most fields are named exactly
 * like their snake_case JSON keys, so they need no annotation; only title is mapped, from
 * message_title. The getters and setters reuse those snake_case names.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomMessage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized messages readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1420763733538200518L;

	/**
     * reply_user_id : 消息接收者id
     * id : 消息id
     * create_time : 消息创建时间
     * sponsor_id : 消息发起者id
     * description : 描述
     * object_id : 商品id或者物流轨迹编号
     * nickname : 消息发起者昵称
     * target_url : 消息的对应跳转url
     * object_type : 消息主体类型
     * content : 消息内容
     * owner_id : 所有者id
     * head_pic : 消息发起者头像
     * first_pic : 消息中图片的首图
     * message_type : 消息类型
     */
    public int reply_user_id;
    public int id;
    public String create_time;
    public int sponsor_id;
    public String description;
    /**
     * object_id is an int whether it holds a goods id or a track number, so it only holds values
     * up to Integer.MAX_VALUE.
     */
    public int object_id;
    public String nickname;
    public String target_url;
    public int object_type;
    public String content;
    public int owner_id;
    public String head_pic;
    public String first_pic;
    public int message_type;
    /**
     * title and status have no getters or setters, so callers read the public fields directly.
     */
    @SerializedName("message_title")
    public String title;
    /**
     * status is read from the key status and stays 0 when the key is absent.
     */
    public int status;

    /**
     * These accessors return and assign the public fields directly, with no copying, checks or
     * conversion.
     */
    public String getContent() {
        return content;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getDescription() {
        return description;
    }

    public String getFirst_pic() {
        return first_pic;
    }

    public String getHead_pic() {
        return head_pic;
    }

    public int getId() {
        return id;
    }

    public int getMessage_type() {
        return message_type;
    }

    public String getNickname() {
        return nickname;
    }

    public int getObject_id() {
        return object_id;
    }

    public int getObject_type() {
        return object_type;
    }

    public int getOwner_id() {
        return owner_id;
    }

    public int getReply_user_id() {
        return reply_user_id;
    }

    public int getSponsor_id() {
        return sponsor_id;
    }

    /**
     * target_url is the message's jump link and stays null when the key is absent.
     */
    public String getTarget_url() {
        return target_url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFirst_pic(String first_pic) {
        this.first_pic = first_pic;
    }

    public void setHead_pic(String head_pic) {
        this.head_pic = head_pic;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public void setObject_type(int object_type) {
        this.object_type = object_type;
    }

    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    public void setReply_user_id(int reply_user_id) {
        this.reply_user_id = reply_user_id;
    }

    public void setSponsor_id(int sponsor_id) {
        this.sponsor_id = sponsor_id;
    }

    public void setTarget_url(String target_url) {
        this.target_url = target_url;
    }
}
