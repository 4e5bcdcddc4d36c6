/*
 * Carries a search request (keyword, order, filter list, start row and page size) and can pass
 * between Android components as a Parcelable. The parcel constructor reads the fields in exactly
 * the order writeToParcel writes them. Any added field must therefore take the same position in
 * both.
 */
package com.valvarel.model.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvarel.model.SearchFilter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchParam implements Parcelable {

	public String key;
	public int order;
	public List<SearchFilter> filter;
	@SerializedName("start_row")
	public int startRow;
	@SerializedName("page_size")
	public int pageSize;

	public SearchParam() {
	}

	protected SearchParam(Parcel in) {
		key = in.readString();
		order = in.readInt();
		// A list that writeTypedList wrote as null comes back null here rather than empty.
		filter = in.createTypedArrayList(SearchFilter.CREATOR);
		startRow = in.readInt();
		pageSize = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeInt(order);
		dest.writeTypedList(filter);
		dest.writeInt(startRow);
		dest.writeInt(pageSize);
	}

	public static final Creator<SearchParam> CREATOR = new Creator<SearchParam>() {
		@Override
		public SearchParam createFromParcel(Parcel in) {
			return new SearchParam(in);
		}

		@Override
		public SearchParam[] newArray(int size) {
			return new SearchParam[size];
		}
	};

}
