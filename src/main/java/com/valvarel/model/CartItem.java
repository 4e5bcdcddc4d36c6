/*
 * Serializable Gson model of one shop's group in the cart: its country, supplier and the CartGood
 * entries under it.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CartItem implements Serializable {
	
	private static final long serialVersionUID = 1420713533536200618L;
	
	/**
	 * supplier : 供应商信息
	 * list : 该店铺下的购物车商品信息
	 */

	@SerializedName(value = "country")
	public Country country;
	@SerializedName(value = "supplier")
	public Supplier supplier;
	
	@SerializedName(value = "list")
	public List<CartGood> cartGoodList;

}
