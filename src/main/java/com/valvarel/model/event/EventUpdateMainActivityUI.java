/*
 * Event with no fields; its arrival alone is the message.
 */
package com.valvarel.model.event;

public class EventUpdateMainActivityUI {

    public EventUpdateMainActivityUI() {

    }
}
