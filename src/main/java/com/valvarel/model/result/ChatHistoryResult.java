/*
 * Gson result for chat history: entities holds ChatItem records whose body, ext and create time
 * all stay strings.
 */
package com.valvarel.model.result;

import com.valvarel.model.ChatUser;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 客户聊天记录
 */
public class ChatHistoryResult {

    public List<ChatItem> entities; //历史消息

    class ChatItem {
        public String bodies;   //内容
        public String ext;
        /**
         * The time stays a string; callers parse it if they need ordering.
         */
        @SerializedName(value = "create_time")
        public String createTime;
    }

    class ChatExt {
        public String data; //类容
        @SerializedName(value = "message_type")
        public int type;    //消息类型，1=>文本，2=>图片
        @SerializedName(value = "sender_info")
        public ChatUser chatUser; //聊天内容类
    }
}
