/*
 * Holds the Gson-parsed want-buy items found under the "list" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.WantBuyItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindUrlsResult {

    @SerializedName("list")
    public List<WantBuyItem> dataList;

}
