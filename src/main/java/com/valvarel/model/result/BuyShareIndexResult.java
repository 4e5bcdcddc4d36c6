/*
 * Gson result for a paged ShareIndexItem list with the server time and billboard entries; Board
 * here comes from com.valvarel.model, not from the home package.
 */
package com.valvarel.model.result;

import com.valvarel.model.Board;
import com.valvarel.model.Pager;
import com.valvarel.model.ShareIndexItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuyShareIndexResult {

    @SerializedName(value = "server_time")
    public String serverTime;
    @SerializedName(value = "list")
    public List<ShareIndexItem> indexItemList;
    public Pager pager;
    @SerializedName(value = "billboards")
    public List<Board> boards;
}
