/*
 * Result for a themed list of Order entries with a topic, paging, a share title and URL, update
 * and server times and billboards. All state sits in private fields reached only through getters
 * and setters. Gson fills fields directly by reflection, so the accessors serve callers and do not
 * run during parsing.
 */
package com.valvarel.model.result;

import com.valvarel.model.Board;
import com.valvarel.model.Order;
import com.valvarel.model.Pager;
import com.valvarel.model.Topic;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 得到精选商家
 */
public class FindOrdersResult {

    private Topic topic;
    private Pager pager;

    @SerializedName(value = "theme")
    private String theme;

    /**
     * Held under key list; getOrders returns this stored list itself, so callers that modify it
     * change this result.
     */
    @SerializedName(value = "list")
    private List<Order> orders;

    @SerializedName(value = "share_title")
    private String shareTitle;
    @SerializedName(value = "share_url")
    private String shareUrl;
    /**
     * Times are kept as raw strings; nothing here parses or compares them.
     */
    @SerializedName(value = "update_time")
    private String updateTime;
    @SerializedName(value = "billboards")
    private List<Board> boards;
    @SerializedName(value = "server_time")
    private String serverTime;


    public Topic getTopic() {
        return topic;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public Pager getPager() {
        return pager;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getTheme() {
        return theme;
    }

    public String getShareTitle() {
        return shareTitle;
    }


    public String getShareUrl() {
        return shareUrl;
    }

    public List<Board> getBoards() {
        return boards;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }


    public void setPager(Pager pager) {
        this.pager = pager;
    }


    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }


    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }


    public void setBoards(List<Board> boards) {
        this.boards = boards;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

}
