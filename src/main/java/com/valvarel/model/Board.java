/*
 * Gson model for a billboard ad holding its id, picture URL and jump link, all read from JSON
 * keys.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * 广告牌
 */
public class Board {
	/**
	 * 广告id
	 */
    @SerializedName(value = "id")
    private int id;
    
    /**
     * 广告图片
     */
    @SerializedName(value = "pic_url")
    private String PicUrl;
    
    /**
     * 广告页面跳转链接
     */
    @SerializedName(value = "target_url")
    private String targetUrl;
    

	public int getId() {
		return id;
	}

	public String getPicUrl() {
		return PicUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	/**
	 * setPicUrl writes the capitalized field PicUrl, which Gson fills from pic_url; id has no
	 * setter here.
	 */
	public void setPicUrl(String picUrl) {
		PicUrl = picUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
    
}
