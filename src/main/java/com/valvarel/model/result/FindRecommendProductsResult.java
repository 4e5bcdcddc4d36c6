/*
 * Gson result for recommended products: a description string, the Product list, a Pager and one
 * Brand object.
 */
package com.valvarel.model.result;

import com.valvarel.model.Brand;
import com.valvarel.model.Pager;
import com.valvarel.model.Product;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindRecommendProductsResult {

    @SerializedName(value = "list_desc")
    public String listDesc;

    @SerializedName(value = "list")
    public List<Product> recommendProductList;

    @SerializedName(value = "pager")
    public Pager pager;

    @SerializedName(value = "brand")
    public Brand brand;
}
