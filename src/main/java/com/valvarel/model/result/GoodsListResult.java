/*
 * Holds chat goods and a reason string behind getters and setters; the fields are unannotated, so
 * a Gson mapping would use the keys "list" and "reason".
 */
package com.valvarel.model.result;

import com.valvarel.model.ChatGoods;

import java.util.List;

public class GoodsListResult {
	private List<ChatGoods> list;

	private String reason;

	public List<ChatGoods> getList() {
		return list;
	}

	public String getReason() {
		return reason;
	}

	public void setList(List<ChatGoods> list) {
		this.list = list;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

}
