/*
 * Gson model of the user's feature permissions: a share flag, a nested discover permission with
 * its prompt text, and the link used for discover.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Authority {

    /**
     * 分享权限
     */
    @SerializedName(value = "share")
    public int share;

    /**
     * 发现权限
     */
    @SerializedName(value = "discover")
    public Discover discover;
    /**
     * 发现权限链接
     */
    @SerializedName(value = "discover_target_url")
    public String discoverTargetUrl;

    /**
     * Holds the discover permission type and its hint text, read from the keys type and value; a
     * missing discover key leaves the outer field null.
     */
    public class Discover{
        /**
         * 发现权限
         */
        @SerializedName(value = "type")
        public int type;

        /**
         * 发现权限的提示语
         */
        @SerializedName(value = "value")
        public String value;
    }

}
