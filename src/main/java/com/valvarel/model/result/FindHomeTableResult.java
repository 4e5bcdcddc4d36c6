/*
 * Gson maps the JSON key "list" here as one raw string, plus a tab type.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class FindHomeTableResult {

	@SerializedName("list")
	public String list;

	public class HomeTab{
		@SerializedName("title")
		public String title;
		/**
		 * Filled from the JSON key target_url, not from the field name.
		 */
		@SerializedName("target_url")
		public String targetUrl;
	}
}
