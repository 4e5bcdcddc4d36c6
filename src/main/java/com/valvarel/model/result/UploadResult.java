/*
 * Maps an upload response's url, plus an idx field bound by its name.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class UploadResult {
	public int idx;
	@SerializedName("url")
	public String url;
}
