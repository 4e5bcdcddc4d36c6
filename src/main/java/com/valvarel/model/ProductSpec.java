/*
 * Models one product specification, such as colour or size, together with its option list, read
 * from JSON.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductSpec implements Serializable {

    public class Spec implements Serializable {
        private static final long serialVersionUID = 1420763733536200519L;
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "name")
        public String name;

        @SerializedName(value = "pic_url")
        public String picUrl;
    }

    /**
     * A fixed serialVersionUID keeps Java serialization compatible across class changes. Gson
     * skips static fields, so it never appears in JSON.
     */
    private static final long serialVersionUID = 1420763733536200520L;

    @SerializedName(value = "id")
    public int id;

    /**
     * 名称, 如颜色、大小等
     */
    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "list")
    public List<Spec> specList;
}
