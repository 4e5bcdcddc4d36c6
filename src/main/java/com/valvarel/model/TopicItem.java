/*
 * Topic entry that Gson fills from JSON and that passes between components as a Parcelable. The
 * parcel constructor and writeToParcel handle fourteen fields in the same order. Ints use writeInt
 * and readInt; the nullable status and objectType go through writeValue and readValue so that a
 * null survives. featuresList and discountTip are not written, so an unparcelled copy has both set
 * to null.
 */
package com.valvarel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopicItem implements Parcelable {
    private int id;
    @SerializedName("index_pic")
    private String indexPic;
    private String name;
    private String title;
    private int price;
    @SerializedName("pic_url")
    private String picUrl;
    @SerializedName("refer_price")
    private int referPrice;
    /**
     * The JSON key is original_price_cn, while the getter and setter use originalPrice.
     */
    @SerializedName("original_price_cn")
    private int originalPrice;
    private String source;
    private Integer status;
    @SerializedName("begin_time")
    private String beginTime;
    @SerializedName("object_type")
    private Integer objectType;
    private int subscribe;
    /**
     * Left out of the parcel and has no setter; only Gson or the same instance supplies it.
     */
    @SerializedName("features")
    private List<String> featuresList;
    private int showType;
    /**
     * Public field with no accessors, and it is not parcelled.
     */
    public String discountTip;


    public TopicItem() {
    }

    /**
     * Each read must match the type and position of the corresponding write in writeToParcel.
     */
    protected TopicItem(Parcel in) {
        id = in.readInt();
        indexPic = in.readString();
        name = in.readString();
        title = in.readString();
        price = in.readInt();
        picUrl = in.readString();
        referPrice = in.readInt();
        originalPrice = in.readInt();
        source = in.readString();
        // readValue returns the boxed value or null, matching the writeValue call used for status.
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        beginTime = in.readString();
        objectType = (Integer) in.readValue(Integer.class.getClassLoader());
        subscribe = in.readInt();
        showType = in.readInt();
    }

    public static final Creator<TopicItem> CREATOR = new Creator<TopicItem>() {
        @Override
        public TopicItem createFromParcel(Parcel in) {
            return new TopicItem(in);
        }

        @Override
        public TopicItem[] newArray(int size) {
            return new TopicItem[size];
        }
    };

    public String getBeginTime() {
        return beginTime;
    }

    public List<String> getFeaturesList() {
        return featuresList;
    }

    public int getId() {
        return id;
    }

    public String getIndexPic() {
        return indexPic;
    }

    public String getName() {
        return name;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getPrice() {
        return price;
    }

    public int getReferPrice() {
        return referPrice;
    }

    public int getShowType() {
        return showType;
    }

    public String getSource() {
        return source;
    }

    public Integer getStatus() {
        return status;
    }

    public int getSubscribe() {
        return subscribe;
    }

    public String getTitle() {
        return title;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIndexPic(String indexPic) {
        this.indexPic = indexPic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public void setOriginalPrice(int originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setReferPrice(int referPrice) {
        this.referPrice = referPrice;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubscribe(int subscribe) {
        this.subscribe = subscribe;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing the order or adding a field means editing the parcel constructor the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(indexPic);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeInt(price);
        dest.writeString(picUrl);
        dest.writeInt(referPrice);
        dest.writeInt(originalPrice);
        dest.writeString(source);
        // writeValue records a type tag, so null and non-null values of status both round-trip.
        dest.writeValue(status);
        dest.writeString(beginTime);
        dest.writeValue(objectType);
        dest.writeInt(subscribe);
        dest.writeInt(showType);
    }
}
