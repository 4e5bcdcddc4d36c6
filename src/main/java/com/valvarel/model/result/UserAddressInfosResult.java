/*
 * Maps the "list" array of user addresses from the response.
 */
package com.valvarel.model.result;

import com.valvarel.model.Address;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserAddressInfosResult {
	@SerializedName("list")
	public List<Address> list;
}
