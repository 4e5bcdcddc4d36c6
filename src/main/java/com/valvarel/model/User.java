/*
 * Gson fills the private fields from the login reply and from the JSON copy kept in prefs. Only
 * nickName, headUrl, level and loginType have setters, so these are the fields that can be changed
 * locally. isVip derives VIP status from level alone.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The logged-in user (kept in prefs as JSON) and the author of posts and comments.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1420763533536200701L;

    @SerializedName("id")
    private int id;

    @SerializedName("nickname")
    private String nickName;

    @SerializedName("head_pic")
    private String headUrl;

    @SerializedName("phone")
    private String mobile;

    /**
     * 2 is VIP.
     */
    @SerializedName("level")
    private int level;

    @SerializedName("status")
    private int status;

    @SerializedName("token")
    private String token;

    /**
     * Set on the client after an outer login: 1 QQ, 2 WeChat, 3 Weibo.
     */
    @SerializedName("login_type")
    private int loginType;

    public int getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public int getLevel() {
        return level;
    }

    /**
     * isVip reads the field on every call, so a new level changes its answer at once.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns 0, the int default, when no outer login was recorded.
     */
    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * True only for level exactly 2. For example, level 1 or level 3 returns false.
     */
    public boolean isVip() {
        return level == 2;
    }
}
