/*
 * Holds one delivery address as Gson maps it to and from JSON, with each field tied to its key by
 * SerializedName. The empty constructor serves Gson, and the full one builds an address in code.
 * Some fields are public and also have accessors, so callers may use either. userId and createTime
 * are private with no accessor, so only Gson or the full constructor fills them. id and isDefault
 * can only be read through getters.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A delivery address of the user; also sent back as JSON ("receive_info") with an order.
 */
public class Address implements Serializable {

    /**
     * Fixed explicitly so Java serialization does not derive a version from the class shape, which
     * keeps serialized copies readable after compatible field changes.
     */
    private static final long serialVersionUID = 1420763533536200703L;

    @SerializedName("id")
    private int id;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("province")
    public String province;

    @SerializedName("city")
    public String city;

    @SerializedName("district")
    public String district;

    @SerializedName("address")
    public String address;

    @SerializedName("zip")
    private String zip;

    /**
     * 1 is the default address.
     */
    @SerializedName("is_default")
    public int isDefault;

    @SerializedName("receiver")
    public String receiver;

    @SerializedName("receiver_phone")
    public String receiverPhone;

    @SerializedName("id_card_num")
    public String idCardNum;

    @SerializedName("create_time")
    private String createTime;

    /**
     * 1 when the goods are picked up in person.
     */
    @SerializedName("is_self_pickup")
    public int isSelfPickUp;

    public Address() {
    }

    /**
     * Sets every field except isSelfPickUp, which stays at 0 (not self pickup) unless it is
     * assigned on the field directly.
     */
    public Address(int id, int userId, String province, String city, String district, String address,
                   String zip, int isDefault, String receiver, String receiverPhone, String idCardNum,
                   String createTime) {
        this.id = id;
        this.userId = userId;
        this.province = province;
        this.city = city;
        this.district = district;
        this.address = address;
        this.zip = zip;
        this.isDefault = isDefault;
        this.receiver = receiver;
        this.receiverPhone = receiverPhone;
        this.idCardNum = idCardNum;
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }
}
