/*
 * Carries the ShareInfo items that Gson reads from the "list" key, and moves them between screens
 * as a Parcelable. The Parcel constructor must read back exactly what writeToParcel wrote, in the
 * same order, or the list comes back wrong.
 */
package com.valvarel.model.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvarel.model.ShareInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of FIND_SHARE_LIST: the things an order can share; goes to the share list screen in an
 * Intent, so it is Parcelable.
 */
public class ShareListResult implements Parcelable {

	@SerializedName("list")
	public List<ShareInfo> list;

	public ShareListResult() {
	}

	protected ShareListResult(Parcel in) {
		// A null list written by writeTypedList reads back here as null, not as an empty list.
		list = in.createTypedArrayList(ShareInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(list);
	}

	public static final Creator<ShareListResult> CREATOR = new Creator<ShareListResult>() {
		@Override
		public ShareListResult createFromParcel(Parcel in) {
			return new ShareListResult(in);
		}

		@Override
		public ShareListResult[] newArray(int size) {
			return new ShareListResult[size];
		}
	};
}
