/*
 * One feed entry decoded by Gson that bundles brand, product and recommendation details with a
 * supplier; its fields are public and filled from their annotated keys.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class LiveContent {

	@SerializedName(value = "id")
	public int id;
	/**
	 * 开售状态
	 */
	@SerializedName(value = "status")
	public int status;
	@SerializedName(value = "brand_id")
	public int brandId;
	@SerializedName(value = "brand_name")
	public String brandName;
	/**
	 * 物品产地
	 */
	@SerializedName(value = "country")
	public Country country;
	@SerializedName(value = "city")
	public String city;
	@SerializedName(value = "brand_pic_url")
	public String brandPicUrl;
	@SerializedName(value = "type")
	public int type;
	@SerializedName(value = "product_id")
	public int productId;
	@SerializedName(value = "product_title")
	public String productTitle;
	@SerializedName(value = "product_pic_url")
	public String productPicUrl;
	/**
	 * price_cn, not a plain price key, fills price; it is an int, so a missing key reads as 0.
	 */
	@SerializedName(value = "price_cn")
	public int price;
	/**
	 * 发生时间
	 */
	@SerializedName(value = "occur_time")
	public String occurTime;
	@SerializedName(value = "recommend_pic_url")
	public String recommendPicUrl;
	@SerializedName(value = "recommend_title")
	public String recommendTitle;
	@SerializedName(value = "recommend_desc")
	public String recommendDesc;
	@SerializedName(value = "recommend_target_url")
	public String recommendTargetUrl;

	/**
	 * Nested supplier object; it stays null if the key is missing.
	 */
	@SerializedName(value = "supplier")
	public Supplier supplier;

}
