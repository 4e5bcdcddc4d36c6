/*
 * Holds a page of vouchers with its pager and two totals. valid_total_amount is read into
 * totalAmount and valid_total_count into totalNum. Both totals are ints as sent, and a missing key
 * leaves its total 0.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.Voucher;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VoucherResult {
	
	private Pager pager;
	
	@SerializedName("valid_total_amount")
	private int totalAmount;
	
	@SerializedName("valid_total_count")
	private int totalNum;
	
	private List<Voucher> list;

	public List<Voucher> getList() {
		return list;
	}

	public Pager getPager() {
		return pager;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setList(List<Voucher> list) {
		this.list = list;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
}
