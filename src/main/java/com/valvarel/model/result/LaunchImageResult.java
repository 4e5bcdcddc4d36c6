/*
 * Wraps the single launch image object found under the "pic" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.LaunchImage;
import com.google.gson.annotations.SerializedName;

public class LaunchImageResult {
	@SerializedName("pic")
	public LaunchImage launchImage;
}
