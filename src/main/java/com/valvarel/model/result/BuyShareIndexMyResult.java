/*
 * Gson result for a paged list of ShareIndexItem entries, with the server time and an int share
 * score total.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.ShareIndexItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuyShareIndexMyResult {

    @SerializedName(value = "server_time")
    public String serverTime;
    @SerializedName(value = "list")
    public List<ShareIndexItem> indexItemList;
    @SerializedName(value = "share_score_total")
    public int shareScoreTotal;
    public Pager pager;
}
