/*
 * Id and name pair that Gson fills from matching JSON keys.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class ShoppingSpecialty {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
}
