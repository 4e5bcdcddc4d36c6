/*
 * Holds the Gson-parsed ID-number records found under the "list" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.IDNumber;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindUserIDResult {
    @SerializedName("list")
    public List<IDNumber> idNumberList;

}
