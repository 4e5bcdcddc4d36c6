/*
 * Maps a JSON response whose "list" array holds subscription entries. Each entry pairs a push type
 * and a brand with a nested list of recommended goods. Each good carries a picture, name, title
 * and two integer prices, and Gson fills every field by its serialized key.
 */
package com.valvarel.model.result;

import com.valvarel.model.Brand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HotSubscribeResult {
	@SerializedName("list")
	public List<HotSubscribe> hotSubscribeList;

	public class HotSubscribe{
		@SerializedName("push_type")
		public int pushType;
		@SerializedName("brand")
		public Brand brand;
		@SerializedName("recommend_list")
		public List<RecommendGood> recommendGoodList;
	}

	public class RecommendGood{
		@SerializedName("id")
		public int id;
		@SerializedName("index_pic")
		public String indexPic;
		@SerializedName("name")
		public String name;
		@SerializedName("title")
		public String title;
		@SerializedName("current_price")
		public int currentPrice;
		@SerializedName("before_price")
		public int beforePrice;
	}
}
