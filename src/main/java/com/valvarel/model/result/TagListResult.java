/*
 * Maps the "list" array into share marks; serializing the result also requires ShareMark to be
 * serializable.
 */
package com.valvarel.model.result;

import com.valvarel.model.ShareMark;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TagListResult implements Serializable {
    @SerializedName("list")
    public List<ShareMark> tagList;
}
