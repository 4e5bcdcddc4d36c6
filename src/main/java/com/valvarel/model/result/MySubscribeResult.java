/*
 * Maps a paged subscription feed: subscribed goods under "list", subscribed brands under
 * "brand_list", plus the server time.
 */
package com.valvarel.model.result;

import com.valvarel.model.Brand;
import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MySubscribeResult {
	@SerializedName("server_time")
	public String serverTime;
	@SerializedName("pager")
	public Pager pager;
	@SerializedName("list")
	public List<SubscribeGood> subscribeGoodList;
	@SerializedName("brand_list")
	public List<Brand> brandList;

	public class SubscribeGood {
		@SerializedName("id")
		public int id;
		@SerializedName("name")
		public String name;
		@SerializedName("title")
		public String title;
		@SerializedName("index_pic")
		public String indexPic;
		@SerializedName("push_type")
		public int pushType;
		/**
		 * Here brand is a plain string, unlike the Brand object used in brand_list and in
		 * HotSubscribeResult.
		 */
		@SerializedName("brand")
		public String brand;
		/**
		 * Prices stay the integers the server sends, with no conversion in this class.
		 */
		@SerializedName("current_price")
		public int currentPrice;
		@SerializedName("before_price")
		public int beforePrice;
		@SerializedName("update_time")
		public String updateTime;
	}
}
