/*
 * Holds a periodical's header as read from JSON, with plain getters and setters named after the
 * snake_case fields. The annotations repeat the field names, so renaming a field leaves its JSON
 * key intact.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class PeriodicalDetail {

    /**
     * Reads as 0 when the key is absent, which callers cannot tell apart from a real id of 0.
     */
    @SerializedName(value = "id")
    private int id;
    @SerializedName(value = "title")
    private String title;
    @SerializedName(value = "description")
    private String description;
    @SerializedName(value = "head_pic")
    private String head_pic;
    @SerializedName(value = "nickname")
    private String nickname;
    /**
     * A primitive, so it reads as 0 when user_id is missing.
     */
    @SerializedName(value = "user_id")
    private int user_id;
    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @SerializedName(value = "begin_time")
    private String begin_time;

    public String getBegin_time() {
        return begin_time;
    }

    public String getDescription() {
        return description;
    }

    public String getHead_pic() {
        return head_pic;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTitle() {
        return title;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setBegin_time(String begin_time) {
        this.begin_time = begin_time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHead_pic(String head_pic) {
        this.head_pic = head_pic;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

}
