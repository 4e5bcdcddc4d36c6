// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see EMChatManager.java.
package com.easemob.chat;

/**
 * Base of the text, image and voice bodies an EMMessage carries.
 */
public abstract class MessageBody {
}
