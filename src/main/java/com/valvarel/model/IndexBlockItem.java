/*
 * Index block decoded by Gson: a name, a target URL and an array of picture URLs; Serializable
 * with a fixed version id.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IndexBlockItem implements Serializable {
	private static final long serialVersionUID = 1420746133536200618L;
	@SerializedName(value = "name")
	public String name;
	@SerializedName(value = "target_url")
	public String targetUrl;
	@SerializedName(value = "pics")
	public String[] pics;
}
