/*
 * Holds a service user's id, nickname and avatar picture as read from JSON; the JSON key id lands
 * in userId.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceUser implements Serializable {

    private static final long serialVersionUID = 1420763733536200619L;

    @SerializedName(value = "id")
    public int userId;

    @SerializedName(value = "nickname")
    public String nickname;

    @SerializedName(value = "head_pic")
    public String headPic;

}
