/*
 * Gson fills total from the reply. The class is Serializable so SearchResult can write it with
 * writeSerializable inside its Parcel.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Paging info of a list reply; total is the count of all rows.
 */
public class Pager implements Serializable {

    private static final long serialVersionUID = 1420763533536200702L;

    @SerializedName("total")
    private int total;

    public int getTotal() {
        return total;
    }
}
