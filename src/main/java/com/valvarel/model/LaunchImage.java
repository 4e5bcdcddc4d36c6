/*
 * Launch-screen data decoded by Gson: one target URL and three image URLs from the keys img_1 to
 * img_3.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class LaunchImage {
	@SerializedName(value = "target_url")
	public String targetUrl;
	@SerializedName(value = "img_1")
	public String image1;
	@SerializedName(value = "img_2")
	public String image2;
	@SerializedName(value = "img_3")
	public String image3;
	
}
