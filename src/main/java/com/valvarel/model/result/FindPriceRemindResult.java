/*
 * Gson result for a paged list of price reminder items; each SaleItem links a goods id and a
 * product id with its name, picture, current price, notify type and expected price.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindPriceRemindResult {

    @SerializedName(value = "list")
    public List<SaleItem> saleItemList;
    @SerializedName(value = "pager")
    public Pager pager;     //分页对象
    //特价项
    public class SaleItem {
        @SerializedName(value = "id")
        public int id;
        @SerializedName(value = "goods_id")
        public int goodsId;     //商品id
        @SerializedName(value = "product_id")
        public int productId;   //产品id
        @SerializedName(value = "goods_name")
        public String goodsName;//商品名称
        @SerializedName(value = "index_pic")
        public String indexPic; //图
        @SerializedName(value = "price")
        public int price;   //商品价格
        @SerializedName(value = "notify_type")
        public int notifyType;  //通知类型
        @SerializedName(value = "expect_price")
        public int expectPrice; //期望价格
        /**
         * A boxed Integer, unlike the int prices: a missing or null original_price leaves it null
         * rather than 0, so check for null before unboxing.
         */
        @SerializedName(value = "original_price")
        public Integer originalPrice;   //原价格
        @SerializedName(value = "title")
        public String title;    //商品标题
    }
}
