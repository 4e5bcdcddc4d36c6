/*
 * Maps the "list" array of category status entries for subscription settings.
 */
package com.valvarel.model.result;

import com.valvarel.model.CategoryStatus;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MySubscribeSettingResult {
	@SerializedName("list")
	public List<CategoryStatus> categoryStatusList;
}
