/*
 * Maps a recursive tree in which each Ad node has a name, a zip code and child nodes under its own
 * "lists" key. One version string covers the whole tree.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PcdResult {
	@SerializedName("lists")
	public Ad lists;

	@SerializedName("version")
	public String version;

	public class Ad {
		@SerializedName("name")
		public String name;
		@SerializedName("zip_code")
		public String zipCode;
		@SerializedName("lists")
		public List<Ad> adList;
	}
}
