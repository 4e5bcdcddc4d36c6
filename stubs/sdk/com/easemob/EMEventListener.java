// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob;

/**
 * Receives the events it was registered for with EMChatManager.registerEventListener.
 */
public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
