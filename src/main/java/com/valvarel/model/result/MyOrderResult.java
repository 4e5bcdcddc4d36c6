/*
 * Maps a paged order list with two levels. Each MyOrderItems groups a list of orders with a
 * payment_order record. Each MyOrder bundles the supplier, country, post_order record, logistics
 * and goods, and fields without an annotation use their Java names as keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.Country;
import com.valvarel.model.Follow;
import com.valvarel.model.Goods;
import com.valvarel.model.Pager;
import com.valvarel.model.Payment;
import com.valvarel.model.Supplier;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyOrderResult {
	public List<MyOrderItems> list;
	public Pager pager;

	public class MyOrderItems {
		public List<MyOrder> list;
		@SerializedName("payment_order")
		public Payment payment;
	}

	public class MyOrder {
		public Supplier supplier;
		public Country country;
		@SerializedName("post_order")
		public Follow order;
		public FindLogisticssResult.Logisticss logistics;
		@SerializedName("goods_list")
		public List<Goods> list;
	}
}
