/*
 * Serializable Gson model for logistics: two package lists, send and warehousing, plus an int bind
 * status. Each Package pairs its DeliveryGoods list with its Logisticss list, so one package can
 * list several goods and several logistics entries. Every nested class is a non-static inner
 * class, so serializing one also serializes its enclosing instance, and every level must therefore
 * implement Serializable.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FindLogisticssResult implements Serializable {

    /**
     * Fixed stream version ids keep stored or passed objects readable after recompiling; change
     * them only when the layout breaks compatibility.
     */
    private static final long serialVersionUID = 1420763233536200618L;

    @SerializedName(value = "send_package_list")
    public ArrayList<Package> sendPackageList;

    @SerializedName(value = "warehousing_package_list")
    public ArrayList<Package> warehousingPackageList;

    @SerializedName(value = "bind_status")
    public int bindStatus;

    public class Package implements Serializable {
        private static final long serialVersionUID = 1420763133536200618L;

        @SerializedName(value = "goods_list")
        public List<DeliveryGoods> deliveryGoodsList;

        @SerializedName(value = "logistics_list")
        public List<Logisticss> logisticssList;

        public int selected;
    }


    public class Logisticss implements Serializable {
        private static final long serialVersionUID = 1420763633536200619L;

        @SerializedName(value = "create_time")
        public String createTime;

        /**
         * The field des reads JSON key description.
         */
        @SerializedName(value = "description")
        public String des;

        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "update_time")
        public String updateTime;

        @SerializedName(value = "waybill_id")
        public int waybillId;
    }


    public class DeliveryGoods implements Serializable {
        private static final long serialVersionUID = 1420763333536200618L;

        /**
         * The field title reads JSON key name, not title.
         */
        @SerializedName(value = "name")
        public String title;

        @SerializedName(value = "object_id")
        public int objectId;

        @SerializedName(value = "object_type")
        public int objectType;

        @SerializedName(value = "pic_url")
        public String picUrl;

        @SerializedName(value = "price")
        public int price;

        @SerializedName(value = "quantity")
        public int quantity;

        @SerializedName(value = "spec_name")
        public String specName;
    }


}
