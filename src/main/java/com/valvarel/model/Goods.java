/*
 * Describes one goods line that Gson fills from JSON and that Android can pass between components
 * as a Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor
 * reads them back in exactly that order. CREATOR is what the platform calls to rebuild single
 * instances and arrays. Fields without an annotation, such as version, title, price and quantity,
 * use their own names as JSON keys.
 */
package com.valvarel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Goods implements Parcelable {

	@SerializedName(value = "object_id")
	private int objectId;
	@SerializedName(value = "object_type")
	private int objectType;
	private Integer version;
	@SerializedName(value = "subclass_id")
	private Integer subclassId;
	@SerializedName(value = "goods_id")
	private Integer goodsId;
	private String title;
	@SerializedName(value = "spec_name")
	private String specName;
	@SerializedName(value = "pic_url")
	private String picUrl;
	private Integer price;
	/**
	 * tax_fee fills taxPrice, and derate_fee below fills deratePrice.
	 */
	@SerializedName(value = "tax_fee")
	private Integer taxPrice;
	@SerializedName(value = "derate_fee")
	private Integer deratePrice;
	private Integer quantity;
	@SerializedName(value = "first_pic")
	private String firstPic;
	@SerializedName(value = "original_price")
	private Integer originalPrice;
	/**
	 * Neither written to nor read from the parcel, so a Goods rebuilt from a Parcel always has
	 * showType 0; Gson, by contrast, matches it under the key showType.
	 */
	private int showType;

	public Goods() {
	}

	/**
	 * Must mirror writeToParcel field for field; reading one value out of order would shift every
	 * later field. Boxed fields use readValue, so a null that was written comes back as null.
	 */
	protected Goods(Parcel in) {
		objectId = in.readInt();
		objectType = in.readInt();
		version = (Integer) in.readValue(Integer.class.getClassLoader());
		subclassId = (Integer) in.readValue(Integer.class.getClassLoader());
		goodsId = (Integer) in.readValue(Integer.class.getClassLoader());
		title = in.readString();
		specName = in.readString();
		picUrl = in.readString();
		price = (Integer) in.readValue(Integer.class.getClassLoader());
		taxPrice = (Integer) in.readValue(Integer.class.getClassLoader());
		deratePrice = (Integer) in.readValue(Integer.class.getClassLoader());
		quantity = (Integer) in.readValue(Integer.class.getClassLoader());
		firstPic = in.readString();
		originalPrice = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	public Integer getDeratePrice() {
		return deratePrice;
	}

	public String getFirstPic() {
		return firstPic;
	}

	public Integer getGoodsId() {
		return goodsId;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getObjectType() {
		return objectType;
	}

	public Integer getOriginalPrice() {
		return originalPrice;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public Integer getPrice() {
		return price;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public int getShowType() {
		return showType;
	}

	public String getSpecName() {
		return specName;
	}

	public Integer getSubclassId() {
		return subclassId;
	}

	public Integer getTaxPrice() {
		return taxPrice;
	}

	public String getTitle() {
		return title;
	}

	public Integer getVersion() {
		return version;
	}

	public void setDeratePrice(Integer deratePrice) {
		this.deratePrice = deratePrice;
	}

	public void setFirstPic(String firstPic) {
		this.firstPic = firstPic;
	}

	public void setGoodsId(Integer goodsId) {
		this.goodsId = goodsId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public void setOriginalPrice(Integer originalPrice) {
		this.originalPrice = originalPrice;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public void setSpecName(String specName) {
		this.specName = specName;
	}

	public void setSubclassId(Integer subclassId) {
		this.subclassId = subclassId;
	}

	public void setTaxPrice(Integer taxPrice) {
		this.taxPrice = taxPrice;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * objectId and objectType are primitives written with writeInt. The boxed fields go through
	 * writeValue, which records a type tag so null can be written and restored. A new field must
	 * be added both here and in the Parcel constructor, at the same position.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(objectId);
		dest.writeInt(objectType);
		dest.writeValue(version);
		dest.writeValue(subclassId);
		dest.writeValue(goodsId);
		dest.writeString(title);
		dest.writeString(specName);
		dest.writeString(picUrl);
		dest.writeValue(price);
		dest.writeValue(taxPrice);
		dest.writeValue(deratePrice);
		dest.writeValue(quantity);
		dest.writeString(firstPic);
		dest.writeValue(originalPrice);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Goods> CREATOR = new Parcelable.Creator<Goods>() {
		@Override
		public Goods createFromParcel(Parcel in) {
			return new Goods(in);
		}

		@Override
		public Goods[] newArray(int size) {
			return new Goods[size];
		}
	};
}
