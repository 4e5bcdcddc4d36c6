/*
 * Maps a groupon detail response: one Groupon record, the list of users who joined it and the
 * server time. The record holds ids, statuses, title, picture, start and end times, prices and
 * member count. Times arrive as strings, so comparing end_time with server_time first requires
 * parsing both.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyGrouponDetailResult {
	@SerializedName("groupon")
	public Groupon groupon;

	@SerializedName("user_list")
	public List<User> userList;

	@SerializedName("server_time")
	public String serverTime;

	public class User {
		@SerializedName("id")
		public int id;
		@SerializedName("head_pic")
		public String headPic;
		@SerializedName("nickname")
		public String nickname;
		@SerializedName("create_time")
		public String createTime;
	}

	public class Groupon {
		@SerializedName("id")
		public int id;
		/**
		 * The JSON key is user_id; code that reads this value must use the uerId field.
		 */
		@SerializedName("user_id")
		public int uerId;
		@SerializedName("owner_id")
		public int ownerId;
		@SerializedName("order_id")
		public int orderId;
		@SerializedName("status")
		public int status;
		@SerializedName("post_id")
		public int postId;
		@SerializedName("post_status")
		public int postStatus;
		@SerializedName("title")
		public String title;
		@SerializedName("first_pic")
		public String firstPic;
		@SerializedName("create_time")
		public String createTime;
		@SerializedName("end_time")
		public String endTime;
		@SerializedName("groupon_price")
		public int grouponPrice;
		@SerializedName("refer_price")
		public int referPrice;
		@SerializedName("member_count")
		public int memberCount;
		@SerializedName("url")
		public String url;
		@SerializedName("share_title")
		public String shareTitle;
	}
}
