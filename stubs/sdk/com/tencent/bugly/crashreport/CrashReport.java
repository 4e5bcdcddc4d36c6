/*
 * Stand-in for the Bugly crash-report SDK: the served one sends to its own servers at start, which
 * can't be had here. Nothing is collected or sent.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    /**
     * appId and debug are ignored here, while Bugly's own init starts catching crashes at this
     * call.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
