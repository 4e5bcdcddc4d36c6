/*
 * Holds unread counts for comment, groupon and system messages plus the latest comment message,
 * exposed through getters and setters.
 */
package com.valvarel.model.result;

import com.valvarel.model.CustomMessage;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UnreadMsgResult implements Serializable {

    @SerializedName("comment_msg_num")
    private int commentNum;
    /**
     * Filled from latest_comment_msg; it stays null when the key is absent, just as missing counts
     * stay 0.
     */
    @SerializedName("latest_comment_msg")
    private CustomMessage lastMsg;
    /**
     * groupon_msg_num is read into orderNum, so getOrderNum returns the groupon message count.
     */
    @SerializedName("groupon_msg_num")
    private int orderNum;
    @SerializedName("sys_msg_num")
    private int sysNum;

    public int getCommentNum() {
        return commentNum;
    }

    public CustomMessage getLastMsg() {
        return lastMsg;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public int getSysNum() {
        return sysNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setLastMsg(CustomMessage lastMsg) {
        this.lastMsg = lastMsg;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setSysNum(int sysNum) {
        this.sysNum = sysNum;
    }
}
