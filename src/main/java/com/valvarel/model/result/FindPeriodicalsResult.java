/*
 * Gson result for paged Periodical entries with billboards and a string time for the next
 * periodical, read from key next_periodical.
 */
package com.valvarel.model.result;

import com.valvarel.model.Board;
import com.valvarel.model.Pager;
import com.valvarel.model.Periodical;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindPeriodicalsResult {

    @SerializedName(value = "pager")
    public Pager pager;

    @SerializedName(value = "next_periodical")
    public String nextPeriodical; // 即将上线的周刊时间

    @SerializedName(value = "list")
    public List<Periodical> periodicalList;

    /**
     * Uses com.valvarel.model.Board, a different class from the Board in the home package.
     */
    @SerializedName(value = "billboards")
    public List<Board> boards;
}
