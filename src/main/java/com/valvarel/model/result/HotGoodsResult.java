/*
 * Holds hot-goods groups, each pairing a tag with a list of orders; the fields are unannotated, so
 * any Gson mapping would use their names as keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.Order;
import com.valvarel.model.Tag;

import java.util.List;

public class HotGoodsResult {
	private List<HotGoodsItem> list;

	public List<HotGoodsItem> getList() {
		return list;
	}

	public void setList(List<HotGoodsItem> list) {
		this.list = list;
	}

	public class HotGoodsItem {
		public Tag tag;

		public List<Order> list;

	}

}
