/*
 * Gson model for one image in a sale activity block, plus two layout fields.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class SaleActivityImage {

    public float ratio;

    public int span = 6;

    @SerializedName(value = "image_url")
    public String imageUrl;

    @SerializedName(value = "target_url")
    public String targetUrl;

    @SerializedName(value = "sort")
    public int sort;

}
