/*
 * Forwards getInstance to RequestManager, so both names give the same shared instance.
 */
package com.valvarel.util.network;

import android.content.Context;

/**
 * 与 RequestManager 相同的请求入口
 */
public class ApiClient {

    public static RequestManager getInstance(Context context) {
        return RequestManager.getInstance(context);
    }
}
