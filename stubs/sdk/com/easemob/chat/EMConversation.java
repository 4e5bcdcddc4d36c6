// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see EMChatManager.java.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages exchanged with one peer or in one group, oldest first, kept in memory. The list
 * returned by getAllMessages is the live one, so an adapter holding it sees new messages.
 */
public class EMConversation {
    public enum EMConversationType {
        Chat, GroupChat
    }

    private final String userName;
    private EMConversationType type;
    private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());
    private int unreadMsgCount;

    EMConversation(String userName, EMConversationType type) {
        this.userName = userName;
        this.type = type;
    }

    /**
     * The conversation id: the peer's user name or the group id.
     */
    public String getUserName() {
        return userName;
    }

    public EMConversationType getType() {
        return type;
    }

    void setType(EMConversationType type) {
        this.type = type;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /**
     * Returns the message at position and marks it read.
     */
    public synchronized EMMessage getMessage(int position) {
        EMMessage message = messages.get(position);
        if (message.unread) {
            message.unread = false;
            if (unreadMsgCount > 0) {
                unreadMsgCount--;
            }
        }
        return message;
    }

    /**
     * Null when the conversation has no messages.
     */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /**
     * Marks every message read.
     */
    public synchronized void resetUnreadMsgCount() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
        unreadMsgCount = 0;
    }

    /**
     * Appends a message unless one with the same id is already here; an unread incoming message
     * raises the unread count.
     */
    public synchronized void addMessage(EMMessage message) {
        for (EMMessage m : messages) {
            if (m.getMsgId().equals(message.getMsgId())) {
                return;
            }
        }
        messages.add(message);
        if (message.unread) {
            unreadMsgCount++;
        }
    }

    /**
     * Loads up to pageSize messages older than startMsgId that are not yet in memory. Every
     * message of the stand-in is kept in memory, so there are never more to load.
     */
    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<>();
    }
}
