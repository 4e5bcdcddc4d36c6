/*
 * Holds the single ShareInfo object that Gson reads from a reply's "share_info" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.ShareInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of FIND_SHARE_URL: what the share menu shows.
 */
public class ShareResult {

	@SerializedName("share_info")
	public ShareInfo shareInfo;
}
