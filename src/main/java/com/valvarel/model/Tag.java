/*
 * Gson fills the private id and name, and callers read them only through getters. The class is
 * Serializable so a tag can travel in Intent extras.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tag (mark) of a post: a brand, a category or a free tag.
 */
public class Tag implements Serializable {

    private static final long serialVersionUID = 1420763533536200706L;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
