/*
 * Gson fills id and picUrl. The fields are public and can also be read through getters. The class
 * is Serializable so a country can be passed in Intent extras.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The country goods come from, with its flag picture.
 */
public class Country implements Serializable {

    private static final long serialVersionUID = 1420763533536200705L;

    @SerializedName("id")
    public int id;

    @SerializedName("pic_url")
    public String picUrl;

    public int getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
