/*
 * Gson fills the fields. An absent status key leaves 0, which reads as not chosen.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category of the subscription settings; status is 1 while it is chosen.
 */
public class CategoryStatus {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("status")
    public int status;
}
