/*
 * Gson result wrapper exposing the Config object found under key activity_config.
 */
package com.valvarel.model.result;

import com.valvarel.model.Config;
import com.google.gson.annotations.SerializedName;

/**
 * Desc: 获取活动配制
 */
public class ActivityConfigResult {

    @SerializedName(value = "activity_config")
    public Config config;   //配制

}
