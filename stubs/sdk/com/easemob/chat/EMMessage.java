// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see EMChatManager.java.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One chat message: a body, string/int/JSON attributes, sender, receiver and send status.
 * Sent messages are made with createSendMessage and get their sender when sent; incoming ones are
 * made with createReceiveMessage, given setFrom (and setReceipt for a group) and handed to
 * EMChatManager.receiveMessage.
 */
public class EMMessage {
    public enum Type {
        TXT, IMAGE, VOICE
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        CREATE, INPROGRESS, SUCCESS, FAIL
    }

    private static final AtomicLong idSeed = new AtomicLong(System.currentTimeMillis());

    public Status status = Status.CREATE;
    public int progress;
    public Direct direct;

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private MessageBody body;
    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    boolean unread;
    private final Map<String, Object> attributes = new Hashtable<>();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = String.valueOf(idSeed.incrementAndGet());
        this.msgTime = System.currentTimeMillis();
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, Direct.SEND);
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.unread = true;
        return message;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Sets the receiver: a user name, or the group id for a group message.
     */
    public void setReceipt(String to) {
        this.to = to;
    }

    /**
     * The other side of the chat: the receiver of a sent message, the sender of a received one.
     */
    public String getUserName() {
        return direct == Direct.SEND ? to : from;
    }

    /**
     * The conversation this message belongs to: the group id for a group message, else the peer.
     */
    String getConversationId() {
        return chatType == ChatType.GroupChat ? to : getUserName();
    }

    public void setAttribute(String name, String value) {
        putAttribute(name, value);
    }

    public void setAttribute(String name, int value) {
        putAttribute(name, value);
    }

    public void setAttribute(String name, boolean value) {
        putAttribute(name, value);
    }

    public void setAttribute(String name, JSONObject value) {
        putAttribute(name, value);
    }

    private void putAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * Numbers and JSON objects are returned as their text.
     *
     * @throws EaseMobException when the attribute is absent
     */
    public String getStringAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (value == null) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return value.toString();
    }

    public String getStringAttribute(String name, String defaultValue) {
        Object value = attributes.get(name);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * @throws EaseMobException when the attribute is absent or not a number
     */
    public int getIntAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new EaseMobException("attribute " + name + " is not a number");
            }
        }
        throw new EaseMobException("attribute " + name + " not found");
    }

    public int getIntAttribute(String name, int defaultValue) {
        try {
            return getIntAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    /**
     * A string attribute holding JSON text is parsed.
     *
     * @throws EaseMobException when the attribute is absent or not a JSON object
     */
    public JSONObject getJSONObjectAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                throw new EaseMobException("attribute " + name + " is not a JSON object");
            }
        }
        throw new EaseMobException("attribute " + name + " not found");
    }

    @Override
    public String toString() {
        return "EMMessage{id=" + msgId + ", type=" + type + ", from=" + from + ", to=" + to + ", status=" + status + "}";
    }
}
