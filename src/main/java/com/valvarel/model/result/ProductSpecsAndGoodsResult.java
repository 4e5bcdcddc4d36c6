/*
 * Maps a product's spec definitions and its goods from the "product_specs" and "product_goods"
 * keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.ProductGoods;
import com.valvarel.model.ProductSpec;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductSpecsAndGoodsResult implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized copies compatible across class changes.
     * Serializing also requires ProductSpec and ProductGoods to be serializable.
     */
    private static final long serialVersionUID = 1420763733536200521L;

    @SerializedName("product_specs")
    public List<ProductSpec> productSpecList;
    @SerializedName("product_goods")
    public List<ProductGoods> productGoodsList;

}
