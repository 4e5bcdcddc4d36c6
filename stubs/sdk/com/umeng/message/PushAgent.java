/*
 * Stand-in for the Umeng SDK (analytics and push). The served Umeng jars carry bytecode that the
 * host JVM refuses to verify, so they cannot run under Robolectric; this keeps the calls the app makes.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push registration and handlers. Registration answers a device token made once for this install
 * (kept in the app's preferences); no push service is reached, so messages reach the handlers only
 * when something hands them one.
 */
public class PushAgent {

    private static PushAgent instance;
    private Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Calls onSuccess at once on the calling thread with a token made locally, while Umeng's
     * register asks its server and calls back later.
     */
    public void register(IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        callback.onSuccess(token);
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
