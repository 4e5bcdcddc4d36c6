/*
 * Gson model for a sale activity row: a sort order, an aspect ratio as float and its list of
 * SaleActivityImage entries.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SaleActivityItem {

    @SerializedName(value = "sort")
    public int sort;

    @SerializedName(value = "aspect_ratio")
    public float aspect_ratio;

    @SerializedName(value = "image_list")
    public List<SaleActivityImage> imageList;
}
