/*
 * Gson result listing ProductSaleActivity entries; each holds an id and a ProductSale list, and
 * both levels read from a JSON key named list.
 */
package com.valvarel.model.result;

import com.valvarel.model.ProductSale;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindProductSaleActivityResult {


    @SerializedName(value = "list")
    public List<ProductSaleActivity> productSaleActivityList;

    public class ProductSaleActivity {
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "list")
        public List<ProductSale> productSaleList;
    }
}
