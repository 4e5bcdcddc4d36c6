// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob;

/**
 * One event raised by EMChatManager; for EventNewMessage the data is the EMMessage received.
 */
public class EMNotifierEvent {
    public enum Event {
        EventNewMessage,
        EventOfflineMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
