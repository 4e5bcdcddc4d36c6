/*
 * Gson fills the fields from a search reply, and Parcelable lets a filter travel in an Intent.
 * writeToParcel writes id, name, value1 and value2, and the Parcel constructor reads them back in
 * exactly that order.
 */
package com.valvarel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A recommended category (id, name) or a price range (value1 to value2, in cents) of a search
 * reply.
 */
public class Filter implements Parcelable {

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("value1")
	public int value1;

	@SerializedName("value2")
	public int value2;

	public Filter() {
	}

	/**
	 * A Parcel is read purely by position, so any change to this order must also be made in
	 * writeToParcel. Otherwise every field after the change is read wrongly.
	 */
	protected Filter(Parcel in) {
		id = in.readInt();
		name = in.readString();
		value1 = in.readInt();
		value2 = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(value1);
		dest.writeInt(value2);
	}

	public static final Creator<Filter> CREATOR = new Creator<Filter>() {
		@Override
		public Filter createFromParcel(Parcel in) {
			return new Filter(in);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};
}
