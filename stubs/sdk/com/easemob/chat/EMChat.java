// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see EMChatManager.java.
package com.easemob.chat;

import android.content.Context;

import com.easemob.util.PathUtil;

/**
 * SDK entry: init(Context) once at application start; it roots PathUtil's folders in the app's
 * storage.
 */
public class EMChat {
    private static final EMChat instance = new EMChat();
    private Context appContext;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        Context current = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != null && appContext != current) {
            // another app start with its own storage (as in tests): no login, no conversations yet
            EMChatManager.getInstance().clear();
        }
        appContext = current;
        PathUtil.getInstance().initDirs(appContext);
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * True while a user is logged in with EMChatManager.login.
     */
    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }
}
