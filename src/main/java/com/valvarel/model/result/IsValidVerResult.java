/*
 * Carries the is_new and is_valid boolean flags of a response; an absent key leaves its flag
 * false.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class IsValidVerResult {

	@SerializedName("is_new")
	public boolean isNew;

	@SerializedName("is_valid")
	public boolean isValid;
}
