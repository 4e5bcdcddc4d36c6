/*
 * Parcels a list of search filters and builds space-separated strings from their values. The
 * filter list must be set before getKey or getParamKey is called, since both loop over it
 * directly.
 */
package com.valvarel.model.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvarel.model.SearchFilter;

import java.util.List;

public class SearchParamVO implements Parcelable {

	public List<SearchFilter> filter;

	public SearchParamVO() {
	}

	protected SearchParamVO(Parcel in) {
		filter = in.createTypedArrayList(SearchFilter.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(filter);
	}

	public static final Creator<SearchParamVO> CREATOR = new Creator<SearchParamVO>() {
		@Override
		public SearchParamVO createFromParcel(Parcel in) {
			return new SearchParamVO(in);
		}

		@Override
		public SearchParamVO[] newArray(int size) {
			return new SearchParamVO[size];
		}
	};

	/**
	 * Collects the values of filters whose type is -1, 0, 1, 2 or 4. For example, filters
	 * (-1,"bag"), (3,"x") and (0,"red") give "bag red " with a trailing space.
	 */
	public String getKey() {
		String key = "";
		for (SearchFilter sf : filter) {
			switch (sf.type) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 4:
					key += sf.value + " ";
					break;
			}
		}
		return key;
	}

	/**
	 * Works like getKey but keeps only type -1 values; with no such filter it returns "".
	 */
	public String getParamKey() {
		String key = "";
		for (SearchFilter sf : filter) {
			switch (sf.type) {
				case -1:
					key += sf.value + " ";
					break;
			}
		}
		return key;
	}
}
