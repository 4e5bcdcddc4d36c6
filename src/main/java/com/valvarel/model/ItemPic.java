/*
 * One item picture decoded by Gson, with a description and an int is_first_pic flag; Serializable
 * with a fixed version id.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemPic implements Serializable {
	private static final long serialVersionUID = 1420763733536200523L;
	
	@SerializedName(value = "pic_url")
	public String picUrl;
	@SerializedName(value = "description")
	public String description;
	@SerializedName(value = "is_first_pic")
	public int isFirstPic;
	
}
