// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob.exceptions;

/**
 * Thrown by EMMessage attribute getters when the attribute is missing or of another kind.
 */
public class EaseMobException extends Exception {
    public EaseMobException() {
        super();
    }

    public EaseMobException(String message) {
        super(message);
    }
}
