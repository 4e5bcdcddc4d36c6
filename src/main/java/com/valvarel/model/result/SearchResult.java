/*
 * Gson fills a search reply, and Parcelable lets the whole reply be handed to another screen,
 * nested groups and items included. writeToParcel and the Parcel constructor must walk the eight
 * fields in the same order, because a Parcel is read back purely by position. Lists go through
 * writeTypedList and createTypedArrayList with each element type's CREATOR, so a null list comes
 * back null. pager alone is written with Java serialization, and brand is written as a single
 * Parcelable.
 */
package com.valvarel.model.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvarel.model.Filter;
import com.valvarel.model.Pager;
import com.valvarel.model.TopicItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of a search; goes to the filter screen in an Intent, so it is Parcelable.
 */
public class SearchResult implements Parcelable {

	@SerializedName("pager")
	public Pager pager;

	@SerializedName("recommend_list")
	public List<Filter> recommendList;

	/**
	 * The brand matching the key, shown above the list; null when none.
	 */
	@SerializedName("brand")
	public TopicItem brand;

	@SerializedName("search_key_list")
	public List<String> searchKeyList;

	@SerializedName("list")
	public List<TopicItem> list;

	@SerializedName("brand_list")
	public List<FilterGroup> brandList;

	@SerializedName("supplier_list")
	public List<FilterGroup> supplierList;

	@SerializedName("price_list")
	public List<Filter> priceList;

	/**
	 * A named group of brands or sites to filter by.
	 */
	public static class FilterGroup implements Parcelable {

		@SerializedName("name")
		public String name;

		@SerializedName("list")
		public List<FilterItem> list;

		public FilterGroup() {
		}

		protected FilterGroup(Parcel in) {
			name = in.readString();
			// Rebuilds the items with FilterItem.CREATOR. name is read first because writeToParcel
			// writes it first.
			list = in.createTypedArrayList(FilterItem.CREATOR);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeTypedList(list);
		}

		public static final Creator<FilterGroup> CREATOR = new Creator<FilterGroup>() {
			@Override
			public FilterGroup createFromParcel(Parcel in) {
				return new FilterGroup(in);
			}

			@Override
			public FilterGroup[] newArray(int size) {
				return new FilterGroup[size];
			}
		};
	}

	/**
	 * One brand or site inside a FilterGroup. It is written to the parcel as id, name, picUrl, and
	 * its Parcel constructor reads them back in the same order.
	 */
	public static class FilterItem implements Parcelable {

		@SerializedName("id")
		public int id;

		@SerializedName("name")
		public String name;

		@SerializedName("pic_url")
		public String picUrl;

		public FilterItem() {
		}

		protected FilterItem(Parcel in) {
			id = in.readInt();
			name = in.readString();
			picUrl = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeString(picUrl);
		}

		public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
			@Override
			public FilterItem createFromParcel(Parcel in) {
				return new FilterItem(in);
			}

			@Override
			public FilterItem[] newArray(int size) {
				return new FilterItem[size];
			}
		};
	}

	public SearchResult() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	protected SearchResult(Parcel in) {
		// Pager is Serializable rather than Parcelable, so it is read with readSerializable to
		// match writeSerializable.
		pager = (Pager) in.readSerializable();
		recommendList = in.createTypedArrayList(Filter.CREATOR);
		// Rebuilding a single Parcelable needs a class loader. brand may be null, and
		// writeParcelable and readParcelable carry that null through.
		brand = in.readParcelable(TopicItem.class.getClassLoader());
		searchKeyList = in.createStringArrayList();
		list = in.createTypedArrayList(TopicItem.CREATOR);
		brandList = in.createTypedArrayList(FilterGroup.CREATOR);
		supplierList = in.createTypedArrayList(FilterGroup.CREATOR);
		priceList = in.createTypedArrayList(Filter.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(pager);
		dest.writeTypedList(recommendList);
		// flags are passed on so brand is written under the same conditions as this object.
		dest.writeParcelable(brand, flags);
		dest.writeStringList(searchKeyList);
		dest.writeTypedList(list);
		dest.writeTypedList(brandList);
		dest.writeTypedList(supplierList);
		dest.writeTypedList(priceList);
	}

	public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
		@Override
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		@Override
		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
