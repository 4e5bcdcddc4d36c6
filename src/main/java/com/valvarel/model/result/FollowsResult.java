/*
 * Holds a page of follows and its pager behind plain getters and setters; with no SerializedName
 * annotations, a Gson mapping would use the keys "pager" and "list".
 */
package com.valvarel.model.result;

import com.valvarel.model.Follow;
import com.valvarel.model.Pager;

import java.util.List;

public class FollowsResult {
    private Pager pager;

    private List<Follow> list;

    public List<Follow> getList() {
        return list;
    }

    public Pager getPager() {
        return pager;
    }

    public void setList(List<Follow> list) {
        this.list = list;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }
}
