/*
 * Holds a page of custom messages plus its pager. With no annotations, Gson's default naming binds
 * the fields to the "pager" and "list" keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.CustomMessage;
import com.valvarel.model.Pager;

import java.util.List;

public class MessageResult {
	private Pager pager;

	private List<CustomMessage> list;

	public List<CustomMessage> getList() {
		return list;
	}

	public Pager getPager() {
		return pager;
	}

	public void setList(List<CustomMessage> list) {
		this.list = list;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}
}
