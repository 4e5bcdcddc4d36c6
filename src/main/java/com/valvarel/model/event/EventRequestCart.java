/*
 * Event object with no fields; its type alone serves as the signal.
 */
package com.valvarel.model.event;

public class EventRequestCart {

    public EventRequestCart() {
    }
}
