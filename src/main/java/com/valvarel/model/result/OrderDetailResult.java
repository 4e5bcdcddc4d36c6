/*
 * Maps an order detail response through getters and setters over private fields. It holds the
 * MyOrder entries also used by MyOrderResult, the service user, the payment order, the refund
 * totals and the server time. Both payment_order and refund_total are read into Follow, so values
 * from either object are kept only where Follow has matching fields.
 */
package com.valvarel.model.result;

import com.valvarel.model.Follow;
import com.valvarel.model.ServiceUser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetailResult {

	private List<MyOrderResult.MyOrder> list;

	@SerializedName("service_user")
	private ServiceUser serviceUser;

	@SerializedName("payment_order")
	private Follow paymentInfo;

	@SerializedName("server_time")
	private String serverTime;

	@SerializedName("refund_total")
	private Follow refund;

	public List<MyOrderResult.MyOrder> getList() {
		return list;
	}

	public Follow getPaymentInfo() {
		return paymentInfo;
	}

	public Follow getRefund() {
		return refund;
	}

	public String getServerTime() {
		return serverTime;
	}

	public ServiceUser getServiceUser() {
		return serviceUser;
	}

	public void setList(List<MyOrderResult.MyOrder> list) {
		this.list = list;
	}

	public void setPaymentInfo(Follow paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	public void setRefund(Follow refund) {
		this.refund = refund;
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}


	public void setServiceUser(ServiceUser serviceUser) {
		this.serviceUser = serviceUser;
	}
}
