package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * An activity tile of a home sub-page; id and name are what IndexActivityActivity is opened with.
 */
public class IndexActivity {

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("pic_url")
	public String picUrl;
}
