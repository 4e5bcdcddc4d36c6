// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// It has only the members the app calls, keeps every conversation in memory (one set per logged
// in user, kept across logout), and has no server: a sent message is stored in its conversation
// with status SUCCESS, and the other side answers through receiveMessage(EMMessage), which stores
// the message as unread and raises EMNotifierEvent.Event.EventNewMessage.
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Login state, conversations, sending and receiving. Callbacks and events run on the calling
 * thread, before the call returns.
 */
public class EMChatManager {
    /** onError code of login with an empty user name or password. */
    public static final int ERROR_INVALID_ACCOUNT = 202;
    /** onError code of sendMessage while no user is logged in. */
    public static final int ERROR_NOT_LOGGED_IN = 201;
    /** onError code of sendMessage without a receiver (setReceipt) or body. */
    public static final int ERROR_INVALID_MESSAGE = 500;

    private static final EMChatManager instance = new EMChatManager();

    private String currentUser;
    /** Conversations of each user who has logged in, by user name. */
    private final Map<String, Hashtable<String, EMConversation>> store = new HashMap<>();
    private Hashtable<String, EMConversation> conversations = new Hashtable<>();
    private final Map<EMEventListener, EMNotifierEvent.Event[]> eventListeners = new LinkedHashMap<>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Any non-empty user name and password are accepted. The user's conversations from an
     * earlier login come back; connection listeners get onConnected.
     */
    public void login(String userName, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            if (callback != null) {
                callback.onError(ERROR_INVALID_ACCOUNT, "invalid user name or password");
            }
            return;
        }
        synchronized (this) {
            currentUser = userName;
            Hashtable<String, EMConversation> own = store.get(userName);
            if (own == null) {
                own = new Hashtable<>();
                store.put(userName, own);
            }
            conversations = own;
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Ends the login; the conversations are kept for the user's next login and hidden till then.
     */
    public synchronized void logout() {
        currentUser = null;
        conversations = new Hashtable<>();
    }

    /**
     * Forgets the login and every user's conversations, as a new install of the app starts.
     */
    synchronized void clear() {
        currentUser = null;
        store.clear();
        conversations = new Hashtable<>();
    }

    /**
     * The logged in user's name, or null.
     */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean isConnected() {
        return currentUser != null;
    }

    /**
     * Conversations live in memory already; this only exists for callers that load them after
     * login.
     */
    public void loadAllConversations() {
    }

    /**
     * The server ends the connection with this error (e.g. -1014: the same user logged in on
     * another device): connection listeners get onDisconnected. The login stays till logout().
     */
    public void disconnect(int error) {
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * The live table of conversations by id.
     */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /**
     * The conversation with a user (or group), made empty when there is none yet.
     */
    public EMConversation getConversation(String userName) {
        return getConversationByType(userName, null);
    }

    public synchronized EMConversation getConversationByType(String userName, EMConversation.EMConversationType type) {
        EMConversation conversation = conversations.get(userName);
        if (conversation == null) {
            conversation = new EMConversation(userName,
                    type == null ? EMConversation.EMConversationType.Chat : type);
            conversations.put(userName, conversation);
        } else if (type != null) {
            conversation.setType(type);
        }
        return conversation;
    }

    /**
     * Ids of the conversations with unread messages.
     */
    public synchronized List<String> getConversationsUnread() {
        List<String> names = new ArrayList<>();
        for (EMConversation conversation : conversations.values()) {
            if (conversation.getUnreadMsgCount() > 0) {
                names.add(conversation.getUserName());
            }
        }
        return names;
    }

    /**
     * Sends as the logged in user: the message is stored in its conversation (unless already
     * added) with status SUCCESS. Without a login, receiver or body it gets status FAIL and
     * onError.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        int error = 0;
        synchronized (this) {
            if (currentUser == null) {
                error = ERROR_NOT_LOGGED_IN;
            } else if (TextUtils.isEmpty(message.getTo()) || message.getBody() == null) {
                error = ERROR_INVALID_MESSAGE;
            } else {
                message.direct = EMMessage.Direct.SEND;
                message.setFrom(currentUser);
                message.status = EMMessage.Status.INPROGRESS;
                EMConversation conversation = getConversationByType(message.getConversationId(),
                        message.getChatType() == EMMessage.ChatType.GroupChat
                                ? EMConversation.EMConversationType.GroupChat : null);
                conversation.addMessage(message);
            }
        }
        if (error != 0) {
            message.status = EMMessage.Status.FAIL;
            if (callback != null) {
                callback.onError(error, error == ERROR_NOT_LOGGED_IN ? "not logged in" : "no receiver or body");
            }
            return;
        }
        message.progress = 100;
        message.status = EMMessage.Status.SUCCESS;
        if (callback != null) {
            callback.onProgress(100, null);
            callback.onSuccess();
        }
    }

    /**
     * Delivers a message from the other side (made with EMMessage.createReceiveMessage, with
     * setFrom, and setChatType(GroupChat) plus setReceipt(groupId) for a group): it is stored
     * unread in its conversation and EventNewMessage is raised with it as data. Returns false,
     * storing nothing, while no user is logged in.
     */
    public boolean receiveMessage(EMMessage message) {
        synchronized (this) {
            if (currentUser == null) {
                return false;
            }
            message.direct = EMMessage.Direct.RECEIVE;
            message.status = EMMessage.Status.SUCCESS;
            if (TextUtils.isEmpty(message.getTo())) {
                message.setReceipt(currentUser);
            }
            message.unread = true;
            EMConversation conversation = getConversationByType(message.getConversationId(),
                    message.getChatType() == EMMessage.ChatType.GroupChat
                            ? EMConversation.EMConversationType.GroupChat : null);
            conversation.addMessage(message);
        }
        fireEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
        return true;
    }

    /**
     * Listens for the given events; a null array means all events.
     */
    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        synchronized (eventListeners) {
            eventListeners.put(listener, events);
        }
    }

    public void registerEventListener(EMEventListener listener) {
        registerEventListener(listener, null);
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    private void fireEvent(EMNotifierEvent event) {
        List<EMEventListener> targets = new ArrayList<>();
        synchronized (eventListeners) {
            for (Map.Entry<EMEventListener, EMNotifierEvent.Event[]> entry : eventListeners.entrySet()) {
                if (entry.getValue() == null) {
                    targets.add(entry.getKey());
                    continue;
                }
                for (EMNotifierEvent.Event e : entry.getValue()) {
                    if (e == event.getEvent()) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        for (EMEventListener listener : targets) {
            listener.onEvent(event);
        }
    }
}
