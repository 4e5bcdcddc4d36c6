/*
 * Holds one piece of share content read from JSON: a type code, a description and a nested data
 * block. That block carries a picture, text, a product and a supplier.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShareContent implements Serializable {
    public class CIData implements Serializable {
        @SerializedName(value = "size")
        public String size;

        @SerializedName(value = "pic_url")
        public String picUrl;

        @SerializedName(value = "content")
        public String content;

        /**
         * Has no annotation, so Gson only fills it from a localUrl key and otherwise leaves it
         * null.
         */
        public String localUrl;

        @SerializedName(value = "product")
        public Product product;

        @SerializedName(value = "supplier")
        public Supplier supplier;
    }

    public int id;

    @SerializedName(value = "content_type")
    public int type;

    /**
     * describe
     */
    public String desc;

    @SerializedName(value = "content_data")
    public CIData data;
}
