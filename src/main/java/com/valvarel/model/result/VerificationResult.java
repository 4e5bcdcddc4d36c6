/*
 * Carries a verification string and the is_new flag from a response.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class VerificationResult {
	
	@SerializedName("is_new")
	public boolean isNew;
	
	public String verification;
}
