/*
 * Gson model of a purchase share post: author, raw timestamp strings, type, cover image, text,
 * recommendation level and product count. The id field has no annotation and is read from the key
 * id by its field name.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

/**
 * 购买晒单
 */
public class BuyShare {

	/**
	 * user_id : 用户id
	 * create_time : 创建时间
	 * update_time : 更新时间
	 * type : 类型
	 */
	@SerializedName(value = "user_id")
    public int userId;
	/**
	 * Times stay as the server's strings; nothing here parses or validates them.
	 */
	@SerializedName(value = "create_time")
    public String createTime;
	@SerializedName(value = "update_time")
    public String updateTime;
	@SerializedName(value = "type")
	public int type;

	/**
	 * id : 分享id
	 */
	public int id;
    /**
     * 分享首图
     */
	@SerializedName(value = "first_pic")
    public String firstPic;
    /**
     * 描述
     */
	@SerializedName(value = "description")
    public String description;
    
    /**
     * 标题
     */
	@SerializedName(value = "title")
    public String title;
    /**
     * 推荐级别
     */
    @SerializedName(value = "recommend_level")
    public int recommendLevel;
    /**
     * 商品数量
     */
    @SerializedName(value = "product_count")
    public int productCount;
    
}
