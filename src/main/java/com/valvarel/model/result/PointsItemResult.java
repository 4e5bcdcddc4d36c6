/*
 * Holds a page of points items and its pager behind getters and setters. Without annotations,
 * Gson's default naming binds them to the "pager" and "list" keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.PointsItem;

import java.util.List;

public class PointsItemResult {

    private Pager pager;
    private List<PointsItem> list;

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public List<PointsItem> getList() {
        return list;
    }

    public void setList(List<PointsItem> list) {
        this.list = list;
    }
    
}
