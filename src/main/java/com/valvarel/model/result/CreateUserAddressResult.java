/*
 * Gson result holding only the address id, read from key id.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class CreateUserAddressResult {
    // 	id	int	地址id

    @SerializedName(value = "id")
    public int id;
}
