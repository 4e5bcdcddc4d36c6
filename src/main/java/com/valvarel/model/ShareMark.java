/*
 * Pairs a numeric type with the tag list that Gson reads from the JSON "marks" array.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ShareMark implements Serializable {

    @SerializedName("type")
    public int type;

    @SerializedName("marks")
    public List<Tag> tagList;
}
