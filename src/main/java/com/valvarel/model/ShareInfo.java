/*
 * Carries share details that Gson fills from JSON (the keys pic_url and share_url map to
 * camel-case fields) and that travel between Android components as a Parcelable. The parcel
 * constructor reads id, title, picUrl, description and shareUrl in the same order that
 * writeToParcel writes them. getPlatformUrl builds each platform's link from shareUrl.
 */
package com.valvarel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 分享信息
 */

public class ShareInfo implements Parcelable {
    private int id;

    private String title;

    @SerializedName("pic_url")
    private String picUrl;
    private String description;

    @SerializedName("share_url")
    private String shareUrl;

    /**
     * Not written to the parcel, so a copy rebuilt through CREATOR always starts with false.
     */
    private boolean isSelected;

    public ShareInfo() {
    }

    /**
     * Reads must mirror writeToParcel field for field and type for type, or every later value
     * shifts.
     */
    protected ShareInfo(Parcel in) {
        id = in.readInt();
        title = in.readString();
        picUrl = in.readString();
        description = in.readString();
        shareUrl = in.readString();
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel in) {
            return new ShareInfo(in);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPlatformUrl(int platform) {
        String url = shareUrl;
        // Using > 0 means a "?" at index 0 counts as absent, so "?" is appended again.
        if (url.indexOf("?") > 0) {
            url += "&";
        }else {
            url += "?";
        }
        switch (platform) {
            case 1:
                url += "p_r=PageH5WeixinFriend";
                break;
            case 2:
                url += "p_r=PageH5WeixinCircle";
                break;
            case 3:
                url += "p_r=PageH5Weibo";
                break;
            case 4:
                url += "p_r=PageH5QQZone";
                break;
        }
        return url;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract the parcel constructor reads back; isSelected is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(picUrl);
        dest.writeString(description);
        dest.writeString(shareUrl);
    }
}
