// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob;

/**
 * Told when the chat connection comes up (login) or goes down (with an error code).
 */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
