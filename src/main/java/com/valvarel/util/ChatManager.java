/*
 * Keeps one ChatManager per application context. It sets up the chat library, logs the stored user
 * in, and turns connection drops into a broadcast on AppConfig.connectErrorAction. init does this
 * in order: it initializes EMChat, adds the connection listener, then logs in. getInstance removes
 * that listener again when it replaces the instance. NotificationProvider, an inner class, uses
 * the same context to play a sound or post a tappable notification for new messages.
 */
package com.valvarel.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.SharedPrefs;

/**
 * 环信聊天:初始化、登录状态、连接断开的广播和新消息提醒
 */
public class ChatManager {

    /**
     * Replaced whenever a call brings a different application context; getInstance is
     * synchronized, so the check and the swap happen together.
     */
    private static ChatManager instance;

    /**
     * Holds the application context (or the given context when that is null), which keeps the
     * long-lived singleton from holding an Activity.
     */
    private Context context;
    private NotificationProvider notificationProvider;

    /** 连接断开时广播错误码:-1023 帐号被移除, -1014 帐号在别处登录, 由 BaseActivity 处理 */
    private EMConnectionListener connectionListener = new EMConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(int error) {
            // Only the error code travels; receivers read it as the int extra
            // "params_connect_error".
            context.sendBroadcast(new Intent(AppConfig.connectErrorAction).putExtra("params_connect_error", error));
        }
    };

    private ChatManager(Context context) {
        this.context = context;
        notificationProvider = new NotificationProvider();
    }

    public static synchronized ChatManager getInstance(Context context) {
        // getApplicationContext can return null, and in that case the given context is used.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // 应用重新创建时(如测试中)换用新的应用 context
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                // Detaches the old instance's listener so that a single drop is not broadcast
                // twice, once by each instance.
                EMChatManager.getInstance().removeConnectionListener(instance.connectionListener);
            }
            instance = new ChatManager(appContext);
        }
        return instance;
    }

    /**
     * 初始化环信,监听连接状态;已有用户时登录聊天
     */
    public void init() {
        EMChat.getInstance().init(context);
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        if (SharedPrefs.getUser(context) != null) {
            login();
        }
    }

    public boolean isLoggedIn() {
        return EMChat.getInstance().isLoggedIn();
    }

    /**
     * 用当前用户登录环信,环信ID为用户id
     */
    public void login() {
        User user = SharedPrefs.getUser(context);
        if (user == null) {
            return;
        }
        // The chat user name is the user id as text, and the mobile number is the second
        // credential. The callback only logs, so after a failed login isLoggedIn stays false and
        // nothing here retries.
        EMChatManager.getInstance().login(String.valueOf(user.getId()), user.getMobile(), new EMCallBack() {
            @Override
            public void onSuccess() {
                // Loads stored conversations so that getAllConversations, which MainActivity sums
                // for unread counts, is filled.
                EMChatManager.getInstance().loadAllConversations();
                EasyLog.logDebug("登录聊天服务器成功");
            }

            @Override
            public void onError(int code, String message) {
                EasyLog.logDebug("登录聊天服务器失败 " + code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public NotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    /**
     * 新消息提醒
     */
    public class NotificationProvider {

        /**
         * Must match the id passed to createNotificationChannel below for the notification to show
         * on Android 8 and later.
         */
        private static final String CHANNEL_ID = "chat";
        /**
         * One fixed id means each new message replaces the previous notification rather than
         * adding another.
         */
        private static final int NOTIFY_ID = 341;

        /**
         * 正在看的会话来了新消息:只响提示音
         */
        public void notifyCurrentChatMessage(EMMessage message) {
            // getRingtone can return null, for example when no notification sound can be loaded,
            // hence the check.
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }

        /**
         * 其他会话来了新消息:通知栏提醒,点击进入该会话
         */
        public void notifyNewMessage(EMMessage message) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists changes nothing, so repeating this on
                // every message keeps the same channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Non-text bodies, such as images, show the fixed fallback text.
            String text = message.getBody() instanceof TextMessageBody
                    ? ((TextMessageBody) message.getBody()).getMessage() : "收到一条新消息";
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
            // context, not from an Activity.
            Intent intent = new Intent(context, ChatActivity.class)
                    .putExtra("chatName", message.getFrom())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose chatName
            // extra is overwritten with the latest sender. Android 12 and later require a
            // mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTIFY_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
