/*
 * Result holding a list of FindOrdersResult entries and a Pager in private fields, read and
 * written only through getters and setters.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;

import java.util.List;

public class DiscoveryResult {
    private List<FindOrdersResult> list;
    private Pager pager;

    public List<FindOrdersResult> getList() {
        return list;
    }

    public Pager getPager() {
        return pager;
    }

    public void setList(List<FindOrdersResult> list) {
        this.list = list;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

}
