/*
 * Holds a Gson-parsed list of recommended labels, each with only an id and a name.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetRecommendLabelResult  {
    @SerializedName("list")
    public List<Label> labelList;

    public class Label{
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
    }
}
