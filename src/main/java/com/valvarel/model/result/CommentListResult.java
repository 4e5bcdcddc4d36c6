/*
 * Gson result pairing a Pager with a page of Comment entries from key list.
 */
package com.valvarel.model.result;

import com.valvarel.model.Comment;
import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentListResult {

    @SerializedName(value = "pager")
    public Pager pager;

    @SerializedName(value = "list")
    public List<Comment> commentList;
}
