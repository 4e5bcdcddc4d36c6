/*
 * Gson result with a list of Integer ids read from key data.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindHotSupplierResult {

    @SerializedName(value = "data")
    public List<Integer> ids;

}
