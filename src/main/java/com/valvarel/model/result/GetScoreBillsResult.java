/*
 * Holds a Gson-parsed page of score bills with the pager, the user's current total score and an
 * out-of-date description.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetScoreBillsResult {
    @SerializedName("list")
    public List<Bill> billList;

    @SerializedName("out_date_description")
    public String outDateDescription;

    @SerializedName("pager")
    public Pager pager;

    @SerializedName("current_total_score")
    public int totalScore;

    public class Bill {
        /**
         * Held as a string, so it must be parsed before any arithmetic.
         */
        @SerializedName("score")
        public String score;

        @SerializedName("create_time")
        public String createTime;

        @SerializedName("description")
        public String description;
    }
}
