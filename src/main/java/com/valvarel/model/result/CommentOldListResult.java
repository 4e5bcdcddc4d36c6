/*
 * Gson result pairing a Pager with a page of CommentOld entries from key list.
 */
package com.valvarel.model.result;

import com.valvarel.model.CommentOld;
import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentOldListResult {

    @SerializedName(value = "pager")
    public Pager pager;

    @SerializedName(value = "list")
    public List<CommentOld> commentOldList;
}
