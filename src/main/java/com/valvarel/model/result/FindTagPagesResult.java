/*
 * Holds a Gson-parsed list of tags, each with an id, a name and a target URL.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindTagPagesResult {
    @SerializedName("list")
    public List<IndexTag> list;

    public class IndexTag {
        /**
         * A missing id key leaves this at 0.
         */
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("target_url")
        public String targetUrl;
    }
}
