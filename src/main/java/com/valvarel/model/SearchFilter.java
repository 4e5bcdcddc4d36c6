/*
 * Gson fills the fields from a reply, and Parcelable lets a filter go into an Intent.
 * writeToParcel writes type, value and id, and the Parcel constructor reads them in the same
 * order. value is a String whatever type says, so a price or a category travels as text.
 */
package com.valvarel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One search filter; type says what value holds (-1 keyword, 3 price, 4 category...).
 */
public class SearchFilter implements Parcelable {

	@SerializedName("type")
	public int type;

	/**
	 * May be null, since writeString and readString carry null through the parcel.
	 */
	@SerializedName("value")
	public String value;

	@SerializedName("id")
	public int id;

	public SearchFilter() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	protected SearchFilter(Parcel in) {
		type = in.readInt();
		value = in.readString();
		id = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(value);
		dest.writeInt(id);
	}

	public static final Creator<SearchFilter> CREATOR = new Creator<SearchFilter>() {
		@Override
		public SearchFilter createFromParcel(Parcel in) {
			return new SearchFilter(in);
		}

		@Override
		public SearchFilter[] newArray(int size) {
			return new SearchFilter[size];
		}
	};
}
