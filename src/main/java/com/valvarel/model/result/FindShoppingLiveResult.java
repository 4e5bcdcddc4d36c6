/*
 * Holds a Gson-parsed page of live-shopping content with its pager, the server's time and an
 * anchor id, each read from its annotated JSON key.
 */
package com.valvarel.model.result;

import com.valvarel.model.LiveContent;
import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindShoppingLiveResult {
    @SerializedName("list")
    public List<LiveContent> liveContentList;

    @SerializedName("pager")
    public Pager pager;

    @SerializedName("server_time")
    public String serverTime;

    @SerializedName("anchor_id")
    public String anchorId;
}
