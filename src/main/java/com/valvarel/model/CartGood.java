/*
 * Serializable Gson model of one goods line in a shopping cart, with price, quantity, stock, spec,
 * sale mode, weight and its supplier, so it can be passed between screens.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CartGood implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized cart goods readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1420763533536220618L;

	/**
	 * goods_id : 商品id
	 * product_id : 货品id
	 * name : 名称
	 * price : 价格
	 * pic_url : 首图
	 * quantity : 购买数量
	 * status : 状况
	 * current_price : 当前售价
	 * create_time : 创建时间
	 * stock : 库存
	 * operate_status : 操作状态
	 */
	@SerializedName(value = "goods_id")
	public int goodsId;
	@SerializedName(value = "product_id")
	public int productId;
	@SerializedName(value = "name")
	public String name;
	@SerializedName(value = "price")
	public int price;
	@SerializedName(value = "pic_url")
	public String picUrl;
	@SerializedName(value = "quantity")
	public int quantity;
	/**
	 * status starts at 1, and Gson keeps that value when the JSON has no status key.
	 */
	@SerializedName(value = "status")
	public int status = 1;
	@SerializedName(value = "current_price")
	public int currentPrice;
	@SerializedName(value = "create_time")
	public String createTime;
	/**
	 * stock is a boxed Integer, so a missing or null stock stays null instead of 0.
	 */
	@SerializedName(value = "stock")
	public Integer stock;
	@SerializedName(value = "operate_status")
	public int operateStatus;
	@SerializedName(value = "spec_name")
	public String specName;
	/**
	 * 销售方式
	 */
	@SerializedName(value = "sell_side")
	public int sellSide;
	/**
	 * 商品重量
	 */
	@SerializedName(value = "weight")
	public int weight;
	
	/**
	 * supplier has no annotation and is read from the key supplier.
	 */
	public Supplier supplier;

}
