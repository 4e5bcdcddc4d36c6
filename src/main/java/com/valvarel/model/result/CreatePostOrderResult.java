/*
 * Same Payment shape as CreateBulterOrderResult, but both classes implement Serializable, so the
 * result can pass through Java serialization.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreatePostOrderResult implements Serializable {

    @SerializedName(value = "payment")
    public Payment payment;


    /**
     * Must stay Serializable: as a non-static inner class it also holds a reference to the outer
     * result, which must be Serializable as well.
     */
    public class Payment implements Serializable {

        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "payment_no")
        public String paymentNo;

        @SerializedName(value = "title")
        public String title;

        @SerializedName(value = "user_id")
        public int userId;

        @SerializedName(value = "total_fee")
        public int totalFee;
    }

}
