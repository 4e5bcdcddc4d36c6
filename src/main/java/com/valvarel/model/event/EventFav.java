/*
 * Event carrying one flag, isFav, set once by the constructor.
 */
package com.valvarel.model.event;

/**
 * Desc: 收藏商品
 */
public class EventFav {
    public boolean isFav;

    public EventFav(boolean isFav) {
        this.isFav = isFav;
    }
}
