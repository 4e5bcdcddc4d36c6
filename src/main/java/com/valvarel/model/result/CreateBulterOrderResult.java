/*
 * Gson result wrapping the Payment returned for an order: an id, a payment number, a title, a user
 * id and the total fee as int.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class CreateBulterOrderResult {

    @SerializedName(value = "payment")
    public Payment payment;


    /**
     * Non-static inner class, so each Payment is tied to an enclosing result instance.
     */
    public class Payment {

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
