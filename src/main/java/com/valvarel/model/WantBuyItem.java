/*
 * Gson-mapped wish-list entry wrapping a Product with a url and status. storageNumber is an
 * Integer, so it stays null when storage_number is missing, while isInstorage is an int.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class WantBuyItem {

    @SerializedName("product")
    public Product product;

    @SerializedName("url")
    public String url;

    @SerializedName("status")
    public int status;

    @SerializedName("is_instorage")
    public int isInstorage;

    @SerializedName("storage_number")
    public Integer storageNumber;
}
