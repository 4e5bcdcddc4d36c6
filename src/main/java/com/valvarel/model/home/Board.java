/*
 * Gson model of a board entry: an id, a picture URL and a target URL, each mapped by
 * @SerializedName.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class Board {
    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "pic_url")
    public String picUrl;

    @SerializedName(value = "target_url")
    public String targetUrl;
}
