/*
 * Groups a periodical's header, its items and its topics, each read from the named JSON key; a
 * missing list stays null.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Periodical {
    @SerializedName(value = "periodical")
    public PeriodicalDetail periodicalDetail;

    @SerializedName(value = "list")
    public List<PeriodicalItem> periodicalItemList;
    
    @SerializedName(value = "topic_list")
    public List<Topic> topics;

}
