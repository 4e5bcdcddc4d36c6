package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * A voucher of the user; amount is in cents and status 1 is usable.
 */
public class Voucher {

	@SerializedName("amount")
	private int amount;

	@SerializedName("type")
	private String type;

	@SerializedName("description")
	private String description;

	@SerializedName("time_desc")
	private String timeDesc;

	@SerializedName("status")
	private int status;

	public int getAmount() {
		return amount;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getTimeDesc() {
		return timeDesc;
	}

	public int getStatus() {
		return status;
	}
}
