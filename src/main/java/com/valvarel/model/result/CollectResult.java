/*
 * Result holding a list of Collect entries and a Pager in private fields with getters and setters;
 * with no @SerializedName, the keys follow Gson's field naming.
 */
package com.valvarel.model.result;

import com.valvarel.model.Collect;
import com.valvarel.model.Pager;

import java.util.List;

public class CollectResult {

    private List<Collect> list;
    private Pager pager;
    

    public List<Collect> getList() {
        return list;
    }

    public void setList(List<Collect> list) {
        this.list = list;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }
    
}
