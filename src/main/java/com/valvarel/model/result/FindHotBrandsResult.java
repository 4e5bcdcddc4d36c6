/*
 * Gson result for brands grouped by type: each HotBrandsType holds an id, a name and its own
 * HotBrand list, so brands nest two levels deep.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 品牌类容
 */
public class FindHotBrandsResult {

    @SerializedName(value = "list")
    public List<HotBrandsType> brandsTypeList;


    public class HotBrandsType {

        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "name")
        public String name;

        public boolean isSelected = false;

        @SerializedName(value = "list")
        public List<HotBrand> hotBrandList;
    }


    public class HotBrand {
        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "name")
        public String name;

        @SerializedName(value = "pic_url")
        public String picUrl;
    }
}
