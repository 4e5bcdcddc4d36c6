/*
 * Event carrying one int index, set once by its constructor.
 */
package com.valvarel.model.event;

public class EventWantBuy {
    public int index;   // 当前的层级

    public EventWantBuy(int index) {
        this.index = index;
    }
}
