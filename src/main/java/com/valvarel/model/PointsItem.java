package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * One line of the points history, the same shape as GetScoreBillsResult.Bill.
 */
public class PointsItem {

    @SerializedName("score")
    public String score;

    @SerializedName("create_time")
    public String createTime;

    @SerializedName("description")
    public String description;
}
