/*
 * One international postage option decoded by Gson, with its id, name, title, advantage text and
 * postage rule text; it has no logic.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class InternationalPostageRule {
	@SerializedName(value = "id")
	public int id;
	@SerializedName(value = "name")
	public String name;
	@SerializedName(value = "title")
	public String title;
	@SerializedName(value = "advantage")
	public String advantage;
	@SerializedName(value = "postage_rule")
	public String postageRule;
}
