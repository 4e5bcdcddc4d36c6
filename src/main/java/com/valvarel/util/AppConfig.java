package com.valvarel.util;

import com.valvarel.model.Config;
import com.valvarel.model.CustomMessage;

/**
 * 全局状态:推送 token、广播 action、启动配置和消息未读数
 */
public class AppConfig {

    /** 友盟推送的 device token,退出登录时作为 umtk 发送 */
    public static String sessionId;

    /** 消息未读数刷新的广播,extra "unread" 为 UnreadMsgResult */
    public static String markRefreshAction = "com.valvarel.duo.action.MARK_REFRESH";

    /** 聊天连接出错的广播,int extra "params_connect_error" 为错误码 */
    public static String connectErrorAction = "com.valvarel.duo.action.CONNECT_ERROR";

    /** 启动时取得的活动配置,取不到时为 null */
    public static Config config;

    /** 系统消息未读数 */
    public static int pendingCount;

    /** 订单消息未读数 */
    public static int unreadCount;

    /** 评论消息未读数 */
    public static int retryCount;

    /** 最新一条评论消息 */
    public static CustomMessage currentMessage;
}
