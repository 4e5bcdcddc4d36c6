/*
 * Carries one payment record read from JSON, with private fields behind getters and setters.
 * getStatusText turns the numeric status code into a display label.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Payment {

    /**
     * Has no annotation, so Gson reads it from the key id.
     */
    private int id;

    @SerializedName(value = "total_fee")
    private Integer totalPrice;

    private Integer status;

    @SerializedName(value = "payment_time")
    private String paymentTime;

    @SerializedName(value = "create_time")
    private String createTime;

    /**
     * Filled from the nested user_id_info object.
     */
    @SerializedName(value = "user_id_info")
    private IDNumber idNumber;

    @SerializedName(value = "is_id_pass")
    private Integer isIdPass;

    public String getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public IDNumber getIdNumber() {
        return idNumber;
    }

    public Integer getIsIdPass() {
        return isIdPass;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Maps the status code to a Chinese label: 1 pending payment, 2 in progress, 4 completed, 12
     * cancelled, 14 expired. Any other code, such as 3, yields the empty string.
     */
    public String getStatusText() {
        String statusText = "";
        // Switching on the Integer unboxes it, so a null status throws NullPointerException here.
        // That happens when the key was absent and setStatus was never called.
        switch (status) {
            case 1:
                statusText = "待付款";
                break;
            case 2:
                statusText = "进行中";
                break;
            case 4:
                statusText = "已完成";
                break;
            case 12:
                statusText = "已取消";
                break;
            case 14:
                statusText = "已失效";
                break;
            default:
                break;
        }
        return statusText;
    }

    public Integer getTotalPrice() {
        return totalPrice;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdNumber(IDNumber idNumber) {
        this.idNumber = idNumber;
    }

    public void setIsIdPass(Integer isIdPass) {
        this.isIdPass = isIdPass;
    }

    public void setPaymentTime(String paymentTime) {
        this.paymentTime = paymentTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTotalPrice(Integer totalPrice) {
        this.totalPrice = totalPrice;
    }
}
