/*
 * Stand-in for the Umeng SDK (analytics and push). The served Umeng jars carry bytecode that the
 * host JVM refuses to verify, so they cannot run under Robolectric; this keeps the calls the app makes.
 */
package com.umeng.message;

import android.content.Context;

/**
 * Push registration and handlers. No push service can be reached from here, so registration
 * reports a failure; messages reach the handlers only when something hands them one.
 */
public class PushAgent {

    private static PushAgent instance;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "push service not available");
    }

    public void setNotificaitonOnForeground(boolean show) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void onAppStart() {
    }
}
