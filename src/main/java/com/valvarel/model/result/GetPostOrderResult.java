/*
 * Wraps the Gson-parsed "post_order" object, read into a Follow.
 */
package com.valvarel.model.result;

import com.valvarel.model.Follow;
import com.google.gson.annotations.SerializedName;

public class GetPostOrderResult {

    @SerializedName("post_order")
    public Follow follow;

}
