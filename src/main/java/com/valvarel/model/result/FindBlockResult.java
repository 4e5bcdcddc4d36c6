/*
 * Gson result exposing the IndexBlockItem list found under key block_list.
 */
package com.valvarel.model.result;

import com.valvarel.model.IndexBlockItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindBlockResult {

    @SerializedName(value = "block_list")
    public List<IndexBlockItem> blockList;
}
