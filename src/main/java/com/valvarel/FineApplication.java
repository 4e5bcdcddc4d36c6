/*
 * Sets up process-wide services at startup from onCreate, in order: networking, Umeng push, the
 * image loader, chat, then Bugly crash reporting. Push callbacks route back into this class. A
 * custom push message triggers an unread-count request, whose reply arrives in updateUI and is
 * rebroadcast. A tapped notification opens JumpActivity with the message's custom payload. The
 * static instance is set before any other setup step runs.
 */
package com.valvarel;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;

import com.valvarel.model.result.UnreadMsgResult;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FineApplication extends MultiDexApplication implements ResponseHandler.UiCallback {

    /**
     * Assigned at the start of onCreate, so it is null for any code that reads it before the
     * application object is created.
     */
    public static FineApplication instance;

    /**
     * Kept from initUmeng, where the registration callback, message handler and click handler are
     * all attached to it.
     */
    private PushAgent pushAgent;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        disableHiddenApiWarning();

        /*初始化网络*/
        RequestManager.getInstance(this);

        // 友盟推送
        initUmeng();

        //初始化图片库
        initImageLoader();

        ChatManager.getInstance(this).init();

        // 初始化crash
        initCrashReport();
    }

    /**
     * 初始化crash report
     */
    private void initCrashReport() {
        // Bugly SDK初始化，不开启调试模式
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * 初始化图片库
     */
    private void initImageLoader() {
        // Decoded bitmaps kept in memory are capped at 480x800, and only one size per image is
        // kept. Five loader threads run at priority 3, and disk files are named by an MD5 hash.
        // The disk cache holds 62914560 bytes, which is 60 x 1024 x 1024, or 60 MB. LIFO order
        // loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(62914560)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // ImageLoader will not load anything until its singleton is given this configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * 初始化umeng
     */
    private void initUmeng() {
        // 关闭友盟的异常捕获
        MobclickAgent.setCatchUncaughtExceptions(false);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        // 注册推送服务
        pushAgent = PushAgent.getInstance(this);
        // Registration is asynchronous. AppConfig.sessionId is not written by this callback until
        // the device token arrives, and on failure only the two error strings are logged.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                AppConfig.sessionId = deviceToken;
                EasyLog.logError("umeng token-----" + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                EasyLog.logError("umeng token fail----" + s + "----" + s1);
            }
        });
        // Push notifications are shown even while the app is in the foreground.
        pushAgent.setNotificaitonOnForeground(true);
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 自定义消息的回调方法
             * */
            @Override
            public void dealWithCustomMessage(android.content.Context context, UMessage msg) {
                // 刷新消息未读数
                EasyLog.logInfo(msg.custom + "-refresh unread");
                // 已登录时请求未读数
                if (SharedPrefs.getUser(FineApplication.this) != null) {
                    // The reply goes to this application's updateUI, which rebroadcasts it. An
                    // empty EasyMap is sent as the request parameters.
                    RequestManager.getInstance(FineApplication.this).sendRequest(HostSet.FIND_UNREAD_MSG, UnreadMsgResult.class, FineApplication.this,
                            new Object[]{new EasyMap()});
                }
            }

            /**
             * 自定义通知栏样式的回调方法
             * */
            @Override
            public Notification getNotification(android.content.Context context, UMessage msg) {
                // Title and text come straight from the push message. The large icon is decoded
                // from the launcher resource each time a notification is built, and auto-cancel
                // removes the notification once it is tapped.
                return new NotificationCompat.Builder(FineApplication.this)
                        .setSmallIcon(R.drawable.status_bar_icon)
                        .setColor(Color.parseColor("#f85a5a"))
                        .setContentTitle(msg.title)
                        .setContentText(msg.text)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .build();
            }

            @Override
            public void dealWithNotificationMessage(android.content.Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                EasyLog.logInfo("umeng msg +1 " + msg.custom);
            }

        };
        pushAgent.setMessageHandler(messageHandler);

        /**
         * 通知被点击时调用，跳转到其他页面
         * */
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(android.content.Context context, UMessage msg) {
                super.dealWithCustomAction(context, msg);
                // 跳转到指定页面
                // 将msg.custom传过去
                Intent intent = new Intent(context, JumpActivity.class);
                // The context here need not be an Activity, and starting an Activity from a
                // non-Activity context requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The raw custom string is passed on unchanged under TARGET_KEY.
                intent.putExtra(JumpActivity.TARGET_KEY, msg.custom);
                context.startActivity(intent);

            }
        };
        // 设置通知点击处理
        pushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    /**
     * Android P及以上关闭隐藏API的警告弹窗
     */
    private void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Fetches the process's ActivityThread through its static currentActivityThread
            // method, then sets its mHiddenApiWarningShown flag to true. Any reflection failure is
            // only printed, so startup continues.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread", new Class[0]);
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(null, new Object[0]);
            Field declaredField = cls.getDeclaredField("mHiddenApiWarningShown");
            declaredField.setAccessible(true);
            declaredField.setBoolean(invoke, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate starts.
        MultiDex.install(this);
    }

    @Override
    public void updateUI(Object data, int serviceCode, int resultCode) {
        // Only a successful unread-count reply (result code 1) is handled; other services and
        // failure codes are ignored. The data is cast to UnreadMsgResult, the class passed with
        // the request.
        if (serviceCode == HostSet.FIND_UNREAD_MSG.getCode() && resultCode == 1) {
            UnreadMsgResult result = (UnreadMsgResult) data;
            // Receivers of AppConfig.markRefreshAction get the whole result under the extra key
            // "unread".
            sendBroadcast(new Intent(AppConfig.markRefreshAction).putExtra("unread", result));
        }
    }

}
