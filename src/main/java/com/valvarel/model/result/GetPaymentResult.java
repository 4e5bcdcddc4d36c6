/*
 * Holds a Gson-parsed payment record nested under "payment": its id, number, payer, total fee and
 * title, plus flags and activity text for payment channels.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class GetPaymentResult {
    @SerializedName("payment")
    public Payment payment;

    public class Payment {
        @SerializedName("id")
        public int id;

        @SerializedName("payment_no")
        public String paymentNo;

        @SerializedName("user_id")
        public int userId;

        /**
         * Stored as an int, so a missing key yields 0.
         */
        @SerializedName("total_fee")
        public int totalFee;

        @SerializedName("title")
        public String title;

        /**
         * Declared as an int, so the JSON value must be numeric for Gson to parse it.
         */
        @SerializedName("open_alipay_global")
        public int openAlipayGlobal;

        @SerializedName("open_cmb_pay")
        public int openCmbPay;

        @SerializedName("cmb_pay_activity")
        public String cmbPayActivity;
    }
}
