/*
 * Gson fills four public strings. url and shareUrl come from separate keys, and either is null
 * when the reply omits it.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the share-URL calls: the link with its title and description.
 */
public class GetShareUrlResult {

	@SerializedName("url")
	public String url;

	@SerializedName("share_url")
	public String shareUrl;

	@SerializedName("share_title")
	public String shareTitle;

	@SerializedName("share_description")
	public String shareDescription;
}
