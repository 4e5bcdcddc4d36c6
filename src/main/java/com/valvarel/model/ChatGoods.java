/*
 * Gson fills the private fields, and callers only read them through getters, so a parsed card is
 * never changed in place. userId is a String here, while id is an int.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A goods card sent in a chat message; parsed from the message's JSON text.
 */
public class ChatGoods {

	@SerializedName("id")
	private int id;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("title")
	private String title;

	@SerializedName("pic_url")
	private String picUrl;

	@SerializedName("source")
	private String source;

	/**
	 * In cents.
	 */
	@SerializedName("price")
	private double price;

	public int getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getSource() {
		return source;
	}

	public double getPrice() {
		return price;
	}
}
