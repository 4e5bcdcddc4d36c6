/*
 * Event carrying a cart item, its goods id and an order type.
 */
package com.valvarel.model.event;

import com.valvarel.model.ProductGoods;

/**
 * Desc: 接收购物车数据，刷新UI
 */
public class EventUpdateProductGoods {

    /**
     * 购物车项数据
     */
    public ProductGoods productGoods;

    /**
     * Stays 1 when the two-argument constructor is used; for example (pg, 42) gives orderType 1,
     * while (pg, 42, 2) gives 2.
     */
    public int orderType = 1;

    public int goodsId;

    public EventUpdateProductGoods(ProductGoods productGoods, int goodsId) {
        this.productGoods = productGoods;
        this.goodsId = goodsId;
    }

    public EventUpdateProductGoods(ProductGoods productGoods, int goodsId, int orderType) {
        this.productGoods = productGoods;
        this.goodsId = goodsId;
        this.orderType = orderType;
    }
}
