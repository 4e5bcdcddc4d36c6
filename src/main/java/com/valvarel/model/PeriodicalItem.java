/*
 * Describes one entry of a periodical listing as read from JSON: the item it points at, its
 * pictures, prices, stock, time window and flags. Gson fills the fields by reflection wherever
 * they sit among the getters, so the interleaved declarations carry no ordering meaning. The
 * getters and setters only read and write those fields. Primitive fields read as 0 when their key
 * is missing, while stock and originalPrice stay null.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class PeriodicalItem {
    /** 周刊id */
    @SerializedName(value = "id")
    private int id;
    /** 货源id */
    @SerializedName(value = "object_id")
    private int objectId;
    /**
     * Type code of the object referenced by objectId; its values are not interpreted in this
     * class.
     */
    @SerializedName(value = "object_type")
    private int objectType;
    @SerializedName(value = "product_status")
    private int productStatus;
    /** 货源前缀图标 */
    @SerializedName(value = "index_pic")
    private String indexPic;
    @SerializedName(value = "first_pic")
    private String first_pic;
    /** 选品砍价的状态，0 未参加 1 已参加 */
    @SerializedName(value = "is_select")
    private int limitBuySelect;
    /** 货源质检图 */
    @SerializedName(value = "mark_pic")
    private String markPic;
    // name
    @SerializedName(value = "name")
    private String title;

    /**
     * The JSON title key lands in description while name lands in title above. As a result,
     * getTitle returns the name and getDescription returns the title text.
     */
    @SerializedName(value = "title")
    private String description;

    @SerializedName(value = "price")
    private int price;

    /**
     * A String, unlike the int price, so it passes through whatever text the JSON holds and needs
     * parsing before any arithmetic.
     */
    @SerializedName(value = "vip_price")
    private String VipPrice;

    @SerializedName(value = "refer_price")
    private int refer_price;

    /**
     * 周刊什么时候开始
     */
    @SerializedName(value = "begin_time")
    private String begin_time;

    /**
     * Kept as a raw string, like begin_time; nothing here compares the two.
     */
    @SerializedName(value = "end_time")
    private String end_time;

    @SerializedName(value = "pic_url")
    private String picUrl;

    public String getIndexPic() {
        return indexPic;
    }

    public String getFirst_pic() {
        return first_pic;
    }

    /**
     * Integer, so an absent stock stays null and can be told apart from a stock of 0.
     */
    @SerializedName(value = "stock")
    private Integer stock;
    @SerializedName(value = "url")
    private String url;
    @SerializedName(value = "source")
    private String source;
    /**
     * Separate from productStatus above; both are raw codes left uninterpreted here.
     */
    @SerializedName(value = "status")
    private int status;
    @SerializedName(value = "salable")
    private int salable;

    public String getBegin_time() {
        return begin_time;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the discount field declared further down, which is 0.0 when the key is absent.
     */
    public double getDiscount() {
        return discount;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getId() {
        return id;
    }

    /**
     * Per the field comment, 0 means not joined and 1 means joined; any other value is returned
     * unchanged.
     */
    public int getLimitBuySelect() {
        return limitBuySelect;
    }

    public String getMarkPic() {
        return markPic;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getObjectType() {
        return objectType;
    }

    /**
     * Integer, so null when original_price is missing, unlike the int price.
     */
    @SerializedName("original_price")
    private Integer originalPrice;

    public String getPicUrl() {
        return picUrl;
    }

    public int getPrice() {
        return price;
    }

    public int getProductStatus() {
        return productStatus;
    }

    public int getRefer_price() {
        return refer_price;
    }

    public int getSalable() {
        return salable;
    }

    public String getVipPrice() {
        return VipPrice;
    }

    /**
     * 打折力度
     */
    @SerializedName(value = "discount")
    private double discount;

    public Integer getOriginalPrice() {
        return originalPrice;
    }

    public String getSource() {
        return source;
    }

    public int getStatus() {
        return status;
    }

    public Integer getStock() {
        return stock;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setBegin_time(String begin_time) {
        this.begin_time = begin_time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setFirst_pic(String first_pic) {
        this.first_pic = first_pic;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIndexPic(String indexPic) {
        this.indexPic = indexPic;
    }

    public void setLimitBuySelect(int limitBuySelect) {
        this.limitBuySelect = limitBuySelect;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProductStatus(int productStatus) {
        this.productStatus = productStatus;
    }

    public void setRefer_price(int refer_price) {
        this.refer_price = refer_price;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStock(Integer stock) {
        this.stock = stock;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Assigns the capitalised VipPrice field, which the lowercase parameter name keeps distinct.
     */
    public void setVipPrice(String vipPrice) {
        VipPrice = vipPrice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @SerializedName(value = "target_url")
    private String targetUrl;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @SerializedName(value = "user_id")
    private int user_id;
    public int getUser_id() {
        return user_id;
    }
    
    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Returns the is_history flag declared below, which is 0 when the key is absent.
     */
    public int getIsHistory() {
        return isHistory;
    }
    
    public void setIsHistory(int isHistory) {
        this.isHistory = isHistory;
    }

    @SerializedName(value = "is_history")
    private int isHistory;

}
