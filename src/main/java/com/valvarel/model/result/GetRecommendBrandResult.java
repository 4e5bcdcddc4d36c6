/*
 * Holds the Gson-parsed list of recommended brands read from the "list" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.Brand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetRecommendBrandResult {
    @SerializedName("list")
    public List<Brand> brandList;
}
