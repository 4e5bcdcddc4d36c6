/*
 * Holds a page of topic items along with server time, share title, share link and theme, all
 * behind getters and setters over private fields. Under Gson's default naming, list and pager bind
 * by field name and the rest through their annotated keys.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.TopicItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopicListResult {
    private List<TopicItem> list;
    private Pager pager;
    /**
     * Kept as the raw string the server sends; nothing here parses it.
     */
    @SerializedName("server_time")
    private String serverTime;
    @SerializedName("share_title")
    private String shareTitle;
    @SerializedName("share_url")
    private String shareUrl;
    /**
     * The key matches the field name, so this annotation only fixes the mapping against field
     * renames.
     */
    @SerializedName("theme")
    private String theme;

    public List<TopicItem> getList() {
        return list;
    }

    public Pager getPager() {
        return pager;
    }

    public String getServerTime() {
        return serverTime;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getTheme() {
        return theme;
    }

    public void setList(List<TopicItem> list) {
        this.list = list;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
