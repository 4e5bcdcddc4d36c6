/*
 * Gson result listing ProductFeatures, each an id paired with a list of feature strings.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindProductFeaturesResult {

    @SerializedName(value = "list")
    public List<ProductFeatures> productFeaturesList;

    public class ProductFeatures {
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "features")
        public List<String> features;
    }
}
