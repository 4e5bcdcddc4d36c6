/*
 * Plain Gson-mapped topic with getters and setters and no logic. The key "description" lands in
 * desc, while id and name use their field names as keys. objectType is an Integer and stays null
 * when the key is absent; the int fields displayType and position default to 0.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Topic {

    @SerializedName("create_time")
    private String createTime;
    /**
     * The JSON key is "description" even though the field and its accessors use desc.
     */
    @SerializedName("description")
    private String desc;
    @SerializedName("display_type")
    private int displayType;
    private int id;
    private String name;
    /**
     * Boxed type, so callers must handle null before comparing or unboxing.
     */
    @SerializedName("object_type")
    private Integer objectType;
    @SerializedName("pic_url")
    private String picUrl;
    @SerializedName("position")
    private int position;
    @SerializedName("target_url")
    private String targetUrl;

    public String getCreateTime() {
        return createTime;
    }

    public String getDesc() {
        return desc;
    }

    public int getDisplayType() {
        return displayType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getPosition() {
        return position;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
