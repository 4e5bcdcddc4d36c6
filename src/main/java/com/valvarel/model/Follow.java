/*
 * Models one order record that Gson decodes from JSON and that can also be passed along through
 * Java serialization. Most fields are filled straight from the snake_case keys in their
 * annotations and exposed by plain getters. The two fields with no annotation, id and country, use
 * their own names as keys. A few getters build display text instead: trade status codes become
 * fixed Chinese labels, the refund code becomes a colon-led suffix, and the subclass list becomes
 * one joined string. Only some fields have setters; the others are filled only by decoding or
 * deserialization.
 */
package com.valvarel.model;

import com.valvarel.model.result.FindLogisticssResult;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Follow implements Serializable {
	/**
	 * Fixes the serialized form's version id, so stored or passed instances stay readable while
	 * the field layout stays compatible; change it only when the layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1420763333536200518L;
	
	private int id;
	@SerializedName(value = "waybill_id")
	private int waybillId;
	@SerializedName(value = "title")
	private String title;
	/**
	 * The description key lands in des, and supplier_name below lands in source, so trace a value
	 * by its JSON key rather than by its field name.
	 */
	@SerializedName(value = "description")
	private String des;
	@SerializedName(value = "note")
	private String note;
	@SerializedName(value = "supplier_name")
	private String source;
	@SerializedName(value = "web_site")
	private String webSite;
	@SerializedName(value = "type")
	private int type;
	@SerializedName(value = "first_pic")
	private String firstPic;
	@SerializedName(value = "pay_tax_type")
	private int payTaxType;
	@SerializedName(value = "payment_no")
	private String paymentNo;
	@SerializedName(value = "order_no")
	private String orderNO;
	@SerializedName(value = "post_id")
	private int postId;
	@SerializedName(value = "groupon_id")
	private int grouponId;
	/**
	 * No annotation, so Gson matches this field by its own name, country.
	 */
	private String country;
	@SerializedName(value = "international_postage")
	private int intPostage;
	@SerializedName(value = "official_postage")
	private int officialPostage;
	@SerializedName(value = "create_time")
	private String createTime;
	@SerializedName(value = "server_time")
	private String serverTime;
	/**
	 * The two status keys cross over: the JSON status goes into newStatus, while trade_status goes
	 * into status, which every status-text getter reads.
	 */
	@SerializedName(value = "status")
	private int newStatus;
	@SerializedName(value = "trade_status")
	private int status;
	/**
	 * total_price fills goodsTotalPrice, while total_fee fills totalPrice.
	 */
	@SerializedName(value = "total_price")
	private int goodsTotalPrice;
	@SerializedName(value = "total_fee")
	private int totalPrice;
	@SerializedName(value = "postage")
	private int postage;
	@SerializedName(value = "subclass_id")
	private int subId;
	@SerializedName(value = "subclass_name")
	private String subName;
	@SerializedName(value = "subclass_num")
	private int subclassNum;
	@SerializedName(value = "quantity")
	private int quantity;
	/**
	 * estimate_price, not a plain price key, fills price.
	 */
	@SerializedName(value = "estimate_price")
	private int price;
	@SerializedName(value = "subclass_price")
	private int subPrice;
	/**
	 * Null when the key is absent; getSubclassNames checks for that.
	 */
	@SerializedName(value = "subclasses")
	private List<Subclass> subclasses;
	@SerializedName(value = "invite_code")
	private String inviteCode;
	@SerializedName(value = "invite_code_discount")
	private int inviteCodeDiscount;
	@SerializedName(value = "tax_fee")
	private int taxFee;
	@SerializedName(value = "service_fee")
	private int serviceFee;
	@SerializedName(value = "cash_coupon_id")
	private String cashCouponId;
	@SerializedName(value = "cash_coupon_discount")
	private int cashCouponDiscount;
	@SerializedName(value = "derate_fee")
	private int derateFee;
	@SerializedName(value = "end_time")
	private String endTime;
	@SerializedName(value = "payment_time")
	private String paymentTime;
	@SerializedName(value = "id_card_num")
	private String idNum;
	/**
	 * Boxed so an absent or null is_id_pass stays null rather than 0; callers that unbox it must
	 * check for null first, or unboxing throws.
	 */
	@SerializedName(value = "is_id_pass")
	private Integer isIdPass;
	@SerializedName(value = "owner_id")
	private int ownerId;
	@SerializedName(value = "owner_nickname")
	private String ownerNickname;
	@SerializedName(value = "owner_head_pic")
	private String ownerHeadPic;
	@SerializedName(value = "user_address_info")
	private Address address;
	@SerializedName(value = "user_id_info")
	private IDNumber idNumber;
	/**
	 * vip_price and groupon_price are boxed for the same reason: null marks a missing price,
	 * distinct from a price of 0.
	 */
	@SerializedName(value = "vip_price")
	private Integer vipPrice;
	@SerializedName(value = "groupon_price")
	private Integer grouponPrice;
	@SerializedName(value = "object_type")
	private int objectType;
	@SerializedName(value = "object_id")
	private int objectId;
	@SerializedName(value = "refund_status")
	private int refundStatus;
	@SerializedName(value = "service_user")
	private ServiceUser serviceUser;
	@SerializedName(value = "payment_invalid_time")
	private String paymentInvalidTime;
	@SerializedName(value = "logistics")
	private FindLogisticssResult.Logisticss logisticss;
	@SerializedName(value = "post_detail_url")
	private String postDetailUrl;

	public Address getAddress() {
		return address;
	}

	public int getCashCouponDiscount() {
		return cashCouponDiscount;
	}

	public String getCashCouponId() {
		return cashCouponId;
	}

	public String getCountry() {
		// Returns an empty string in place of null so callers can show or concatenate it directly;
		// the stored field itself stays null.
		return country == null ? "" : country;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getDerateFee() {
		return derateFee;
	}

	public String getDes() {
		return des;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getFirstPic() {
		return firstPic;
	}

	public int getGoodsTotalPrice() {
		return goodsTotalPrice;
	}

	public int getGrouponId() {
		return grouponId;
	}

	public Integer getGrouponPrice() {
		return grouponPrice;
	}

	public int getId() {
		return id;
	}

	public String getIdNum() {
		return idNum;
	}

	public IDNumber getIdNumber() {
		return idNumber;
	}

	public int getIntPostage() {
		return intPostage;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public int getInviteCodeDiscount() {
		return inviteCodeDiscount;
	}

	public Integer getIsIdPass() {
		return isIdPass;
	}

	public FindLogisticssResult.Logisticss getLogisticss() {
		return logisticss;
	}

	public int getNewStatus() {
		return newStatus;
	}

	/**
	 * Maps the trade status to a short label: 1 awaiting payment, 2 in progress, 4 completed, 12
	 * cancelled, 14 expired. Any other code, such as 3 or 13, gives an empty string. Unlike
	 * getStatus, code 2 reads as in progress here.
	 */
	public String getNewStatusText() {
		switch (status) {
		case 1:
			return "待付款";
		case 2:
			return "进行中";
		case 4:
			return "已完成";
		case 12:
			return "已取消";
		case 14:
			return "已失效";

		default:
			return "";
		}
	}

	public String getNote() {
		return note;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getObjectType() {
		return objectType;
	}

	public int getOfficialPostage() {
		return officialPostage;
	}

	public String getOrderNO() {
		return orderNO;
	}

	/**
	 * Returns the raw trade_status code that both text getters translate.
	 */
	public int getOrderStatus() {
		return status;
	}

	public String getOwnerHeadPic() {
		return ownerHeadPic;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public String getOwnerNickname() {
		return ownerNickname;
	}

	public int getPayTaxType() {
		return payTaxType;
	}

	public String getPaymentInvalidTime() {
		return paymentInvalidTime;
	}

	public String getPaymentNo() {
		return paymentNo;
	}

	public String getPaymentTime() {
		return paymentTime;
	}

	public String getPostDetailUrl() {
		return postDetailUrl;
	}

	public int getPostId() {
		return postId;
	}

	public int getPostage() {
		return postage;
	}

	public int getPrice() {
		return price;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getRefundStatus() {
		return refundStatus;
	}

	/**
	 * Each known code gives a label that starts with a full-width colon: 1 refunding, 2 partly
	 * refunded, 3 refunded. 0 or any other code gives an empty string, so the result can be
	 * appended whatever the code.
	 */
	public String getRefundStatusText() {
		switch (refundStatus) {
		case 1:
			return "：退款中";
		case 2:
			return "：部分已退款";
		case 3:
			return "：已退款";

		default:
			return "";
		}
	}

	public String getServerTime() {
		return serverTime;
	}

	public int getServiceFee() {
		return serviceFee;
	}

	public ServiceUser getServiceUser() {
		return serviceUser;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Covers more trade codes than getNewStatusText: 0 refunded, 1 awaiting payment, 2 awaiting
	 * shipment, 3 awaiting receipt, 4 completed, 5 awaiting refund, 11 awaiting group completion,
	 * 12 and 13 both cancelled, 14 expired. A code outside this set leaves statusText as the empty
	 * string it starts with.
	 */
	public String getStatus() {
		String statusText = "";
		switch (status) {
		case 0:
			statusText = "已退款";
			break;
		case 1:
			statusText = "待付款";
			break;
		case 2:
			statusText = "待发货";
			break;
		case 3:
			statusText = "待收货";
			break;
		case 4:
			statusText = "已完成";
			break;
		case 5:
			statusText = "待退款";
			break;
		case 12:
		case 13:
			statusText = "已取消";
			break;
		case 14:
			statusText = "已失效";
			break;
		case 11:
			statusText = "待成团";
			break;
		}
		return statusText;
	}

	public int getSubId() {
		return subId;
	}

	public String getSubName() {
		return subName;
	}

	public int getSubPrice() {
		return subPrice;
	}

	/**
	 * Joins subclass names with the ideographic comma 、 and adds no trailing separator. For names
	 * A, B and C the loop appends A、 then B、 then C, giving A、B、C. A null or empty list gives an
	 * empty string.
	 */
	public String getSubclassNames() {
		StringBuffer names = new StringBuffer();
		if (subclasses != null && subclasses.size() > 0) {
			for (int i = 0; i < subclasses.size(); i++) {
				names.append(subclasses.get(i).name);
				// Skipping the separator on the last index keeps a dangling 、 off the end.
				if (i != subclasses.size() - 1) {
					names.append("、");
				}
			}
		}
		return names.toString();
	}

	public int getSubclassNum() {
		return subclassNum;
	}

	public List<Subclass> getSubclasses() {
		return subclasses;
	}

	public int getTaxFee() {
		return taxFee;
	}

	public String getTitle() {
		return title;
	}

	public int getTotalPrice() {
		return totalPrice;
	}

	public int getType() {
		return type;
	}

	public Integer getVipPrice() {
		return vipPrice;
	}

	public int getWaybillId() {
		return waybillId;
	}

	public String getWebSite() {
		// Applies the same null-to-empty rule as getCountry.
		return webSite == null ? "" : webSite;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setFirstPic(String firstPic) {
		this.firstPic = firstPic;
	}

	public void setGoodsTotalPrice(int goodsTotalPrice) {
		this.goodsTotalPrice = goodsTotalPrice;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	public void setIntPostage(int intPostage) {
		this.intPostage = intPostage;
	}

	public void setNewStatus(int newStatus) {
		this.newStatus = newStatus;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public void setOrderNO(String orderNO) {
		this.orderNO = orderNO;
	}

	public void setPayTaxType(int payTaxType) {
		this.payTaxType = payTaxType;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public void setPostage(int postage) {
		this.postage = postage;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setRefundStatus(int refundStatus) {
		this.refundStatus = refundStatus;
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Sets the trade-status code read by getStatus, getNewStatusText and getOrderStatus;
	 * setNewStatus writes the separate value from the status key.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public void setSubPrice(int subPrice) {
		this.subPrice = subPrice;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotalPrice(int totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}

	/**
	 * One line item from the subclasses array; getSubclassNames reads only its name. vipPrice is
	 * boxed, so it is null when its key is missing.
	 */
	public class Subclass implements Serializable {
		@SerializedName(value = "name")
		public String name;
		@SerializedName(value = "quantity")
		public int quantity;
		@SerializedName(value = "pic_url")
		public String picUrl;
		@SerializedName(value = "price")
		public int price;
		@SerializedName(value = "vip_price")
		public Integer vipPrice;
	}
}
