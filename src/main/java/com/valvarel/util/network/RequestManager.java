/*
 * Builds one Volley POST per call. Common parameters from CommonUtils go in first, the call's
 * arguments are spread over the HostSet's key names, and the host URL is tidied before use. The
 * response body is decoded as a string and passed to a ResponseHandler made with the callback, the
 * host's code and the result class, while network errors go straight to the callback. One instance
 * and one request queue are kept, and they are replaced when a different application context
 * arrives. The other request-style methods all end in request.
 */
package com.valvarel.util.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valvarel.R;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.base.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求:每个接口以 POST 表单发送,结果交给 ResponseHandler。
 * HostSet 没有参数名时,唯一的参数是一个 Map,其中的键值就是请求参数;
 * 有参数名时,第 i 个参数放在第 i 个参数名下(null 不发送,字符串和数字原样发送,其他转成 JSON)。
 */
public class RequestManager {

    private static RequestManager instance;

    private Context context;
    private RequestQueue queue;

    private RequestManager(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);
    }

    public static synchronized RequestManager getInstance(Context context) {
        // 应用重新创建时(如测试中)换用新的应用 context
        if (instance == null || (context != null && instance.context != appContext(context))) {
            // The old queue is stopped before it is dropped, so its dispatcher threads do not keep
            // running beside the new queue's.
            if (instance != null) {
                instance.queue.stop();
            }
            instance = new RequestManager(appContext(context));
        }
        return instance;
    }

    /**
     * Requests always hold the application context when one is available, which outlives any
     * activity passed in.
     */
    private static Context appContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static RequestManager get(Context context) {
        return getInstance(context);
    }

    public void request(HostSet host, Class resultClass, final ResponseHandler.UiCallback callback, Object... args) {
        final int code = host.getCode();
        final Map<String, String> params = new HashMap<>();
        // Common parameters are added first, so an argument with the same key replaces them.
        CommonUtils.addCommonParams(context, params);
        List<String> keys = host.getKey();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) {
                    continue;
                }
                // Example with keys ["", "id"] and arguments (map, 5): position 0 merges the map's
                // non-null entries and position 1 sends id=5. Arguments past the last key are not
                // sent, nor are non-Map arguments under an empty key or when there are no keys.
                if (keys == null || (i < keys.size() && keys.get(i).isEmpty())) {
                    if (arg instanceof Map) {
                        for (Object entry : ((Map) arg).entrySet()) {
                            Map.Entry e = (Map.Entry) entry;
                            if (e.getValue() != null) {
                                params.put(String.valueOf(e.getKey()), toParam(e.getValue()));
                            }
                        }
                    }
                } else if (i < keys.size()) {
                    params.put(keys.get(i), toParam(arg));
                }
            }
        }
        StringRequest request = new StringRequest(Request.Method.POST, buildUrl(host.getHost()),
                new ResponseHandler(context, callback, code, resultClass), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 与 ResponseHandler 一样,回调抛出的异常不外传
                try {
                    if (callback != null) {
                        // The message is the error_net string, passed with the host's code and 0.
                        callback.updateUI(context.getString(R.string.error_net), code, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // 没有声明编码时按 UTF-8 读
                String parsed;
                try {
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default charset.
                    parsed = new String(response.data);
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // Responses are neither stored in nor served from Volley's cache, so every call reaches
        // the network.
        request.setShouldCache(false);
        queue.add(request);
    }

    public <T> void sendRequest(HostSet host, Class<T> resultClass, ResponseHandler.UiCallback callback, Object... args) {
        request(host, resultClass, callback, args);
    }

    public void post(HostSet host, Class resultClass, ResponseHandler.UiCallback callback, Object... args) {
        request(host, resultClass, callback, args);
    }

    public void send(HostSet host, Class resultClass, ResponseHandler.UiCallback callback, Object... args) {
        request(host, resultClass, callback, args);
    }

    public void requestArgs(HostSet host, Class resultClass, ResponseHandler.UiCallback callback, Object... args) {
        request(host, resultClass, callback, args);
    }

    /**
     * Kotlin 中以 [] 调用
     */
    public void get(HostSet host, Class resultClass, ResponseHandler.UiCallback callback, Object arg) {
        // A single argument reaches request as a one-element array, so a null argument is skipped
        // like any other null.
        request(host, resultClass, callback, arg);
    }

    private static String toParam(Object value) {
        // Booleans are sent as true or false too; every other type goes through JsonUtils.toJson.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JsonUtils.toJson(value);
    }

    /**
     * 去掉路径末尾的 '?',把路径中的 "//" 合成一个 '/'
     */
    private static String buildUrl(String url) {
        int start = url.indexOf("://") + 3;
        String path = url.substring(start);
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        if (path.endsWith("?")) {
            path = path.substring(0, path.length() - 1);
        }
        return url.substring(0, start) + path;
    }
}
